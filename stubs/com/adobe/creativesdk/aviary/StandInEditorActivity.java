// A plain stand-in for the photo editor, not rebuilt: it makes one plain edit that shows, the photo in grey,
// saved as a JPEG to the output uri at the quality that the intent asks for.
package com.adobe.creativesdk.aviary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finishes at once without user input, unlike the real editor; any read, decode or write failure
 * cancels, and success always reports a changed JPEG, whatever format was asked.
 */
public class StandInEditorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText("Stand-in for the photo editor: the photo is saved in grey.");
		setContentView(textView);

		Uri outputUri = getIntent().getParcelableExtra(AdobeImageIntent.EXTRA_OUTPUT);
		try {
			Bitmap photo;
			try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
				photo = BitmapFactory.decodeStream(in);
			}
			Bitmap grey = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			new Canvas(grey).drawBitmap(photo, 0, 0, paint);

			File outputFile = new File(outputUri.getPath());
			outputFile.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(outputFile)) {
				if (!grey.compress(Bitmap.CompressFormat.JPEG,
						getIntent().getIntExtra(AdobeImageIntent.EXTRA_OUTPUT_QUALITY, 100), out)) {
					throw new IOException("JPEG not written");
				}
			}
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent result = new Intent();
		result.setData(outputUri);
		result.putExtra("extra-output-uri", outputUri);
		result.putExtra("bitmap-changed", true);
		setResult(RESULT_OK, result);
		finish();
	}
}
