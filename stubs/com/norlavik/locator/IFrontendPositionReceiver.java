// Stand-in for the positioning engine's locator types (not to be had here): receives a smoothed position.
package com.norlavik.locator;

public abstract class IFrontendPositionReceiver {
	public abstract void onStart();

	public abstract void onUpdate(Coordinate2D pos, int floorLevel, int accuracy);

	public abstract void onStop();
}
