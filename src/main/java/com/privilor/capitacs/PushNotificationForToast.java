/*
 * Gson target for a push payload; l is the message and title the heading.
 */
package com.privilor.capitacs;

public class PushNotificationForToast {
	public String l;
	public String onStart;
	public String from;
	public String collapse_key;
	public String title;

}
