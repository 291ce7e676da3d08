// Stand-in for the indoor positioning engine (device-bound, not to be had here): a zone of a building.
package com.norlavik.library.model;

public class Zone {
}
