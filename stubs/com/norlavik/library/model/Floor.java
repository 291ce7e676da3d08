// Stand-in for the indoor positioning engine (device-bound, not to be had here): a floor of a building.
package com.norlavik.library.model;

public class Floor {
	public final int level;

	public Floor(int level) {
		this.level = level;
	}
}
