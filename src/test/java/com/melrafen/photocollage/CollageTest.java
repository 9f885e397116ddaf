// Tests of the collage view through the activity: grids, style choices, cell taps, drag, clear and render.
package com.melrafen.photocollage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.melrafen.photocollage.classes.CollageView;

import net.zenjoy.photocollage4.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * setUp starts a fresh activity for each test with the shared state reset, so no test sees
 * another's cells or choices.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {

	MainActivity activity;

	@Before
	public void setUp() {
		activity = ActivityHarness.start();
	}

	/** Picks photos of these colours for a new collage, as the album does. */
	void fill(int... colors) throws IOException {
		// Opens the multi-select album with a limit of 10, feeds each photo as if picked, then
		// closes the preview to build the collage from them; idle() runs the layout and loading
		// that were posted.
		activity.openPhotoPickerForNewGrid(10);
		for (int color : colors) {
			activity.onPreviewLoaded(ActivityHarness.photo(color, 60, 60));
		}
		activity.closeGalleryPreview();
		ActivityHarness.idle();
	}

	/**
	 * Read from CollageState on each call because a newly built activity puts a new collage view
	 * there.
	 */
	static CollageView view() {
		return CollageState.collageView;
	}

	/**
	 * Assumes each cell holds a BitmapDrawable, which holds for both a photo and the empty-cell
	 * bitmap.
	 */
	static Bitmap shown(int i) {
		return ((BitmapDrawable)view().getImageView(i).getDrawable()).getBitmap();
	}

	/**
	 * Down time and event time are equal; the point comes from centre() in screen coordinates, and
	 * the drag test relies only on differences between points.
	 */
	static void touch(View view, int action, int[] at) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0], at[1], 0));
	}

	static int[] centre(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// For a view at screen position (10, 20) sized 100 by 60, this gives (60, 50).
		return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
	}

	static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, centre(view));
		touch(view, MotionEvent.ACTION_UP, centre(view));
	}

	void click(int containerId, int index) {
		((ViewGroup)activity.findViewById(containerId)).getChildAt(index).performClick();
	}

	@Test
	public void newCollageOfThreePhotosGetsGridThreeWithGaps() throws IOException {
		fill(Color.RED, Color.GREEN, Color.BLUE);
		// A new collage of n photos gets grid gridIndexes[n - 1], and for three photos that id is
		// 3.
		assertEquals(3, CollageState.selectedGridId);
		assertEquals(3, view().getImageListSize());
		for (int i = 0; i < 3; i++) {
			assertNotNull(CollageState.imageBitmaps[i]);
			assertSame(CollageState.imageBitmaps[i], shown(i));
			// A child with a lower index is drawn first, so every cell lies beneath
			// collageContainer.
			assertTrue(view().indexOfChild(view().getImageView(i)) < view().indexOfChild(CollageState.collageContainer));
		}
		// three columns with a gap of 0.02 of the side around and between them
		float gap = 0.02f * CollageState.canvasWidth;
		View first = view().getImageView(0), second = view().getImageView(1);
		assertEquals(gap, first.getLeft(), 1);
		assertEquals(gap, first.getTop(), 1);
		assertEquals(gap, second.getLeft() - first.getRight(), 1);
		assertEquals(CollageState.canvasWidth - gap, view().getImageView(2).getRight(), 1);
		// A single row, so each cell spans the full height less one gap at the top and one at the
		// bottom.
		assertEquals(CollageState.canvasHeight - gap, first.getBottom(), 1);
	}

	@Test
	public void clearEmptiesEveryCell() throws IOException {
		fill(Color.RED, Color.GREEN, Color.BLUE);
		activity.onButtonGridClear(null);
		for (int i = 0; i < CollageState.imageBitmaps.length; i++) {
			assertNull(CollageState.imageBitmaps[i]);
			assertNull(CollageState.imageUris[i]);
		}
		for (int i = 0; i < 3; i++) {
			// All empty cells share the single emptyCellBitmap.
			assertSame(CollageState.emptyCellBitmap, shown(i));
		}
	}

	@Test
	public void gridButtonsAndRandomChangeTheGrid() throws IOException {
		fill(Color.RED, Color.GREEN, Color.BLUE);
		activity.onButtonGridLite(null);
		GridView grid = (GridView)activity.findViewById(R.id.grid);
		// the grid that a new collage of n photos gets has n cells
		for (int n = 1; n <= 10; n++) {
			// The adapter builds the item view for that grid position, and clicking its button
			// selects the grid.
			grid.getAdapter().getView(MainActivity.gridIndexes[n - 1], null, grid)
					.findViewById(R.id.grid_item_image_button).performClick();
			assertEquals(MainActivity.gridIndexes[n - 1], CollageState.selectedGridId);
			assertEquals(n, view().getImageListSize());
		}
		// Photos stay in imageBitmaps when the grid changes: with 10 cells and 3 photos, cells 0
		// to 2 keep them and cell 3 onward shows the empty bitmap.
		assertSame(CollageState.imageBitmaps[2], shown(2));
		assertSame(CollageState.emptyCellBitmap, shown(3));
		activity.closeFragment();
		Set<Integer> grids = new HashSet<Integer>();
		for (int i = 0; i < 20; i++) {
			activity.onButtonRandom(null);
			grids.add(CollageState.selectedGridId);
			// Random grids stay below id 63 and always have cells, and cell 0 keeps its photo.
			assertTrue(CollageState.selectedGridId < 63 && view().getImageListSize() > 0);
			assertSame(CollageState.imageBitmaps[0], shown(0));
		}
		// More than one id over 20 draws shows that the choice is not fixed.
		assertTrue(grids.size() > 1);
	}

	@Test
	public void colourPatternAndFrameAreShownAndRestoredInANewActivity() throws IOException {
		fill(Color.RED);
		activity.onButtonBg(null);
		click(R.id.style_bg_color_container_view, 7);
		assertEquals(7, CollageState.selectedBackgroundColorId);
		// The colour id indexes backgroundColors and is shown as a flat ColorDrawable.
		assertEquals(CollageState.backgroundColors[7], ((ColorDrawable)view().getBackground()).getColor());
		click(R.id.style_bg_scroll_container_view, 3);
		assertEquals(3, CollageState.selectedBackgroundImageId);
		// Choosing a pattern sets the colour id to -1, so only one background choice is recorded
		// at a time.
		assertEquals(-1, CollageState.selectedBackgroundColorId);
		assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable)view().getBackground()).getTileModeX());
		activity.onButtonFrame(null);
		ViewGroup frames = (ViewGroup)activity.findViewById(R.id.style_frame_scroll_container_view);
		// Child 1 of the collage view is the frame overlay, held so that later checks reach the
		// same ImageView.
		ImageView frame = (ImageView)view().getChildAt(1);
		// Frame buttons carry the frame id as their tag; tag -1 leaves the overlay a
		// BitmapDrawable with no bitmap.
		frames.findViewWithTag(7).performClick();
		assertEquals(7, CollageState.selectedFrameId);
		assertNotNull(((BitmapDrawable)frame.getDrawable()).getBitmap());
		frames.findViewWithTag(-1).performClick();
		assertNull(((BitmapDrawable)frame.getDrawable()).getBitmap());
		// Frame 7 is picked again so that the new activity has a frame to restore.
		frames.findViewWithTag(7).performClick();
		// a new activity builds a new collage view from the recorded choices
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNotSame(frame.getParent(), view());
		assertEquals(3, CollageState.selectedBackgroundImageId);
		assertEquals(7, CollageState.selectedFrameId);
		assertTrue(view().getBackground() instanceof BitmapDrawable);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void slidersAndRatioReshapeTheCells() throws IOException {
		fill(Color.RED, Color.BLUE);
		activity.onButtonShape(null);
		((SeekBar)activity.findViewById(R.id.style_seek_bar_border)).setProgress(50);
		((SeekBar)activity.findViewById(R.id.style_seek_bar_corner)).setProgress(50);
		// From these values the border maps progress 50 to 0.05, which is progress / 1000, and the
		// corner maps 50 to 25, which is progress / 2.
		assertEquals(0.05f, CollageState.lineThickness, 1e-6);
		assertEquals(25f, CollageState.cornerRadius, 1e-6);
		ActivityHarness.idle();
		ImageView cell = view().getImageView(0);
		assertEquals(0.05f * CollageState.canvasWidth, cell.getLeft(), 1);
		Bitmap drawn = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(drawn));
		// The rounded corner leaves pixel (0, 0) fully transparent, while the centre keeps the red
		// photo.
		assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
		assertTrue(Color.red(drawn.getPixel(cell.getWidth() / 2, cell.getHeight() / 2)) > 200);
		((SeekBar)activity.findViewById(R.id.style_seek_bar_shadow)).setProgress(40);
		// The shadow maps progress 40 to 2, which is progress / 20.
		assertEquals(2f, CollageState.shadowSize, 1e-6);
		drawn.eraseColor(0);
		cell.draw(new Canvas(drawn));
		// One pixel in from the left edge at mid height, the shadow shows as opaque and dark
		// rather than red.
		int edge = drawn.getPixel(1, cell.getHeight() / 2);
		assertTrue(Color.alpha(edge) > 0 && Color.red(edge) < 100);
		// 3:2 makes the collage two thirds as high
		activity.onButtonRatio(null);
		// started again, the panel lists each choice once
		ActivityHarness.controller.pause().stop().restart().resume();
		int[][] lists = { { R.id.style_ratio_scroll_container_view, CollageState.ratioIds.length },
				{ R.id.style_bg_color_container_view, CollageState.backgroundColors.length },
				{ R.id.style_bg_scroll_container_view, CollageState.patternPreviewIds.length },
				{ R.id.style_frame_scroll_container_view, 41 } };
		for (int[] list : lists) {
			assertEquals(list[1], ((ViewGroup)activity.findViewById(list[0])).getChildCount());
		}
		click(R.id.style_ratio_scroll_container_view, 1);
		// Ratio 1 gives a height of two thirds with integer division: a baseSize of 900 gives 600,
		// and 1000 gives 666.
		assertEquals(CollageState.baseSize * 2 / 3, CollageState.canvasHeight);
		assertEquals(CollageState.canvasHeight, view().getLayoutParams().height);
		ActivityHarness.idle();
		// After the ratio change, the bottom gap is 0.05 of the new height.
		assertEquals(CollageState.canvasHeight - 0.05f * CollageState.canvasHeight, cell.getBottom(), 1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tapsOpenThePopupOnAFilledCellAndThePickerOnAnEmptyOne() throws IOException {
		fill(Color.RED, Color.BLUE);
		assertTrue(Color.blue(shown(1).getPixel(10, 10)) > 200);
		tap(view().getImageView(1));
		assertEquals(View.VISIBLE, activity.popupMenu.getVisibility());
		// The popup's tag holds the index of the tapped cell, which the edit, cancel and delete
		// buttons act on.
		assertEquals(1, activity.popupMenu.getTag());
		// Edit sends the cell's photo to the editor, its slot carried in the request code, and
		// the editor's grey copy takes the cell
		activity.onPopupEdit(null);
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		// The request code is 8192 plus the cell index, 8193 for cell 1.
		assertEquals(8192 + 1, sent.requestCode);
		assertEquals(CollageState.imageUris[1], sent.intent.getData());
		Intent result = ActivityHarness.runEditor(activity, sent.intent);
		assertEquals(result.getParcelableExtra("extra-output-uri"), CollageState.imageUris[1]);
		int pixel = shown(1).getPixel(10, 10);
		// Grey means red, green and blue within 3 of each other, and grey from pure blue is dark,
		// below 60.
		assertEquals(Color.blue(pixel), Color.red(pixel), 3);
		assertEquals(Color.blue(pixel), Color.green(pixel), 3);
		assertTrue(Color.blue(pixel) < 60);
		// an edit of a second cell writes a file of its own: cell 1's stays grey blue
		tap(view().getImageView(0));
		activity.onPopupEdit(null);
		ActivityHarness.runEditor(activity, shadowOf(activity).getNextStartedActivityForResult().intent);
		// Cell 0's file is still reddish and cell 1's stays dark, so each edit wrote to a separate
		// file.
		assertTrue(Color.red(BitmapFactory.decodeStream(activity.getContentResolver()
				.openInputStream(CollageState.imageUris[0])).getPixel(10, 10)) > 40);
		assertTrue(Color.red(BitmapFactory.decodeStream(activity.getContentResolver()
				.openInputStream(CollageState.imageUris[1])).getPixel(10, 10)) < 36);
		tap(view().getImageView(1));
		activity.onPopupCancel(null);
		// Cancel hides the popup and leaves the cell as it was.
		assertEquals(View.GONE, activity.popupMenu.getVisibility());
		tap(view().getImageView(1));
		activity.onPopupDelete(null);
		assertNull(CollageState.imageBitmaps[1]);
		assertSame(CollageState.emptyCellBitmap, shown(1));
		// A tap on a cell that is now empty opens the album instead of the popup.
		tap(view().getImageView(1));
		assertTrue(CollageState.currentFragment instanceof AlbumFragment);
	}

	@Test
	public void dragOfAFilledCellOntoAnotherSwapsThem() throws IOException {
		fill(Color.RED, Color.BLUE);
		Bitmap first = CollageState.imageBitmaps[0], second = CollageState.imageBitmaps[1];
		Uri firstUri = CollageState.imageUris[0];
		ImageView source = view().getImageView(0);
		int[] from = centre(source), to = centre(view().getImageView(1));
		touch(source, MotionEvent.ACTION_DOWN, from);
		// One second passes the long-press delay: the drag begins, the source cell hides and
		// dragImage takes its place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, source.getVisibility());
		float x = activity.dragImage.getX();
		touch(source, MotionEvent.ACTION_MOVE, to);
		// dragImage moves by exactly the finger's movement, to within half a pixel.
		assertEquals(x + to[0] - from[0], activity.dragImage.getX(), 0.5);
		touch(source, MotionEvent.ACTION_UP, to);
		// The drop swaps both the bitmaps and the uris of the two cells, then shows the source
		// cell again and hides dragImage.
		assertSame(second, CollageState.imageBitmaps[0]);
		assertSame(first, CollageState.imageBitmaps[1]);
		assertSame(firstUri, CollageState.imageUris[1]);
		assertSame(second, shown(0));
		assertEquals(View.VISIBLE, source.getVisibility());
		assertEquals(View.INVISIBLE, activity.dragImage.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void renderShowsTheChosenColourInTheGaps() throws IOException {
		fill(Color.BLUE);
		activity.onButtonBg(null);
		click(R.id.style_bg_color_container_view, 7);
		// Renders at the requested 1024 by 1024, whatever the collage's size on screen.
		Bitmap bitmap = view().renderBitmap(1024, 1024);
		assertEquals(1024, bitmap.getWidth());
		// At 1024 px a gap of 0.02 is about 20 px, so x = 5 lies in the left gap and must equal
		// the chosen colour exactly.
		assertEquals(CollageState.backgroundColors[7], bitmap.getPixel(5, 512));
		assertTrue(Color.blue(bitmap.getPixel(512, 512)) > 200);
	}
}
