// Stand-in for the indoor positioning engine (device-bound, not to be had here): a position in a building.
package com.norlavik.shared;

public class Coordinate {
	public int x;
	public int y;
	public int z;

	public Coordinate(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Coordinate && ((Coordinate) o).x == x && ((Coordinate) o).y == y && ((Coordinate) o).z == z;
	}

	@Override
	public int hashCode() {
		return (x * 31 + y) * 31 + z;
	}
}
