// Stand-in for the positioning engine's locator types (not to be had here): a point on a map.
package com.norlavik.locator;

public class Coordinate2D {
	private final float x;
	private final float y;

	public Coordinate2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
