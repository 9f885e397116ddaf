// Tests of Save and the result screen, the photo editor from home, and the more-apps list.
package com.melrafen.photocollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import net.zenjoy.photocollage4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Each test drives MainActivity through ActivityHarness and PickerTest and reads
 * CollageState.currentFragment to see which screen is up. Once back on the collage, the tests
 * expect that field to be null.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultAndMoreAppsTest {

	@Test
	public void saveShowsResultAndBackReturnsToCollage() throws Exception {
		// Both photos get the same last two arguments, and the steps below find them as items 0
		// and 1 of the first album. One photo is 40 by 30 and the other is 30 by 40.
		FakeMediaProvider.addPhoto(ActivityHarness.photo(Color.RED, 40, 30), "7", "Camera");
		FakeMediaProvider.addPhoto(ActivityHarness.photo(Color.BLUE, 30, 40), "7", "Camera");
		MainActivity activity = ActivityHarness.start();
		// The sequence is Grid, the first album, both photos, then the count view, which takes the
		// two picks into a collage.
		PickerTest.click(activity, R.id.grid_button);
		PickerTest.tapItem(activity, R.id.album_list_view, 0);
		PickerTest.tapItem(activity, R.id.gallery_grid_view, 0);
		PickerTest.tapItem(activity, R.id.gallery_grid_view, 1);
		PickerTest.click(activity, R.id.preview_image_count_view);
		// The handler is called directly with a null view, so it must not read its argument. The
		// save completes later, which is why the test polls until ResultFragment is current.
		activity.onButtonSave(null);
		ActivityHarness.waitFor(() -> CollageState.currentFragment instanceof ResultFragment);

		// Sorting by _id descending puts the newest row, the saved collage, first. Three rows
		// means the two photos plus exactly one saved file.
		Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id", "_data" }, null, null, "_id DESC");
		assertEquals(3, cursor.getCount());
		cursor.moveToFirst();
		Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
		File file = new File(cursor.getString(1));
		// The _data path shows that the collage went into a folder named PhotoCollage4.
		assertEquals("PhotoCollage4", file.getParentFile().getName());
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth without keeping any pixels, so the saved width is
		// read cheaply.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		// The saved collage is 1024 pixels wide even though each photo is only 30 or 40 wide.
		assertEquals(1024, options.outWidth);
		// The result screen loads the saved image through the image loader, so the test polls
		// until the memory cache holds a bitmap under the saved uri's string.
		ActivityHarness.waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(saved.toString(),
				ImageLoader.getInstance().getMemoryCache()).isEmpty());
		assertFalse(MemoryCacheUtils.findCachedBitmapsForImageUri(saved.toString(),
				ImageLoader.getInstance().getMemoryCache()).isEmpty());

		PickerTest.click(activity, R.id.result_share_button);
		// The started intent wraps the real share intent in EXTRA_INTENT, as a chooser intent
		// does, so the type and stream are read from the inner intent.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		// The stream is the same content uri as the new media row, not a file path.
		assertEquals(saved, share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Back from the result screen after Save clears currentFragment and shows both menus
		// again. Back after the editor behaves differently and lands on MainPagerFragment.
		PickerTest.click(activity, R.id.top_back_button);
		assertNull(CollageState.currentFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_view).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_top_menu).getVisibility());
	}

	/** Picks the album's first photo for the editor, runs the stand-in and checks the result screen. */
	static void editFirstPhotoOfAlbum(MainActivity activity, Uri photo) throws Exception {
		// This expects an album screen in single-pick mode to be showing, so that tapping a photo
		// starts the editor for a result at once instead of adding the photo to a selection.
		PickerTest.tapItem(activity, R.id.album_list_view, 0);
		PickerTest.tapItem(activity, R.id.gallery_grid_view, 0);
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		// The editor intent carries the photo's uri as its data, which is where
		// StandInEditorActivity reads the input from.
		assertEquals(photo, sent.intent.getData());
		assertEquals(12288, sent.requestCode);
		ActivityHarness.runEditor(activity, sent.intent);
		// Draining the main looper lets the activity handle the editor's result before the current
		// fragment is checked.
		ActivityHarness.idle();
		assertEquals(ResultFragment.class, CollageState.currentFragment.getClass());
		// the result screen shows the editor's grey copy of the red photo
		ImageView shown = (ImageView)activity.findViewById(R.id.result_image_view);
		// The image view is filled asynchronously, so the test polls until its bitmap is 40 wide,
		// the photo's own width, before reading any pixels.
		ActivityHarness.waitFor(() -> ((BitmapDrawable)shown.getDrawable()).getBitmap().getWidth() == 40);
		// (20, 15) is the centre of the 40 by 30 photo.
		int pixel = ((BitmapDrawable)shown.getDrawable()).getBitmap().getPixel(20, 15);
		assertEquals(Color.red(pixel), Color.green(pixel), 3);
		assertEquals(Color.red(pixel), Color.blue(pixel), 3);
		// With saturation 0, ColorMatrix weights red by 0.213, so pure red becomes a grey near
		// 0.213 × 255 ≈ 54. The 30 to 90 window leaves room for JPEG loss.
		assertTrue(Color.red(pixel) > 30 && Color.red(pixel) < 90);
	}

	/**
	 * Native graphics draws real pixels, which the grey check needs: the editor's colour filter
	 * must actually change the bitmap that getPixel reads.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoEditorFromHomeAndInstaSquareFromTheGridChooser() throws Exception {
		// addPhoto returns the photo's content uri, which the editor intent must carry as its
		// data.
		Uri photo = FakeMediaProvider.addPhoto(ActivityHarness.photo(Color.RED, 40, 30), "7", "Camera");
		MainActivity activity = ActivityHarness.start();
		// Back from a single-pick album goes home
		PickerTest.click(activity, R.id.beauty_button);
		PickerTest.click(activity, R.id.top_back_button);
		assertEquals(MainPagerFragment.class, CollageState.currentFragment.getClass());

		// A second visit goes through to the editor, and back from its result screen returns home
		// as well.
		PickerTest.click(activity, R.id.beauty_button);
		editFirstPhotoOfAlbum(activity, photo);
		PickerTest.click(activity, R.id.top_back_button);
		assertEquals(MainPagerFragment.class, CollageState.currentFragment.getClass());

		// from a collage: Grid, then InstaSquare opens the albums with no OK button
		activity.openPhotoPickerForNewGrid(10);
		activity.closeGalleryPreview();
		activity.onButtonGridLite(null);
		PickerTest.click(activity, R.id.grid_insta_square_button);
		assertEquals(AlbumFragment.class, CollageState.currentFragment.getClass());
		assertTrue(activity.findViewById(R.id.album_list_view).isShown());
		// With no OK button the album is in single-pick mode, so editFirstPhotoOfAlbum's tap
		// starts the editor straight away, just as it did from home.
		assertFalse(activity.findViewById(R.id.album_ok_button).isShown());
		editFirstPhotoOfAlbum(activity, photo);
	}

	@Test
	public void moreAppsInstallOrOpen() throws Exception {
		String camera = "com.zentertain.filtercamera";
		// Marking the camera app as installed makes its row show Open, while the other two rows
		// show Install.
		ActivityHarness.install(camera);
		MainActivity activity = ActivityHarness.start();
		PickerTest.click(activity, R.id.more_button);

		ListView list = (ListView)activity.findViewById(R.id.main_more_app_list_view);
		// Three child rows means every entry is laid out at once. Since nothing has scrolled,
		// child i is adapter position i, which the loop relies on.
		assertEquals(3, list.getChildCount());
		Set<String> packages = new HashSet<String>();
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			String packageName = ((MoreAppInfo)list.getItemAtPosition(i)).packageName;
			packages.add(packageName);
			assertNotNull(((ImageView)row.findViewById(R.id.item_image_view)).getDrawable());
			// The visible button depends on whether the package is installed; the row's other
			// button is not checked.
			View button = row.findViewById(packageName.equals(camera) ? R.id.item_open_button : R.id.item_install_button);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			// This only checks that the package name appears in the intent's uri form, which holds
			// for a launch intent and a store link alike.
			assertTrue(shadowOf(activity).getNextStartedActivity().toUri(0).contains(packageName));
		}
		// Collecting the names into a set makes a repeated package fail here, because the set
		// would then hold fewer than three names.
		assertEquals(Set.of("com.zenjoy.instasquare", camera, "com.example.photoeditor"), packages);
	}
}
