// The photos of one album in a grid; a tap sends one to the photo editor or into the collage.
package com.melrafen.photocollage;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.zenjoy.photocollage4.R;

public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Only photos whose BUCKET_ID equals this value are listed.
	 */
	private String bucketId;
	/**
	 * Flags given by AlbumFragment: singlePick chooses the tap action, and the other two go to the
	 * OK button and are exposed through the getters.
	 */
	private boolean singlePick;
	private boolean returnToGrid;
	private boolean allowOk;

	/**
	 * Content URIs in grid order; position in onItemClick indexes it directly.
	 */
	private ArrayList<Uri> photos;

	public static GalleryFragment newInstance(String bucketId, boolean singlePick, boolean returnToGrid, boolean allowOk) {
		GalleryFragment fragment = new GalleryFragment();
		fragment.bucketId = bucketId;
		fragment.singlePick = singlePick;
		fragment.returnToGrid = returnToGrid;
		fragment.allowOk = allowOk;
		return fragment;
	}

	public boolean getSinglePick() {
		return singlePick;
	}

	/**
	 * The returnToGrid this gallery was given, for the album that Back rebuilds.
	 */
	public boolean getReturnToGrid() {
		return returnToGrid;
	}

	public boolean getAllowOk() {
		return allowOk;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
		// Must run before the adapter is made, since PhotoAdapter wraps this list.
		loadPhotos();
		GridView gridView = (GridView)rootView.findViewById(R.id.gallery_grid_view);
		gridView.setAdapter(new PhotoAdapter(getActivity()));
		gridView.setOnItemClickListener(this);
		AlbumFragment.initOkButton(rootView.findViewById(R.id.gallery_ok_button), allowOk, returnToGrid);
		return rootView;
	}

	/**
	 * Queries one bucket, newest first by _ID, and turns each row's id into a content URI.
	 */
	private void loadPhotos() {
		// A fresh list each time, so a rebuilt view never holds the same photos twice.
		photos = new ArrayList<Uri>();
		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.BUCKET_ID + " = ?", new String[] { bucketId },
				MediaStore.Images.Media._ID + " DESC");
		while (cursor.moveToNext()) {
			photos.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
		}
		cursor.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Uri uri = photos.get(position);
		// Single pick hands the photo straight to the editor; multi-pick sends it into the collage
		// with an animation that starts at the tapped thumbnail.
		if (singlePick) {
			MainActivity.instance.startImageEditor(uri);
		} else {
			// the thumbnail's {width, height, screen x, screen y}, where the flight starts
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			MainActivity.instance.animatePreviewToGrid(uri,
					new int[] { view.getWidth(), view.getHeight(), location[0], location[1] });
		}
	}

	private class PhotoAdapter extends ArrayAdapter<Uri> {

		public PhotoAdapter(Context context) {
			super(context, R.layout.item_gallery, photos);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled cell; the item_gallery layout's root must be an ImageView for
			// these casts.
			ImageView imageView = (ImageView)convertView;
			if (imageView == null) {
				imageView = (ImageView)LayoutInflater.from(getContext()).inflate(R.layout.item_gallery, parent, false);
			}
			// Loaded by URI string through ImageLoader, which fills the view when the image is
			// ready.
			ImageLoader.getInstance().displayImage(getItem(position).toString(), imageView, MainActivity.imageOptions);
			return imageView;
		}
	}
}
