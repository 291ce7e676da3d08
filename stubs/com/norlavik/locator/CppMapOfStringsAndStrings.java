// Stand-in for the positioning engine's locator types (not to be had here): a map of strings.
package com.norlavik.locator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CppMapOfStringsAndStrings {
	private final Map<String, String> map = new LinkedHashMap<>();

	public Iterator<String> iterator() {
		return map.keySet().iterator();
	}

	public String get(String key) {
		return map.get(key);
	}

	public void set(String key, String value) {
		map.put(key, value);
	}
}
