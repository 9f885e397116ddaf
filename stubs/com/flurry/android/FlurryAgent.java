// A plain stand-in for the analytics service, not rebuilt: it logs and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void logEvent(String eventId) {
		Log.d(TAG, "logEvent " + eventId);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession");
	}
}
