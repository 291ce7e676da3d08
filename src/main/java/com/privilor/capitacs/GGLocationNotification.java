/*
 * Location report that Gson serializes and sendJson posts to the update URL: the three ids plus
 * one position.
 */
package com.privilor.capitacs;

public class GGLocationNotification {
	public int userID;
	public int eventID;
	public int buildingID;
	public GGPosition position;
}
