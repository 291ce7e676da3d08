/*
 * Launches the main activity under Robolectric and prints, without asserting anything, the last
 * URL handed to its web view.
 */
package com.privilor.capitacs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints the URL that the main view loads:
 * mvn -q test -Dtest=StartApp (not one of the tests: mvn test leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// setup() runs create, start, resume and visible, so any load started in those steps is
		// already recorded.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(shadowOf((WebView) activity.findViewById(R.id.wb)).getLastLoadedUrl());
	}
}
