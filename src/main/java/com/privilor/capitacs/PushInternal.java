/*
 * Gson target for a push extra; u holds another JSON string.
 */
package com.privilor.capitacs;

public class PushInternal {

	public String u;

	public PushInternal() {
		super();
	}

}
