// Test stand-in for the device's media store (authority "media"): its image rows kept in a list.
package com.melrafen.photocollage;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each registration creates a new instance with an empty row list, while lastId is shared by all
 * of them.
 */
public class FakeMediaProvider extends ContentProvider {

	/** Row ids go on across tests, as a media store never reuses one: ImageLoader caches by uri. */
	private static long lastId = 0;

	/**
	 * Rows are kept in insertion order, and query walks them backwards.
	 */
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	/** Takes the place of Robolectric's own media store, which refuses a given file path, once a test. */
	public static void register() {
		// A provider is set up only when the images uri does not already resolve to this class, so
		// photos added before start() survive start()'s own call.
		if (!(ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) instanceof FakeMediaProvider)) {
			Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		}
	}

	/** Adds a photo file to the album bucketId and returns its content uri. */
	public static Uri addPhoto(Uri file, String bucketId, String bucketName) {
		// Registering here lets a test add photos before any activity exists.
		register();
		ContentValues values = new ContentValues();
		// DATA holds the file path, which insert reads to serve the row's bytes.
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Newest first, the order every caller asks for. A selection is one "column = ?".
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// Rows with ids 1, 2, 3 come out as 3, 2, 1; sortOrder is ignored.
		for (int i = rows.size() - 1; i >= 0; i--) {
			ContentValues row = rows.get(i);
			// "bucket_id = ?" splits to the column "bucket_id", whose value is compared as a
			// string with the first argument only.
			if (selection == null || selectionArgs[0].equals(row.getAsString(selection.split(" ")[0]))) {
				Object[] values = new Object[projection.length];
				for (int j = 0; j < projection.length; j++) {
					// A projected column that the row lacks comes back as null.
					values[j] = row.get(projection[j]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	/**
	 * The row's file is served as a stream registered with Robolectric: a ParcelFileDescriptor
	 * from openFile can't be closed on Java 17 without java.io opened to Robolectric.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The id goes into the stored values, so a query for _ID returns it.
		values.put(MediaStore.Images.Media._ID, ++lastId);
		rows.add(values);
		String path = values.getAsString(MediaStore.Images.Media.DATA);
		Uri row = ContentUris.withAppendedId(uri, lastId);
		// The supplier opens the file again on each read; a missing file surfaces then as
		// IllegalStateException.
		shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(row, () -> {
			try {
				return new FileInputStream(path);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		return row;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Rows never change here: update and delete both report 0 rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
