/*
 * Holds a fixed latitude and longitude plus an altitude that can change later; the altitude reads
 * 0.0 until setAltitude is called.
 */
package com.norlavik.coordinates;

/**
 * A position on the earth: latitude and longitude in degrees, altitude in meters.
 */
public class GeoCoordinate {
	private final double latitude;
	private final double longitude;
	/**
	 * Not final, unlike the two angles, so the altitude can be filled in after the coordinate is
	 * built.
	 */
	private double altitude;

	public GeoCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
}
