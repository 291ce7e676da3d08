// Stand-in for the Crosswalk preferences: keeps the values that are set.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
	private static final Map<String, Boolean> values = new HashMap<String, Boolean>();

	public static void setValue(String key, boolean enabled) {
		values.put(key, enabled);
	}

	public static boolean getValue(String key) {
		return values.get(key);
	}
}
