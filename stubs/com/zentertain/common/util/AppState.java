// A small working replacement of the maker's AppState: the app is in the foreground while one of its activities is started.
package com.zentertain.common.util;

import android.content.Context;

public class AppState {

	public static boolean isInForeground(Context context) {
		return ActivityTracker.startedCount > 0;
	}
}
