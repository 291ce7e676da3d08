// Stand-in for the indoor positioning engine (device-bound, not to be had here): a listener that
// ignores every report, and the candidate positions it considers.
package com.norlavik.library;

import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;
import java.util.List;

public class IndoorsLocationAdapter implements IndoorsLocationListener {
	public void positionUpdated(Coordinate userPosition, int accuracy) {
	}

	public void buildingLoaded(Building building) {
	}

	public void onError(IndoorsException indoorsException) {
	}

	public void changedFloor(int floor, String name) {
	}

	public void enteredZones(List<Zone> zones) {
	}

	public void leftBuilding(Building building) {
	}

	public void loadingBuilding(LoadingBuildingStatus loadingBuildingStatus) {
	}

	public void orientationUpdated(float orientation) {
	}

	public void candidateSpread(ArrayList<Coordinate> candidates) {
	}
}
