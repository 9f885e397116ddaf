// The collage: image cells placed by a CollageLayout grid over the background, a frame over them, and touch on the cells.
package com.melrafen.photocollage.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrafen.photocollage.CollageState;
import com.melrafen.photocollage.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the cell views, both in imageViews and at child indexes 0 to n-1, with frameView above
 * them. Photos live in CollageState.imageBitmaps at the index stored as each cell's tag, and sizes
 * come from CollageState. Subclasses supply only the grid id offset and the empty-cell image.
 */
public abstract class CollageView extends RelativeLayout implements View.OnTouchListener {

	/**
	 * Subtracted from grid ids before they index CollageLayout.getCells.
	 */
	private final int firstGridId;
	private final List<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * One entry per cell from CollageLayout: x, y, width and height as fractions of the canvas,
	 * turned into pixels by layoutCells.
	 */
	private float[][] cells;
	private final ImageView frameView;
	private final GestureDetector gestureDetector;
	/**
	 * The cell of the latest touch; the gesture callbacks read it, so onTouch sets it before
	 * feeding the detector.
	 */
	private ImageView touchedCell;
	/**
	 * Set by a long press on a filled cell and cleared on release; while it is set, onTouch
	 * forwards moves and the release to MainActivity.
	 */
	private boolean dragging = false;
	private float lastX;
	private float lastY;

	protected CollageView(Context context, int firstGridId) {
		super(context);
		this.firstGridId = firstGridId;
		frameView = new ImageView(context);
		frameView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				onCellTap(touchedCell, event);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				// The cell tag is the index into CollageState.imageBitmaps; an empty cell starts
				// no drag.
				if (CollageState.imageBitmaps[(Integer)touchedCell.getTag()] != null) {
					dragging = true;
					MainActivity.instance.startDrag(touchedCell, false);
				}
			}
		});
	}

	/**
	 * Shown in a cell that has no photo.
	 */
	protected abstract Bitmap getEmptyBitmap();

	public void setGridNumber(int gridId) {
		for (ImageView imageView : imageViews) {
			removeView(imageView);
		}
		imageViews.clear();
		cells = CollageLayout.getCells(gridId - firstGridId);
		for (int i = 0; i < cells.length; i++) {
			ImageView imageView = new CellView(getContext());
			imageView.setTag(i);
			imageView.setOnTouchListener(this);
			// Cells go below the frame and the sticker container.
			addView(imageView, i);
			imageViews.add(imageView);
		}
		// Sizes are set before refresh fills the cells from CollageState.imageBitmaps, which must
		// have at least as many entries as there are cells.
		layoutCells();
		refresh();
	}

	/**
	 * Lays the cells out at the canvas size with a gap of lineThickness times its shorter side
	 * around and between them.
	 */
	private void layoutCells() {
		float width = CollageState.canvasWidth;
		float height = CollageState.canvasHeight;
		// Example: a 1000 by 1000 canvas with lineThickness 0.02 gives a gap of 20. Cell
		// {0,0,0.5,1} then spans x 20 to 490 and {0.5,0,0.5,1} spans 510 to 980, leaving 20
		// between them and at each edge.
		float gap = CollageState.lineThickness * Math.min(width, height);
		for (int i = 0; i < imageViews.size(); i++) {
			float[] cell = cells[i];
			int left = Math.round(gap + cell[0] * (width - gap));
			int top = Math.round(gap + cell[1] * (height - gap));
			// Right and bottom take no gap, so the next cell's leading gap makes the space between
			// two cells.
			int right = Math.round((cell[0] + cell[2]) * (width - gap));
			int bottom = Math.round((cell[1] + cell[3]) * (height - gap));
			LayoutParams params = new LayoutParams(right - left, bottom - top);
			params.leftMargin = left;
			params.topMargin = top;
			imageViews.get(i).setLayoutParams(params);
		}
	}

	public int getImageListSize() {
		return imageViews.size();
	}

	public ImageView getImageView(int index) {
		return imageViews.get(index);
	}

	public void setImageAt(Bitmap bitmap, int index) {
		// Each write is bounds-checked on its own, so an index past the current cells still stores
		// the photo for a later grid.
		if (index < CollageState.imageBitmaps.length) {
			CollageState.imageBitmaps[index] = bitmap;
		}
		if (index < imageViews.size()) {
			imageViews.get(index).setImageBitmap(bitmap);
		}
	}

	public void refresh() {
		for (int i = 0; i < imageViews.size(); i++) {
			imageViews.get(i).setImageBitmap(CollageState.imageBitmaps[i]);
		}
	}

	public void setLineThickness(float lineThickness) {
		CollageState.lineThickness = lineThickness;
		layoutCells();
	}

	public void setCornerRadius(float cornerRadius) {
		CollageState.cornerRadius = cornerRadius;
		invalidateCells();
	}

	public void setShadowSize(float shadowSize) {
		CollageState.shadowSize = shadowSize;
		invalidateCells();
	}

	private void invalidateCells() {
		for (ImageView imageView : imageViews) {
			imageView.invalidate();
		}
	}

	/**
	 * A colour clears the pattern choice.
	 */
	public void setCustomBackgroundColorId(int id) {
		CollageState.selectedBackgroundColorId = id;
		CollageState.selectedBackgroundImageId = -1;
		setBackgroundColor(CollageState.backgroundColors[id]);
	}

	/**
	 * A pattern clears the colour choice.
	 */
	public void setCustomBackgroundImageId(int id) {
		CollageState.selectedBackgroundImageId = id;
		CollageState.selectedBackgroundColorId = -1;
		setBackgroundResource(CollageState.patternIds[id]);
	}

	/**
	 * -1, the default frame, shows none.
	 */
	public void setCustomBorderId(int id) {
		CollageState.selectedFrameId = id;
		// Stays null, which clears the frame, for a negative id or an asset that cannot be read.
		Bitmap frame = null;
		if (id >= 0) {
			try (InputStream stream = getContext().getAssets().open("images/frames/s_frame_" + id + ".png")) {
				frame = BitmapFactory.decodeStream(stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		frameView.setImageBitmap(frame);
	}

	public void setCollageSize(int width, int height) {
		CollageState.canvasWidth = width;
		CollageState.canvasHeight = height;
		// Uses the existing layout params, so the view must already have them, for example from
		// being added to a parent.
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		params.height = height;
		setLayoutParams(params);
		layoutCells();
	}

	/**
	 * Draws the collage as shown, scaled to fit width x height with its ratio kept.
	 */
	public Bitmap renderBitmap(int width, int height) {
		// Example: a 500 by 400 view asked for 1000 by 1000 gets scale min(2, 2.5) = 2 and a 1000
		// by 800 bitmap. The view must already be laid out, since its size is the divisor.
		float scale = Math.min((float)width / getWidth(), (float)height / getHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.round(getWidth() * scale),
				Math.round(getHeight() * scale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(scale, scale);
		draw(canvas);
		return bitmap;
	}

	private void onCellTap(ImageView cell, MotionEvent event) {
		// The hosting context must implement OnGridItemListener; otherwise taps do nothing.
		if (!(getContext() instanceof CollageLayout.OnGridItemListener)) {
			return;
		}
		CollageLayout.OnGridItemListener listener = (CollageLayout.OnGridItemListener)getContext();
		int index = (Integer)cell.getTag();
		if (CollageState.imageBitmaps[index] == null) {
			listener.onGridItemClick(index);
		} else {
			// The tap point in collage coordinates: the cell's left and top plus the event's
			// position within the cell.
			listener.onGridItemMenu(index, new Point(cell.getLeft() + (int)event.getX(),
					cell.getTop() + (int)event.getY()));
		}
	}

	/**
	 * Taps and the long press go through the gesture detector; after a long press on a filled
	 * cell the moves and the release drive the drag of MainActivity.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		touchedCell = (ImageView)view;
		// Fed first, so a long press can set dragging before this event is checked.
		gestureDetector.onTouchEvent(event);
		if (dragging) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				MainActivity.instance.onDragMove((int)(event.getRawX() - lastX),
						(int)(event.getRawY() - lastY), event);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				dragging = false;
				MainActivity.instance.onDragDrop(event);
				MainActivity.instance.resetDragViews();
				view.setVisibility(View.VISIBLE);
			}
		}
		// Updated on every event, so each onDragMove gets the movement since the previous event.
		lastX = event.getRawX();
		lastY = event.getRawY();
		return true;
	}

	/**
	 * A cell: the photo cropped to fill it, or the empty-cell image; corners rounded by
	 * cornerRadius and a shadow of shadowSize drawn through CollageState.blurBitmap.
	 */
	private class CellView extends ImageView {

		CellView(Context context) {
			super(context);
		}

		@Override
		public void setImageBitmap(Bitmap bitmap) {
			// An empty cell shows the empty image whole and centred; a photo is cropped to fill
			// the cell.
			setScaleType(bitmap == null ? ScaleType.CENTER_INSIDE : ScaleType.CENTER_CROP);
			super.setImageBitmap(bitmap == null ? getEmptyBitmap() : bitmap);
		}

		@Override
		public void draw(Canvas canvas) {
			if (CollageState.cornerRadius <= 0 && CollageState.shadowSize <= 0) {
				super.draw(canvas);
				return;
			}
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas cellCanvas = new Canvas(bitmap);
			float inset = CollageState.shadowSize;
			Path path = new Path();
			// Inset by shadowSize to leave room for the shadow: a 200 by 200 cell with shadowSize
			// 6 clips to 6..194, with corners of radius cornerRadius.
			path.addRoundRect(new RectF(inset, inset, getWidth() - inset, getHeight() - inset),
					CollageState.cornerRadius, CollageState.cornerRadius, Path.Direction.CW);
			cellCanvas.clipPath(path);
			super.draw(cellCanvas);
			if (CollageState.shadowSize > 0) {
				Bitmap shadowed = CollageState.blurBitmap(bitmap, CollageState.shadowSize);
				// The unblurred copy is freed once the blurred one replaces it, and the final
				// bitmap is freed after drawing.
				bitmap.recycle();
				bitmap = shadowed;
			}
			canvas.drawBitmap(bitmap, 0, 0, null);
			bitmap.recycle();
		}
	}
}
