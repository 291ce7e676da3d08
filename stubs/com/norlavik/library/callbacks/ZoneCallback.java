// Stand-in for the indoor positioning engine (device-bound, not to be had here): receives a building's zones.
package com.norlavik.library.callbacks;

import com.norlavik.library.model.Zone;

import java.util.ArrayList;

public interface ZoneCallback {
	void setZones(ArrayList<Zone> zones);
}
