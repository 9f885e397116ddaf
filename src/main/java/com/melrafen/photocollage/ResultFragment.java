// The result screen: a saved collage or an edited photo, with Share and Back.
package com.melrafen.photocollage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.zenjoy.photocollage4.R;

public class ResultFragment extends Fragment {

	/**
	 * Shown in the image view and attached to the share intent.
	 */
	private Uri imageUri;
	/**
	 * Set only in newInstance and read by navigateBack.
	 */
	private boolean fromEditor;

	/**
	 * The default for a collage result: Back closes just this fragment.
	 */
	public static ResultFragment newInstance(Uri imageUri) {
		return newInstance(imageUri, false);
	}

	/**
	 * fromEditor: the image came from the photo editor opened on the home pager, so Back returns
	 * there instead of to the collage.
	 */
	public static ResultFragment newInstance(Uri imageUri, boolean fromEditor) {
		ResultFragment fragment = new ResultFragment();
		fragment.imageUri = imageUri;
		fragment.fromEditor = fromEditor;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_result, container, false);
		// Loaded by URI through ImageLoader with the shared options.
		ImageLoader.getInstance().displayImage(imageUri.toString(),
				(ImageView)rootView.findViewById(R.id.result_image_view), MainActivity.imageOptions);
		rootView.findViewById(R.id.result_share_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A send intent carrying the image URI as EXTRA_STREAM with type image/jpeg; the
				// chooser lets the user pick the target app each time.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/jpeg");
				share.putExtra(Intent.EXTRA_STREAM, imageUri);
				// The chooser's title comes from the result_share string.
				startActivity(Intent.createChooser(share, getString(R.string.result_share)));
			}
		});
		return rootView;
	}

	/**
	 * fromEditor picks closeFragmentAndBack over closeFragment in MainActivity.
	 */
	public void navigateBack() {
		if (fromEditor) {
			MainActivity.instance.closeFragmentAndBack();
		} else {
			MainActivity.instance.closeFragment();
		}
	}
}
