// A small working replacement of the maker's ViewUtils: hit tests in screen coordinates and short toasts.
package com.zentertain.common.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.Toast;

public class ViewUtils {

	public static boolean isPointInView(View view, Point point) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(),
				location[1] + view.getHeight());
		return rect.contains(point.x, point.y);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
