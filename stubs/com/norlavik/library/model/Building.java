// Stand-in for the indoor positioning engine (device-bound, not to be had here): a building with its floors and zones.
package com.norlavik.library.model;

import java.util.ArrayList;
import java.util.List;

public class Building {
	public final List<Floor> floors = new ArrayList<>();
	public final List<Zone> zones = new ArrayList<>();

	public Floor getFloorByLevel(int level) {
		for (Floor floor : floors)
			if (floor.level == level)
				return floor;
		return null;
	}
}
