/*
 * These tests drive sticker and text items on a collage through the real views and touch dispatch.
 * openCollage starts MainActivity, goes from Grid straight to the collage with nothing picked, and
 * records the container's centre in cx and cy. Every other helper depends on the activity and
 * centre it sets, so each test must call it first. Touches are built as multi-pointer
 * MotionEvents, and every helper idles the main looper afterwards so that posted work has run
 * before the asserts. New items are found as the container's last child, and screens are read
 * through CollageState's static fields.
 */
package com.melrafen.photocollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;

import com.melrafen.photocollage.classes.CollageItemView;

import net.zenjoy.photocollage4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 and 9: stickers with their opacity slider and touch gestures, text items. */
@RunWith(RobolectricTestRunner.class)
public class StickerTextTest {

	/**
	 * These fields are set by openCollage. cx and cy are the container's centre in its own
	 * coordinates.
	 */
	private MainActivity activity;
	private float cx, cy;

	/** From home, Grid and the count with no photo picked: the empty collage. */
	private ViewGroup openCollage() {
		activity = ActivityHarness.start();
		click(activity.findViewById(R.id.grid_button));
		click(activity.findViewById(R.id.preview_image_count_view));
		ViewGroup container = CollageState.collageContainer;
		// New items are expected to cover this point, because the drag and the taps start from it.
		cx = container.getWidth() / 2f;
		cy = container.getHeight() / 2f;
		return container;
	}

	private void click(View view) {
		// performClick runs the listeners at once, and idle then runs anything they posted to the
		// main looper.
		view.performClick();
		ActivityHarness.idle();
	}

	private View child(int id, int index) {
		return ((ViewGroup)activity.findViewById(id)).getChildAt(index);
	}

	/** A touch event with a pointer at each x, y pair, sent to the view. */
	private void touch(View view, int action, float... xy) {
		// Values come in x, y pairs, so 4 values give 2 pointers; an odd last value is dropped by
		// the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the index, so the same index in a later event is the same finger.
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both 0, so code that measures elapsed time sees none, and a
		// down and up pair is an instant tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		ActivityHarness.idle();
	}

	private void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void stickerOpacityAndDrag() {
		ViewGroup container = openCollage();
		activity.onButtonSticker(null);
		SeekBar slider = (SeekBar)activity.findViewById(R.id.sticker_opacity_seek_bar);
		click(activity.findViewById(R.id.sticker_opacity_button));
		assertEquals(View.VISIBLE, slider.getVisibility());

		// Adding a sticker puts it on top as the container's last child and makes it the active
		// one.
		click(child(R.id.sticker_scroll_container_view, 0));
		CollageItemView first = (CollageItemView)container.getChildAt(container.getChildCount() - 1);
		assertTrue(first.isActive());
		assertEquals(1f, first.getAlpha(), 0.001f);
		// 0 is at the bottom of the slider
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, slider.getHeight() * 0.6f);
		assertEquals(40, slider.getProgress());
		assertEquals(0.4f, first.getAlpha(), 0.001f);

		// Dragged through the panel's window up and left, out from under the next sticker
		View window = activity.getWindow().getDecorView();
		int[] at = new int[2];
		container.getLocationInWindow(at);
		touch(window, MotionEvent.ACTION_DOWN, at[0] + cx, at[1] + cy);
		touch(window, MotionEvent.ACTION_MOVE, at[0] + cx - 100, at[1] + cy - 100);
		touch(window, MotionEvent.ACTION_UP, at[0] + cx - 100, at[1] + cy - 100);
		click(child(R.id.sticker_scroll_container_view, 1));
		CollageItemView second = (CollageItemView)container.getChildAt(container.getChildCount() - 1);
		// A new sticker takes the slider's current 40 rather than starting opaque, and adding it
		// makes the first sticker inactive.
		assertEquals(0.4f, second.getAlpha(), 0.001f);
		assertFalse(first.isActive());
		// At 0.3 of the height the slider gives 1 − 0.3 = 0.7, which is applied only to the active
		// second sticker.
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, slider.getHeight() * 0.3f);
		assertEquals(0.7f, second.getAlpha(), 0.001f);

		// The first sticker's centre is now at (cx − 100, cy − 100). A point 30 further along the
		// diagonal still hits it and is far from the second sticker at the centre.
		tap(container, cx - 130, cy - 130);
		assertTrue(first.isActive());
		assertFalse(second.isActive());
		// Making the first sticker active moves the slider back to its 40 without touching the
		// second sticker's 0.7.
		assertEquals(40, slider.getProgress());
		assertEquals(0.7f, second.getAlpha(), 0.001f);
	}

	/** Two fingers spread to twice their distance and turned 45 degrees. */
	@Test
	public void twoFingersScaleAndTurn() {
		ViewGroup container = openCollage();
		activity.onButtonSticker(null);
		click(child(R.id.sticker_scroll_container_view, 0));
		CollageItemView item = (CollageItemView)container.getChildAt(container.getChildCount() - 1);
		touch(container, MotionEvent.ACTION_DOWN, cx, cy);
		// Pointer index 1 is shifted into the action, so the view sees a second finger go down 40
		// to the right of the first.
		touch(container, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx, cy, cx + 40, cy);
		// The second finger moves to (57, 57) from the first. The distance is √(57² + 57²) ≈ 80.6,
		// about twice 40, at 45 degrees, so the item is scaled by 2 and turned 45 degrees.
		touch(container, MotionEvent.ACTION_MOVE, cx, cy, cx + 57, cy + 57);
		touch(container, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx, cy, cx + 57, cy + 57);
		touch(container, MotionEvent.ACTION_UP, cx, cy);
		// Now a diamond: reaches further along the axes, less far along the diagonals
		CollageState.deactivateAllItems();
		tap(container, cx, cy + 140);
		assertTrue(item.isActive());
		CollageState.deactivateAllItems();
		// (110, 110) lies about 156 from the centre along the diagonal. An unturned square
		// reaching 140 on the axis would reach 140√2 ≈ 198 along the diagonal and contain this
		// point, so a miss here shows the turn.
		tap(container, cx + 110, cy + 110);
		assertFalse(item.isActive());
	}

	@Test
	public void textAddReopenAndChange() {
		ViewGroup container = openCollage();
		// The new text item is appended, so it lands at index items.
		int items = container.getChildCount();
		InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		activity.onButtonText(null);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		((EditText)activity.findViewById(R.id.text_edit_text)).setText("Hello");
		// Child 3 is the fourth font, and the item keeps 3 as its font index.
		click(child(R.id.text_font_scroll_container_view, 3));
		// OK closes the text screen, hides the soft keyboard and adds one item.
		click(activity.findViewById(R.id.text_top_button_ok));
		assertNull(CollageState.currentFragment);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertEquals(items + 1, container.getChildCount());
		CollageItemView item = (CollageItemView)container.getChildAt(items);
		assertEquals("Hello", item.getText());
		assertEquals(3, item.getFontIndex());

		// The first tap makes it active, the second opens it
		tap(container, cx, cy);
		assertNull(CollageState.currentFragment);
		// A tap on the already active text item reopens the text screen with its words in the
		// field.
		tap(container, cx, cy);
		EditText field = (EditText)activity.findViewById(R.id.text_edit_text);
		assertEquals("Hello", field.getText().toString());
		field.setText("Bye");
		// OK on a reopened item changes it in place: no item is added and the font stays at 3.
		click(activity.findViewById(R.id.text_top_button_ok));
		assertEquals(items + 1, container.getChildCount());
		assertEquals("Bye", item.getText());
		assertEquals(3, item.getFontIndex());
	}

	/** With a hardware keyboard out no soft one shows; an empty OK adds nothing. */
	@Test
	public void emptyTextAndHardwareKeyboard() {
		ViewGroup container = openCollage();
		int items = container.getChildCount();
		InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The static flag is set only around the call and reset in finally, so a failure cannot
		// leave it true for later tests.
		CollageState.hardKeyboardShown = true;
		try {
			activity.onButtonText(null);
		} finally {
			CollageState.hardKeyboardShown = false;
		}
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		// OK with the field left empty closes the screen and adds no item.
		click(activity.findViewById(R.id.text_top_button_ok));
		assertNull(CollageState.currentFragment);
		assertEquals(items, container.getChildCount());
	}
}
