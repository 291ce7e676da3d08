/*
 * Gson target for the push custom data, carrying the URL to load in the main view.
 */
package com.privilor.capitacs;

public class PushWooshCustomData {

	public String internalUrl;

	public PushWooshCustomData() {
		super();
	}

}
