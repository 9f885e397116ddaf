// A small working replacement of the maker's AppUtils: opens urls and the companion apps or their store pages.
package com.zentertain.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppUtils {

	public static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

	public static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void openSquareApp(Activity activity) {
		openApp(activity, "com.zenjoy.instasquare");
	}

	public static void openCameraApp(Activity activity) {
		openApp(activity, "com.zentertain.filtercamera");
	}

	// Launches the app when it is installed, else opens its store page.
	private static void openApp(Activity activity, String packageName) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + packageName));
		}
		activity.startActivity(intent);
	}
}
