// Tests of picking photos from the media store's albums into a new collage and into one cell.
package com.melrafen.photocollage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import net.zenjoy.photocollage4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * Photos are added to FakeMediaProvider before start(), so the albums list them on first load.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		ActivityHarness.idle();
	}

	/** Taps a row of an album list or a photo of a gallery and lets the photo's flight end. */
	static void tapItem(MainActivity activity, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>)activity.findViewById(listId);
		// The position also serves as the row id.
		list.performItemClick(list.getChildAt(position), position, position);
		// Two seconds let the animation of the picked photo finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static String text(MainActivity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	@Test
	public void newCollageFromPickedPhotos() throws Exception {
		Uri[] photos = new Uri[3];
		for (int i = 0; i < 3; i++) {
			// RED + i gives three colours that differ by i in the blue channel.
			photos[i] = FakeMediaProvider.addPhoto(ActivityHarness.photo(Color.RED + i, 40, 30), "7", "Camera");
		}
		// A newer photo in a second bucket puts that album at row 0 and Camera at row 1.
		FakeMediaProvider.addPhoto(ActivityHarness.photo(Color.BLUE, 40, 30), "8", "Screenshots");
		MainActivity activity = ActivityHarness.start();
		click(activity, R.id.grid_button);
		// albums by their newest photo
		AdapterView<?> albums = (AdapterView<?>)activity.findViewById(R.id.album_list_view);
		assertEquals(2, albums.getCount());
		View camera = albums.getChildAt(1);
		assertEquals("Camera", ((TextView)camera.findViewById(R.id.item_album_name)).getText().toString());
		assertEquals("3", ((TextView)camera.findViewById(R.id.item_album_count)).getText().toString());

		// Back from the gallery returns to the albums
		tapItem(activity, R.id.album_list_view, 1);
		click(activity, R.id.top_back_button);
		assertEquals(AlbumFragment.class, CollageState.currentFragment.getClass());
		tapItem(activity, R.id.album_list_view, 1);
		assertEquals(GalleryFragment.class, CollageState.currentFragment.getClass());
		for (int i = 0; i < 3; i++) {
			tapItem(activity, R.id.gallery_grid_view, i);
		}
		// Three picked out of a limit of 10.
		assertEquals("3/10", text(activity, R.id.preview_image_text_view));
		// The count view finishes picking and builds the grid for three photos.
		click(activity, R.id.preview_image_count_view);
		assertEquals(3, CollageState.selectedGridId);
		// newest first
		assertArrayEquals(new Uri[] { photos[2], photos[1], photos[0], null }, Arrays.copyOf(CollageState.imageUris, 4));
	}

	@Test
	public void tapOnEmptyCellPicksIntoThatCellOnly() throws Exception {
		Uri photo = FakeMediaProvider.addPhoto(ActivityHarness.photo(Color.GREEN, 40, 30), "7", "Camera");
		MainActivity activity = ActivityHarness.start();
		click(activity, R.id.grid_button);
		// finished with no photo: an empty collage, then the four-cell grid 11
		click(activity, R.id.preview_image_count_view);
		// A detached button with tag 11 acts as the clicked grid item, whose tag gives the grid
		// id.
		ImageButton gridButton = new ImageButton(activity);
		gridButton.setTag(11);
		activity.onButtonGridItem(gridButton);

		View cell = CollageState.collageView.getImageView(2);
		// Down and up at local (5, 5) are 50 ms apart, short of a long press, so it counts as a
		// tap on an empty cell.
		cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		cell.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		ActivityHarness.idle();
		tapItem(activity, R.id.album_list_view, 0);
		tapItem(activity, R.id.gallery_grid_view, 0);
		// The limit shown is 4, the grid's cell count, even though only one cell was tapped.
		assertEquals("1/4", text(activity, R.id.preview_image_text_view));
		// OK closes back to the collage: grid 11 stays, slot 2 holds the photo, and the other of
		// the 10 slots stay null.
		click(activity, R.id.gallery_ok_button);
		assertNull(CollageState.currentFragment);
		assertEquals(11, CollageState.selectedGridId);
		Uri[] expected = new Uri[10];
		expected[2] = photo;
		assertArrayEquals(expected, CollageState.imageUris);
	}
}
