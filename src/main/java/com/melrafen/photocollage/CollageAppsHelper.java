// The companion apps that the more-apps list promotes, and whether one is installed.
package com.melrafen.photocollage;

import android.content.Context;

import com.zentertain.common.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CollageAppsHelper {

	/**
	 * Builds a new list on each call, in the fixed order shown; each entry's imagePath is an icon
	 * file name, and its packageName is what isAppInstalled checks.
	 */
	public static List<MoreAppInfo> getPromoApps() {
		List<MoreAppInfo> apps = new ArrayList<MoreAppInfo>();
		apps.add(new MoreAppInfo("InstaSquare", "Fit whole photos into squares, with blurred or coloured borders.",
				"instasquare.png", "com.zenjoy.instasquare"));
		apps.add(new MoreAppInfo("Filter Camera", "Take photos through live filters.",
				"filtercamera.png", "com.zentertain.filtercamera"));
		apps.add(new MoreAppInfo("Photo Editor", "Crop, adjust and decorate your photos.",
				"photoeditor.png", "com.example.photoeditor"));
		return apps;
	}

	/**
	 * Delegates the check to AppUtils with the given context.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		return AppUtils.isAppInstalled(context, packageName);
	}
}
