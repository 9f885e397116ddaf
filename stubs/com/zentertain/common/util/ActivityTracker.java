// A small working replacement of the maker's ActivityTracker: counts the app's started activities.
package com.zentertain.common.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityTracker {

	// started minus stopped activities, read by AppState
	static int startedCount;
	private static Application application;

	/**
	 * Registers the lifecycle callbacks once per application. The calling activity has already
	 * started, so the count begins at one.
	 */
	public static void onStart(Activity activity) {
		if (activity.getApplication() == application) {
			return;
		}
		application = activity.getApplication();
		startedCount = 1;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStarted(Activity activity) {
				startedCount++;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedCount--;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}
