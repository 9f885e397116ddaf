/*
 * Shows a single horizontal row of 63 frame-style buttons inside a grid sized from the screen
 * density, with each button's image loaded from a PNG asset. onCreateView builds the asset path
 * list, sizes the GridView and hands the paths to an inner adapter. The adapter decodes each image
 * as its cell is bound and routes taps on it to MainActivity.onButtonGridItem, with the position
 * stored in the button's tag. Taps on the OK button or on the root view close the fragment through
 * MainActivity.instance, which must be set before any click arrives.
 */
package com.melrafen.photocollage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

import net.zenjoy.photocollage4.R;

public class GridStyleFragment extends Fragment implements View.OnClickListener {
	
	private GridView gridView;
	
	/**
	 * Asset paths indexed by frame number: index i maps to images/grid_buttons/btnFrame<i>.png, so
	 * position 5 loads btnFrame5.png.
	 */
	private String[] frameImagePaths;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_grid_style, container, false);
		gridView = (GridView)rootView.findViewById(R.id.grid);
		
		// Get the list of frame image paths
		frameImagePaths = new String[63];
		for (int i = 0; i < 63; i++) {
			frameImagePaths[i] = "images/grid_buttons/btnFrame" + i + ".png";
		}
		
		// Calculate the grid sizes
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;
		// Column width is two thirds of 100 dp in whole pixels. The cast comes before the integer
		// multiply and divide, so at density 2.0 the steps are 200 * 2 / 3, giving 133 px.
		int buttonWidth = (int)(density * 100) * 2 / 3;
		// The row is 100 dp per column across 63 columns so every frame fits on one line, and
		// numColumns matches the path count so no second row forms. At density 2.0 this is 12600
		// px.
		int rowWidth = (int)(density * 6300);
		int numberOfColumns = 63;
		
		// Adjust grid view
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(rowWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		gridView.setLayoutParams(layoutParams);
		gridView.setColumnWidth(buttonWidth);
		gridView.setHorizontalSpacing((int)(density * 16));
		// NO_STRETCH keeps each column at exactly buttonWidth instead of spreading the leftover
		// row width across the columns.
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setNumColumns(numberOfColumns);
		
		// Set adapter for the grid view
		gridView.setAdapter(new GridStyleAdapter(getActivity(), frameImagePaths));
		
		rootView.findViewById(R.id.style_top_button_ok).setOnClickListener(this);
		rootView.findViewById(R.id.frame_fragment_root).setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		// A tap on the fragment's root, outside its inner controls, dismisses it the same way OK
		// does.
		case R.id.frame_fragment_root:
		case R.id.style_top_button_ok:
			MainActivity.instance.closeFragment();
			break;
		case R.id.grid_photo_editor_button:
			MainActivity.instance.onButtonPhotoEditor(null);
			break;
		case R.id.grid_selfie_camera_button:
			MainActivity.instance.onButtonSelfieCamera(null);
			break;
		}
		
	}
	
	/**
	 * One listener is shared by every grid cell; the receiver tells cells apart by the position
	 * tag that getView sets on the button.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MainActivity.instance.onButtonGridItem(v);
		}
		
	};
	
	private class GridStyleAdapter extends ArrayAdapter<String> {
		private Context context;
		private LayoutInflater inflater;

		public GridStyleAdapter(Context context, String[] imagePaths) {
			super(context, R.layout.grid_style_item, imagePaths);
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			GridItemHolder holder = null;

			// Only a freshly inflated row gets a new holder. Recycled rows reuse the holder stored
			// in their tag, which avoids repeating findViewById.
			if (row == null) {
				row = inflater.inflate(R.layout.grid_style_item, null, false);
				holder = new GridItemHolder();
				holder.button = (ImageButton) row.findViewById(R.id.grid_item_image_button);
				row.setTag(holder);
			} else {
				holder = (GridItemHolder) row.getTag();
			}

			try {
				ImageButton button = holder.button;
				// The listener and tag are set on every bind because a recycled button may last
				// have shown a different position.
				button.setOnClickListener(itemClickListener);
				// If the asset cannot be opened, the exception skips the remaining steps, so a
				// recycled button keeps its previous image and tag.
				InputStream gridStream = context.getAssets().open(getItem(position));
				button.setImageBitmap(BitmapFactory.decodeStream(gridStream));
				gridStream.close();
				button.setTag(position);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return row;
		}

		// ViewHolder pattern
		private class GridItemHolder {
			public ImageButton button;
		}
	}
}
