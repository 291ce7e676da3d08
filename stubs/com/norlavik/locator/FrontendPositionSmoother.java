// Stand-in for the positioning engine's locator types (not to be had here): a smoother that goes
// straight to its target.
package com.norlavik.locator;

public class FrontendPositionSmoother {
	private final IFrontendPositionReceiver receiver;

	public FrontendPositionSmoother(IFrontendPositionReceiver receiver) {
		this.receiver = receiver;
	}

	public void animTo(Coordinate2D target, int floorLevel, int accuracy) {
		receiver.onStart();
		receiver.onUpdate(target, floorLevel, accuracy);
		receiver.onStop();
	}

	public void stop() {
	}
}
