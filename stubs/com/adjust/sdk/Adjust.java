// A plain stand-in for the attribution service, not rebuilt: it logs and sends nothing.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

	private static final String TAG = "Adjust";

	public static void onResume() {
		Log.d(TAG, "onResume");
	}

	public static void onPause() {
		Log.d(TAG, "onPause");
	}
}
