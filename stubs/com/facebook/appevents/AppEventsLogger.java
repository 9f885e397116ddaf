// A plain stand-in for the app events service, not rebuilt: it logs and sends nothing.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
		Log.d("AppEventsLogger", "activateApp");
	}
}
