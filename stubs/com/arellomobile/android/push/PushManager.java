// Stand-in for the push service's SDK (the service can't be had here): registration answers with
// a new push token by broadcast, and the tags sent are kept as the service would hold them for
// this device.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager {
	private static PushManager instance;
	private final Context context;
	private final Map<String, Object> tags = new HashMap<String, Object>();

	private PushManager(Context context) {
		this.context = context;
	}

	public static synchronized PushManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new PushManager(app);
		return instance;
	}

	public void onStartup(Context context) {
	}

	public void registerForPushNotifications() {
		Intent intent = new Intent(context.getPackageName()
				+ ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
		intent.putExtra("REGISTER_EVENT", UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	public synchronized void sendTags(Map<String, Object> tags) {
		this.tags.putAll(tags);
	}

	public synchronized Map<String, Object> getTags() {
		return new HashMap<String, Object>(tags);
	}
}
