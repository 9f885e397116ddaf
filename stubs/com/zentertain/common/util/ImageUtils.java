// A small working replacement of the maker's ImageUtils: decodes photos to fit their slots and saves JPEGs to the media store.
package com.zentertain.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

	private static final ImageUtils instance = new ImageUtils();

	public static ImageUtils getInstance() {
		return instance;
	}

	/**
	 * The longest side is halved until it is at most 1024 / ceil(sqrt(count)), so more slots give
	 * smaller bitmaps. Null when the uri can't be read.
	 */
	public Bitmap decodeBitmap(Context context, Uri uri, int count) {
		int maxSide = 1024 / (int)Math.ceil(Math.sqrt(Math.max(count, 1)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			options.inJustDecodeBounds = true;
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				return BitmapFactory.decodeStream(in, null, options);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes jpegData, or else the bitmap as JPEG quality 100, to directory/filename and returns
	 * the uri of its new media store row. Null when writing fails.
	 */
	public Uri saveImage(ContentResolver contentResolver, String title, long dateTaken,
			String directory, String filename, Bitmap source, byte[] jpegData) {
		File file = new File(directory, filename);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			if (jpegData != null) {
				out.write(jpegData);
			} else {
				source.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
		} catch (IOException e) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		try {
			return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (IllegalArgumentException e) {
			// From Android 10 the media store refuses a given path unless the app has legacy
			// storage, and chooses the row's file itself.
			values.remove(MediaStore.Images.Media.DATA);
			return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
	}
}
