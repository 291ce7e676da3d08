/*
 * Tests how SurfacePositionListener writes locator events into a shared SurfaceState and when it
 * asks the surface to repaint. repaints counts updatePainter calls on an anonymous IndoorsSurface.
 * Each test starts from a building with floors at levels 0 and 2 and one zone. Positions go into
 * the act fields at once and reach the user fields only after the main looper runs.
 */
package com.norlavik.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfaceState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map state follows what the locator reports. */
@RunWith(RobolectricTestRunner.class)
public class SurfacePositionListenerTest {
	int repaints;
	final SurfaceState state = new SurfaceState();
	final Building building = new Building();
	SurfacePositionListener listener;

	@Before
	public void setUp() {
		new IndoorsFactory.Builder().build();
		building.floors.add(new Floor(0));
		building.floors.add(new Floor(2));
		building.zones.add(new Zone());
		listener = new SurfacePositionListener(null, new IndoorsSurface() {
			@Override
			public void updatePainter() {
				repaints++;
			}
		}, state);
	}

	@Test
	public void buildingLoadedResetsTheStateAndFillsTheZones() {
		// Gives the state a position, a route and a permanent highlight first, so the reset done
		// by buildingLoaded can be seen.
		state.userPositionX = 5;
		state.setRoutingPath(List.of(new Coordinate(0, 0, 0)), true);
		state.permHighlightedZones.add(new Zone());
		listener.buildingLoaded(building);
		assertSame(building, state.building);
		// Float.MAX_VALUE marks the position as unknown.
		assertEquals(Float.MAX_VALUE, state.userPositionX, 0);
		// Loading a building also drops the routing state, leaving no path snapper.
		assertNull(state.getPathSnapper());
		assertEquals(building.zones, state.zones);
		assertTrue(state.permHighlightedZones.isEmpty());
		assertEquals(1, repaints);
	}

	@Test
	public void positionsMoveTheRawAndSmoothedPositionUnlessUnknownOrFrozen() {
		listener.positionUpdated(new Coordinate(10, 20, 2), 3);
		assertEquals(10, state.actUserPositionX, 0);
		// The user position stays unknown until the update posted to the main looper runs; idle()
		// runs it.
		assertEquals(Float.MAX_VALUE, state.userPositionX, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, state.userPositionX, 0);
		assertEquals(20, state.userPositionY, 0);
		// The floor level comes from the coordinate's z, and accuracy is copied as given.
		assertEquals(2, state.lastFloorLevelSelectedByLibrary);
		assertEquals(3, state.accuracy);

		state.setRoutingPath(List.of(new Coordinate(0, 0, 0), new Coordinate(100, 0, 0)), true);
		// With a route set, the act position snaps onto it. (50,7) becomes (50,0) on the segment
		// from (0,0) to (100,0).
		listener.positionUpdated(new Coordinate(50, 7, 0), 3);
		assertEquals(50, state.actUserPositionX, 0);
		assertEquals(0, state.actUserPositionY, 0);

		listener.setPositionFrozen(true);
		// While the position is frozen, the user position keeps 50 even after the looper has run.
		listener.positionUpdated(new Coordinate(70, 0, 0), 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, state.userPositionX, 0);

		// An x of Integer.MAX_VALUE marks the position as unknown. The act and user positions are
		// both reset to Float.MAX_VALUE at once, without waiting for the looper.
		listener.positionUpdated(new Coordinate(Integer.MAX_VALUE, 1, 0), 3);
		assertEquals(Float.MAX_VALUE, state.actUserPositionX, 0);
		assertEquals(Float.MAX_VALUE, state.userPositionY, 0);
	}

	@Test
	public void orientationRepaintsAtMostEvery100MsAndFloorChangesSelectWithAutoSelect() {
		// Two updates arrive within 100 ms. The second value is stored, but only the first one
		// repaints.
		listener.orientationUpdated(90);
		listener.orientationUpdated(95);
		assertEquals(95, state.userOrientationDegrees, 0);
		assertEquals(1, repaints);

		// With no building yet, the level is recorded but no floor is chosen and nothing repaints.
		listener.changedFloor(2, "first");
		assertEquals(2, state.lastFloorLevelSelectedByLibrary);
		assertEquals(1, repaints);
		state.building = building;
		// Level 2 selects the floor with that level, which is the second in the list.
		listener.changedFloor(2, "first");
		assertSame(building.floors.get(1), state.floor);
		state.autoSelect = false;
		// With autoSelect off, the floor stays as it was, but the reported level is still
		// recorded.
		listener.changedFloor(0, "ground");
		assertSame(building.floors.get(1), state.floor);
		assertEquals(0, state.lastFloorLevelSelectedByLibrary);
	}

	@Test
	public void zonesHighlightOnlyWhenEnabledAndAnUnchangedSpreadDoesNotRepaint() {
		List<Zone> entered = new ArrayList<>(List.of(new Zone()));
		// Ignored while zone highlighting is disabled.
		listener.enteredZones(entered);
		assertTrue(state.tempHighlightedZones.isEmpty());
		listener.setHighlightZonesEnabled(true);
		listener.enteredZones(entered);
		// The same list instance is stored, not a copy.
		assertSame(entered, state.tempHighlightedZones);

		listener.candidateSpread(new ArrayList<>(List.of(new Coordinate(1, 2, 0))));
		// A spread equal to the last one does not repaint; a changed one repaints again.
		listener.candidateSpread(new ArrayList<>(List.of(new Coordinate(1, 2, 0))));
		assertEquals(1, repaints);
		listener.candidateSpread(new ArrayList<>(List.of(new Coordinate(3, 2, 0))));
		assertEquals(2, repaints);
	}
}
