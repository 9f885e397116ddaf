// The collage for grid ids from 256: grid id - 256 of the same table, with the fancy empty-cell image.
package com.melrafen.photocollage.classes;

import android.content.Context;
import android.graphics.Bitmap;

import com.melrafen.photocollage.CollageState;

/**
 * Example: setGridNumber(258) lays out entry 2 of CollageLayout.getCells; cells without a photo
 * show CollageState.fancyEmptyCellBitmap through CellView.
 */
public class FancyCollageView extends CollageView {

	public FancyCollageView(Context context) {
		super(context, 256);
	}

	@Override
	protected Bitmap getEmptyBitmap() {
		return CollageState.fancyEmptyCellBitmap;
	}
}
