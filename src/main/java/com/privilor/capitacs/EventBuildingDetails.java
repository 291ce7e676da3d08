/*
 * Gson target for the JSON the page passes to androidBridgeSetup: API key, user, event and
 * building ids, URLs, a position throttle count, pages to preload and files to download.
 */
package com.privilor.capitacs;

import com.privilor.capitacs.ExternalResourceManagement.ExternalResourceInfo;

public class EventBuildingDetails {
	public String apiKey;
	public int userID;
	public int eventID;
	public int buildingID;
	public String eventURL;
	public String updateURL;
	public int notifyPerUpdates;
	public String[] pagesToCrawl;
	public ExternalResourceInfo[] filesToDownload;
}
