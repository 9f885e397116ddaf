/*
 * Overrides every SeekBar hook that sees sizes or drawing coordinates, so the base class keeps
 * working in its own horizontal terms. onTouchEvent bypasses the base touch handling and sets
 * progress directly from the vertical position.
 */
package com.melrafen.photocollage.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, 0 at the bottom: it measures and lays out as a horizontal bar with
 * width and height swapped, and draws turned a quarter to the left.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base measured a horizontal bar from the swapped specs; swapping its result back
		// gives the upright size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the -90 rotation, shifting by -height brings the bar's start to the bottom edge.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	/** The touch's height sets the progress; setProgress tells the listener. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Example: max 100, height 400 and y 100 give 100 - 25 = 75; the bottom gives 0 and
			// the top gives max.
			setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
			// The thumb is placed from the width, so it is placed again with the sizes swapped
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			break;
		}
		return true;
	}
}
