// Stand-in for Crosswalk's settings: hands each setting on to the view's WebSettings.
package org.xwalk.core.internal;

import android.content.Context;
import android.webkit.WebSettings;

public class XWalkSettings {
	private final WebSettings settings;

	public XWalkSettings(Context context, WebSettings settings, boolean allowFileAccess) {
		this.settings = settings;
	}

	public void setCacheMode(int mode) {
		settings.setCacheMode(mode);
	}

	public void setLoadsImagesAutomatically(boolean flag) {
		settings.setLoadsImagesAutomatically(flag);
	}
}
