// Stand-in for the Crosswalk web view (not to be had here): an android.webkit.WebView that reports
// each load to its resource client.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkViewBridge;

/**
 * This view extends android.webkit.WebView, unlike Crosswalk's XWalkView, which does not, so
 * Robolectric's WebView shadow records every load made through it.
 */
public class XWalkView extends WebView {
	private XWalkResourceClient resourceClient = new XWalkResourceClient(this);

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	/** A navigation: the resource client may take it over, else it loads and reports its end. */
	public void load(final String url, String content) {
		if (resourceClient.shouldOverrideUrlLoading(this, url))
			return;
		resourceClient.onLoadStarted(this, url);
		if (content != null)
			loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
		else
			loadUrl(url);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				resourceClient.onLoadFinished(XWalkView.this, url);
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private XWalkViewBridge getBridge() {
		return new XWalkViewBridge(new XWalkSettings(getContext(), getSettings(), true));
	}
}
