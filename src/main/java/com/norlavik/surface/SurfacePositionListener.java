/*
 * Receives location-library callbacks and turns them into updates of a shared SurfaceState, then
 * asks the IndoorsSurface to repaint. Raw positions may be snapped to a routing path and are
 * stored as the actual position. They are then sent to a FrontendPositionSmoother, whose
 * PositionReceiver writes the smoothed position on the Android main thread. State changes are
 * mostly done while holding a lock on the state object. Building loads reset the state and fetch
 * the building's zones asynchronously.
 */
package com.norlavik.surface;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationAdapter;
import com.norlavik.library.callbacks.ZoneCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.locator.Coordinate2D;
import com.norlavik.locator.FrontendPositionSmoother;
import com.norlavik.locator.IFrontendPositionReceiver;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfaceState;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfacePositionListener extends IndoorsLocationAdapter {

  /**
   * The anonymous class's enclosing class is SurfacePositionListener, so the logger gets this
   * class's name.
   */
  private static final Logger LOG = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
  
  private SurfaceState state;
  private IndoorsSurface surface;
  private long lastPainterUpdateMillis = 0;
  PositionReceiver receiver;
  private FrontendPositionSmoother smoother;
  /**
   * While true, positionUpdated ignores valid positions, but it still applies the
   * Integer.MAX_VALUE marker.
   */
  private boolean positionFrozen = false;

  public SurfacePositionListener(Context context, IndoorsSurface surface, SurfaceState state) {
    this.surface = surface;
    this.state = state;
    receiver = new PositionReceiver();
    // The smoother reports its animated positions back through receiver.
    smoother = new FrontendPositionSmoother(receiver);
  }

  @Override
  public void onError(IndoorsException error) {
    // Errors with the not-calibrated code are dropped silently and all other errors are logged.
    if (error.getErrorCode() != ErrorCode.LOCATING_DEVICE_NOT_CALIBRATED)
      LOG.error("client received error", error);
  }

  @Override
  public void buildingLoaded(final Building building) {
    synchronized (state) {
      state.reset();
      // Set after reset so that no floor level counts as reported for the new building until
      // changedFloor or the smoother supplies one.
      state.lastFloorLevelSelectedByLibrary = Integer.MIN_VALUE;
      state.setRoutingPath(null,false);
      state.setBuilding(building);
    }
    surface.updatePainter();

    // query the zones of the building
    state.zones = new ArrayList<>();
    state.tempHighlightedZones.clear();
    state.permHighlightedZones.clear();
    IndoorsFactory.getInstance()
      .getZones(building, new ZoneCallback() {
        @Override
        public void setZones(ArrayList<Zone> zones) {
          state.zones = zones;
        }
      });
  }

  @Override
  public void positionUpdated(Coordinate coordinate, int accuracy) {
    // An x or y of Integer.MAX_VALUE marks that there is no position. The smoothed and actual
    // positions are then both set to Float.MAX_VALUE, and the smoother is not called.
    if (coordinate.x == Integer.MAX_VALUE || coordinate.y == Integer.MAX_VALUE) {
      synchronized (state) {
        state.userPositionX = Float.MAX_VALUE;
        state.userPositionY = Float.MAX_VALUE;
        state.actUserPositionX = Float.MAX_VALUE;
        state.actUserPositionY = Float.MAX_VALUE;
      }
      return;
    }
    if (!positionFrozen) {
      synchronized (state) {

        // if we have a route, snap user position to it
        if (state.getPathSnapper() != null) {
          Coordinate snappedCoordinate = state.getPathSnapper().snap(coordinate);
          // Compares references, so the debug line only appears when the snapper returned a new
          // object.
          if (snappedCoordinate != coordinate)
            LOG.debug("snapped position to route");
          coordinate = snappedCoordinate;
        }

        // The actual position is the raw or snapped value. The smoothed userPosition fields are
        // filled later by PositionReceiver.
        state.actUserPositionX = coordinate.x;
        state.actUserPositionY = coordinate.y;
      }
      // Called after leaving the lock, with the floor taken from z.
      smoother.animTo(new Coordinate2D(coordinate.x, coordinate.y), coordinate.z, accuracy);
    }
  }

  @Override
  public void orientationUpdated(float rawUserOrientationDegrees) {
    if (state.userOrientationDegrees != rawUserOrientationDegrees) {
      state.userOrientationDegrees = rawUserOrientationDegrees;
      // Limits repaints to one per 100 ms, but the new orientation is always stored. For example,
      // with the last repaint at 1000 and now at 1050, 1000 < 950 is false and the repaint is
      // skipped. At 1101, 1000 < 1001 is true and the surface repaints.
      if (lastPainterUpdateMillis < System.currentTimeMillis() - 100) {
        lastPainterUpdateMillis = System.currentTimeMillis();
        surface.updatePainter();
      }
    }
  }

  @Override
  public void changedFloor(int floorLevelReading, String floorName) {
    synchronized (state) {
      state.lastFloorLevelSelectedByLibrary = floorLevelReading;
      // The reported level is kept even when no building is loaded. The floor is changed only if
      // auto-select is on.
      if (state.building != null) {
        if (state.autoSelect) {
          state.setFloor(state.building.getFloorByLevel(floorLevelReading));
          surface.updatePainter();
        }
      }
      else
        LOG.error("lib wants to set floor but no map loaded");
    }
  }
  
  private boolean highlightZonesEnabled;
  public void setHighlightZonesEnabled(boolean enable) {
    highlightZonesEnabled = enable;
  }
  
  @Override
  public void enteredZones(List<Zone> highlight) {
    // When highlighting is enabled, the library's list object is stored as it is, not copied.
    if (highlightZonesEnabled)
      state.tempHighlightedZones = highlight;
    else
      state.tempHighlightedZones.clear();
  }

  @Override
  public void candidateSpread(ArrayList<Coordinate> debugCoords) {

    // The new list is compared by equals, and the surface repaints only when the debug coordinates
    // change.
    if (!debugCoords.equals(state.debugCoordinates)) {
      state.debugCoordinates = debugCoords;
      surface.updatePainter();
    }
  }
  
  public void setPositionFrozen(boolean positionFrozen) {
    this.positionFrozen = positionFrozen;
  }
  
  public void stopSmoothing() {
    smoother.stop();
  }

  private class PositionReceiver extends IFrontendPositionReceiver {

    /**
     * Bound to the main looper, so posted runnables run on the UI thread, whatever thread the
     * smoother calls from.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    
    @Override
    public void onStart() {
      surface.updatePainter();
    }

    @Override
    public void onUpdate(Coordinate2D pos, int floorLevel, int accuracy) {
      // apply the smoothed position on the main thread
      final float x = (float)pos.getX();
      final float y = (float)pos.getY();
      handler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (state) {
            state.userPositionX = x;
            state.userPositionY = y;
            state.lastFloorLevelSelectedByLibrary = floorLevel;
            state.accuracy = accuracy;
            // check if map scrolled to keep position visible
            if (state.lockOnUserPosition)
              surface.checkUserPositionVisible();
            surface.updatePainter();
          }
        }
      });
    }

    @Override
    public void onStop() {
      surface.updatePainter();
    }
  };

}
