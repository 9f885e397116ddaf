// The grid collage for grid ids below 256.
package com.melrafen.photocollage.classes;

import android.content.Context;
import android.graphics.Bitmap;

import com.melrafen.photocollage.CollageState;

/**
 * Uses grid ids unchanged, since its first grid id is 0, and shows CollageState.emptyCellBitmap in
 * cells with no photo.
 */
public class CollageView2 extends CollageView {

	public CollageView2(Context context) {
		super(context, 0);
	}

	@Override
	protected Bitmap getEmptyBitmap() {
		return CollageState.emptyCellBitmap;
	}
}
