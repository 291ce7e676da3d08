// Stand-in for the map view's state (the renderer is not to be had here): what it paints, and
// the route that a position snaps to.
package com.norlavik.surface.library;

import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;
import java.util.List;

public class SurfaceState {
	public Building building;
	public Floor floor;
	public boolean autoSelect = true;
	public boolean lockOnUserPosition;
	public int lastFloorLevelSelectedByLibrary = Integer.MIN_VALUE;
	public float userPositionX = Float.MAX_VALUE;
	public float userPositionY = Float.MAX_VALUE;
	public float actUserPositionX = Float.MAX_VALUE;
	public float actUserPositionY = Float.MAX_VALUE;
	public float userOrientationDegrees;
	public int accuracy;
	public List<Zone> zones = new ArrayList<>();
	public List<Zone> tempHighlightedZones = new ArrayList<>();
	public List<Zone> permHighlightedZones = new ArrayList<>();
	public List<Coordinate> debugCoordinates = new ArrayList<>();
	private PathSnapper pathSnapper;

	public void reset() {
		building = null;
		floor = null;
		userPositionX = userPositionY = actUserPositionX = actUserPositionY = Float.MAX_VALUE;
		debugCoordinates = new ArrayList<>();
	}

	public void setBuilding(Building building) {
		this.building = building;
	}

	public void setFloor(Floor floor) {
		this.floor = floor;
	}

	public void setRoutingPath(List<Coordinate> path, boolean snap) {
		pathSnapper = path != null && snap ? new PathSnapper(path) : null;
	}

	public PathSnapper getPathSnapper() {
		return pathSnapper;
	}

	/** Moves a position to the nearest point of a route. */
	public static class PathSnapper {
		private final List<Coordinate> path;

		PathSnapper(List<Coordinate> path) {
			this.path = path;
		}

		public Coordinate snap(Coordinate c) {
			Coordinate best = c;
			double bestDistance = Double.MAX_VALUE;
			for (int i = 0; i < path.size(); i++) {
				Coordinate a = path.get(i), b = path.get(Math.min(i + 1, path.size() - 1));
				double dx = b.x - a.x, dy = b.y - a.y, length = dx * dx + dy * dy;
				double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((c.x - a.x) * dx + (c.y - a.y) * dy) / length));
				double px = a.x + t * dx, py = a.y + t * dy;
				double distance = (c.x - px) * (c.x - px) + (c.y - py) * (c.y - py);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = new Coordinate((int) Math.round(px), (int) Math.round(py), c.z);
				}
			}
			return best;
		}
	}
}
