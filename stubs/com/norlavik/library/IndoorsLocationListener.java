// Stand-in for the indoor positioning engine (device-bound, not to be had here): what it reports.
package com.norlavik.library;

import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;

import java.util.List;

public interface IndoorsLocationListener {
	void positionUpdated(Coordinate userPosition, int accuracy);

	void buildingLoaded(Building building);

	void onError(IndoorsException indoorsException);

	void changedFloor(int floor, String name);

	void enteredZones(List<Zone> zones);

	void leftBuilding(Building building);

	void loadingBuilding(LoadingBuildingStatus loadingBuildingStatus);

	void orientationUpdated(float orientation);
}
