// A plain stand-in for the companion picture-in-picture collage app, not rebuilt: it only says so.
package com.zenjoy.pipcollage;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText("Stand-in for the picture-in-picture collage screen.");
		setContentView(textView);
	}
}
