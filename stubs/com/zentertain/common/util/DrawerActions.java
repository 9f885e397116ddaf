// A small working replacement of the maker's DrawerActions: the pages the drawer's entries open.
package com.zentertain.common.util;

import android.app.Activity;

import com.zentertain.common.utils.AppUtils;

public class DrawerActions {

	public static void openPhotoEditor(Activity activity) {
		AppUtils.openUrl(activity, AppUtils.STORE_URL + "com.example.photoeditor");
	}

	public static void openInstaSquare(Activity activity) {
		AppUtils.openSquareApp(activity);
	}

	public static void openHelp(Activity activity) {
		AppUtils.openUrl(activity, "https://social.example/collage-app/");
	}

	public static void openRate(Activity activity) {
		AppUtils.openUrl(activity, AppUtils.STORE_URL + activity.getPackageName());
	}
}
