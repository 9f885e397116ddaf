// The album list of the photo picker: the device's photo albums; a tap opens one in a GalleryFragment.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.zenjoy.photocollage4.R;

/**
 * Lists one row per photo bucket; the three pick flags it holds go unchanged to the
 * GalleryFragment that a tap opens and to the OK button.
 */
public class AlbumFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * True when a tap on a photo should open the editor instead of sending it into the collage;
	 * GalleryFragment acts on it.
	 */
	private boolean singlePick;
	/**
	 * Handed to MainActivity when picking ends, through Back, OK or the gallery.
	 */
	private boolean returnToGrid;
	private boolean allowOk;

	private ArrayList<Album> albums;

	/**
	 * Both other flags default to true.
	 */
	public static AlbumFragment newInstance(boolean singlePick) {
		return newInstance(singlePick, true, true);
	}

	public static AlbumFragment newInstance(boolean singlePick, boolean returnToGrid) {
		return newInstance(singlePick, returnToGrid, true);
	}

	public static AlbumFragment newInstance(boolean singlePick, boolean returnToGrid, boolean allowOk) {
		AlbumFragment fragment = new AlbumFragment();
		fragment.singlePick = singlePick;
		fragment.returnToGrid = returnToGrid;
		fragment.allowOk = allowOk;
		return fragment;
	}

	/**
	 * The inverse of singlePick, for callers that ask about multi-select.
	 */
	public boolean getMultiSelect() {
		return !singlePick;
	}

	/**
	 * Single pick only: MainActivity handles Back from a multi-select album itself.
	 */
	public void navigateBack() {
		MainActivity.instance.closeGalleryAndBack(returnToGrid);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_album, container, false);
		// Must run before the adapter is made, since AlbumAdapter wraps the albums list itself.
		loadAlbums();
		ListView listView = (ListView)rootView.findViewById(R.id.album_list_view);
		listView.setAdapter(new AlbumAdapter(getActivity()));
		listView.setOnItemClickListener(this);
		initOkButton(rootView.findViewById(R.id.album_ok_button), allowOk, returnToGrid);
		return rootView;
	}

	/**
	 * Shows the OK button only when allowOk; it ends picking. GalleryFragment uses it too.
	 */
	static void initOkButton(View okButton, boolean allowOk, final boolean returnToGrid) {
		// GONE rather than INVISIBLE, so a hidden button takes no room; the listener is set either
		// way.
		okButton.setVisibility(allowOk ? View.VISIBLE : View.GONE);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.instance.closeGalleryKeepBack(returnToGrid);
			}
		});
	}

	/**
	 * Groups the photos by bucket, newest first: each album keeps its newest photo as the cover.
	 */
	private void loadAlbums() {
		// Rows come newest first by _ID, so the first row seen for a bucket holds its newest
		// photo.
		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media._ID + " DESC");
		// LinkedHashMap keeps buckets in the order first seen, so albums are ordered by their
		// newest photo. Example: rows 9 (bucket A), 7 (B), 5 (A) give A with cover 9 and count 2,
		// then B with cover 7 and count 1.
		Map<String, Album> buckets = new LinkedHashMap<String, Album>();
		while (cursor.moveToNext()) {
			Album album = buckets.get(cursor.getString(1));
			if (album == null) {
				album = new Album();
				album.bucketId = cursor.getString(1);
				album.name = cursor.getString(2);
				album.cover = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
				buckets.put(album.bucketId, album);
			}
			// Counted for every row, the first one included.
			album.count++;
		}
		cursor.close();
		albums = new ArrayList<Album>(buckets.values());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes albums directly, since the adapter shows that same list in the same
		// order.
		GalleryFragment galleryFragment = GalleryFragment.newInstance(albums.get(position).bucketId,
				singlePick, returnToGrid, allowOk);
		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, galleryFragment)
				.commit();
		// Recorded in the shared CollageState so other code, such as CollageItemView's touch
		// handling, can check which fragment is showing.
		CollageState.currentFragment = galleryFragment;
		// Runs the replace now instead of on a later pass of the main thread, so the gallery is in
		// place when this returns.
		getFragmentManager().executePendingTransactions();
	}

	private static class Album {
		String bucketId;
		String name;
		Uri cover;
		int count;
	}

	private class AlbumAdapter extends ArrayAdapter<Album> {

		public AlbumAdapter(Context context) {
			super(context, R.layout.item_album, albums);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one.
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.item_album, parent, false);
			}
			Album album = getItem(position);
			((TextView)row.findViewById(R.id.item_album_name)).setText(album.name);
			((TextView)row.findViewById(R.id.item_album_count)).setText(String.valueOf(album.count));
			// The cover photo's content URI as a string, loaded by ImageLoader with the app-wide
			// options.
			ImageLoader.getInstance().displayImage(album.cover.toString(),
					(ImageView)row.findViewById(R.id.item_album_image), MainActivity.imageOptions);
			return row;
		}
	}
}
