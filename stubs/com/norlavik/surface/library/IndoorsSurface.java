// Stand-in for the map view (a renderer, not to be had here): it would repaint the map and scroll
// it to the user.
package com.norlavik.surface.library;

public class IndoorsSurface {
	public void updatePainter() {
	}

	public void checkUserPositionVisible() {
	}
}
