/*
 * Starts MainActivity through ActivityHarness and prints the simple name of
 * CollageState.currentFragment, adding a note when the activity is already finishing.
 */
package com.melrafen.photocollage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: launches MainActivity under Robolectric as Android would and prints the
 * screen it shows. Run with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = ActivityHarness.start();
		// This throws NullPointerException if start leaves no current fragment.
		System.out.println("MainActivity started; showing "
				+ CollageState.currentFragment.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (finishing)" : ""));
	}
}
