// Stand-in for Crosswalk's internal view bridge: holds the view's settings.
package org.xwalk.core.internal;

public class XWalkViewBridge {
	private final XWalkSettings settings;

	public XWalkViewBridge(XWalkSettings settings) {
		this.settings = settings;
	}

	public XWalkSettings getSettings() {
		return settings;
	}
}
