// A plain stand-in for the photo editor, not rebuilt: it saves the input image unchanged as the output.
package com.adobe.creativesdk.aviary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StandInEditorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText("Stand-in for the photo editor: the photo is kept unchanged.");
		setContentView(textView);

		Uri outputUri = getIntent().getParcelableExtra(AdobeImageIntent.EXTRA_OUTPUT);
		try {
			File outputFile = new File(outputUri.getPath());
			outputFile.getParentFile().mkdirs();
			try (InputStream in = getContentResolver().openInputStream(getIntent().getData());
					OutputStream out = new FileOutputStream(outputFile)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0;) {
					out.write(buffer, 0, count);
				}
			}
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent result = new Intent();
		result.setData(Uri.parse(outputUri.getPath()));
		result.putExtra("extra-output-uri", outputUri);
		result.putExtra("bitmap-changed", false);
		setResult(RESULT_OK, result);
		finish();
	}
}
