/*
 * Draws and handles one movable collage item, either a sticker bitmap from assets or a line of
 * text. The item's place is kept as offsetX, offsetY, rotation and scale. onDraw applies them as a
 * canvas transform and contains undoes the same transform to test touches, so the two must change
 * together. Touches update these values and make this the one active item through CollageState; a
 * tap on an active text item opens TextFragment through MainActivity.
 */
package com.melrafen.photocollage.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.melrafen.photocollage.CollageState;
import com.melrafen.photocollage.MainActivity;
import com.melrafen.photocollage.StickerFragment;

import java.io.IOException;
import java.io.InputStream;

/**
 * A sticker or text item on the collage. It covers the whole container and draws its picture at
 * the container's centre moved by offsetX/offsetY, turned by rotation and scaled by scale.
 */
public class CollageItemView extends View {

	Bitmap bitmap;
	String text;
	/**
	 * Index into CollageState.fontFiles, kept so TextFragment can show the item's current font.
	 */
	int fontIndex;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	boolean active = true;
	float offsetX, offsetY, rotation, scale = 1;
	/** Room around the picture, in picture pixels, that the border encloses and a touch takes. */
	float margin;

	// Touch state: the pointers of the last event, and whether the touch is a tap
	int lastCount;
	float lastX, lastY, lastDistance, lastAngle, downX, downY;
	boolean wasActive, moved;

	/** A sticker: images/stickers/s<group>/s<group>_<index>.png */
	public CollageItemView(Context context, int group, int index) {
		super(context);
		init();
		try (InputStream stream = context.getAssets().open("images/stickers/s" + group + "/s" + group + "_" + index + ".png")) {
			bitmap = BitmapFactory.decodeStream(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A text item in the font of CollageState.fontFiles[fontIndex]. */
	public CollageItemView(Context context, String text, int fontIndex) {
		super(context);
		init();
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(CollageState.baseSize / 8f);
		setText(text, fontIndex);
	}

	void init() {
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// 8 dp in pixels: with density 2 the margin is 16.
		margin = 8 * getResources().getDisplayMetrics().density;
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xff33b5e5);
	}

	/** Entry 0 of CollageState.fontFiles is the default typeface; the others are read from fonts/. */
	public static Typeface getTypeface(Context context, int fontIndex) {
		if (fontIndex == 0)
			return Typeface.DEFAULT;
		return Typeface.createFromAsset(context.getAssets(), "fonts/" + CollageState.fontFiles[fontIndex]);
	}

	public void setText(String text, int fontIndex) {
		this.text = text;
		this.fontIndex = fontIndex;
		paint.setTypeface(getTypeface(getContext(), fontIndex));
		invalidate();
	}

	/** Null for a sticker. */
	public String getText() {
		return text;
	}

	public int getFontIndex() {
		return fontIndex;
	}

	public void setActive(boolean active) {
		this.active = active;
		invalidate();
	}

	public boolean isActive() {
		return active;
	}

	float halfWidth() {
		// Half the picture's width plus the margin, in unscaled picture pixels: a 100-pixel-wide
		// sticker with a 16-pixel margin gives 66.
		return (text == null ? bitmap.getWidth() : paint.measureText(text)) / 2 + margin;
	}

	float halfHeight() {
		return (text == null ? bitmap.getHeight() : paint.descent() - paint.ascent()) / 2 + margin;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(getWidth() / 2f + offsetX, getHeight() / 2f + offsetY);
		canvas.rotate(rotation);
		canvas.scale(scale, scale);
		// Both kinds are centred on the origin; for text, the baseline y of -(ascent+descent)/2
		// does this. For example, ascent -30 and descent 8 give 11, so the glyphs span -19 to 19.
		if (text == null)
			canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
		else
			canvas.drawText(text, 0, -(paint.ascent() + paint.descent()) / 2, paint);
		if (active) {
			// Divided by scale so the border stays margin/4 wide on screen: margin 16 and scale 2
			// give a width of 2, drawn 4 pixels wide.
			borderPaint.setStrokeWidth(margin / 4 / scale);
			canvas.drawRect(-halfWidth(), -halfHeight(), halfWidth(), halfHeight(), borderPaint);
		}
		canvas.restore();
	}

	/** Whether the point of the container lies on the picture or its margin. */
	boolean contains(float x, float y) {
		// Maps the point into picture space by undoing the translation, turning by -rotation and
		// dividing by scale. Example: with rotation 90, a point 10 pixels to the right of the
		// item's centre gives itemX 0 and itemY -10.
		double angle = Math.toRadians(-rotation);
		float dx = x - getWidth() / 2f - offsetX, dy = y - getHeight() / 2f - offsetY;
		double itemX = (dx * Math.cos(angle) - dy * Math.sin(angle)) / scale;
		double itemY = (dx * Math.sin(angle) + dy * Math.cos(angle)) / scale;
		return Math.abs(itemX) <= halfWidth() && Math.abs(itemY) <= halfHeight();
	}

	/**
	 * One finger moves the item, two scale and turn it. A touch outside the picture is left to the
	 * views below. When the number of fingers changes, the next event only records their places.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = event.getPointerCount();
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!contains(x, y))
				return false;
			// Remembered before activation, so ACTION_UP can tell a tap on an already active item
			// from the tap that selected it.
			wasActive = active;
			CollageState.deactivateAllItems();
			setActive(true);
			if (CollageState.currentFragment instanceof StickerFragment)
				((StickerFragment)CollageState.currentFragment).setOpacity(getAlpha());
			downX = x;
			downY = y;
			moved = false;
			// Zero differs from every pointer count, so this event only records positions; there
			// is no break, so it falls through to the shared code below.
			lastCount = 0;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
			float distance = 0, angle = 0;
			if (count > 1) {
				distance = (float)Math.hypot(event.getX(1) - x, event.getY(1) - y);
				angle = (float)Math.toDegrees(Math.atan2(event.getY(1) - y, event.getX(1) - x));
			}
			// Changes apply only when the finger count matches the previous event, so adding or
			// lifting a finger never makes the item jump.
			if (count == lastCount) {
				if (count == 1) {
					offsetX += x - lastX;
					offsetY += y - lastY;
				} else {
					// Example: fingers going from 100 to 150 pixels apart multiply scale by 1.5;
					// rotation follows the change in angle of the line between the two fingers.
					scale *= distance / lastDistance;
					rotation += angle - lastAngle;
				}
				invalidate();
			}
			// Sticky for the whole gesture: any second finger, or a move beyond the touch slop
			// from downX, downY, stops it from being a tap.
			moved |= count > 1 || Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
			lastCount = count;
			lastX = x;
			lastY = y;
			lastDistance = distance;
			lastAngle = angle;
			break;
		case MotionEvent.ACTION_UP:
			// A tap on a text item that was already active opens it for editing
			if (wasActive && text != null && !moved) {
				CollageState.currentItem = this;
				MainActivity.instance.openTextFragment();
			}
			break;
		}
		// True keeps the rest of the gesture coming here once ACTION_DOWN was accepted.
		return true;
	}
}
