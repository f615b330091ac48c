/*
 * Draws a scrollable four-column grid of square thumbnails for images spread over a list of dated
 * groups, loads missing thumbnails in the background, and turns taps, scrolls and layout into
 * listener callbacks. Each image gets a flat index across all groups, and that index keys both the
 * thumbnail cache and the set of pending loads, so both are emptied whenever the list changes.
 * Cells are placed in content coordinates and the view's scrollY moves them; drags scroll
 * directly, flings run through a Scroller that computeScroll steps. Nothing is drawn until start()
 * is called, and stop() cancels queued loads and empties the caches.
 */
package com.dw.bcamera.mediapicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.HashSet;
import java.util.List;

/**
 * The thumbnail grid of one folder: draws the photos (or videos) in rows, scrolls, and reports taps.
 * A tap on a video selects it; a tap on a photo opens it (onLargeView), or, when the preview overlay
 * is shown (puzzle), a tap on the overlay corner previews it.
 */
public class GridViewSpecial extends View {

	/**
	 * Used both ways: the grid reports taps, scrolls and layout through it, and onDraw asks it for
	 * per-image state (selection, cloud mark, preview overlay) on every frame.
	 */
	public interface Listener {
		void onImageClicked(int index);

		void onImageTapped(int index, boolean needDelete);

		void onLayoutComplete(boolean changed);

		void onScroll(float scrollPosition);

		boolean showPreviewOverlay();

		boolean isSelected(IImage image);

		boolean atCloud(IImage image);

		void onLargeView(int index);

		void onPreview(int index);
	}

	/**
	 * These fix the geometry; on a 720 px wide view each cell is (720 - 4*5) / 4 = 175 px square.
	 */
	private static final int COLUMNS = 4;
	private static final int SPACING = 4;

	private Listener mListener;
	private ImageLoader mLoader;
	private List<MediaDateItem> mItems;
	private boolean mRunning = false;
	private int mPressedIndex = -1;
	private boolean mNeedSelectAll;
	private boolean mIsLastBucketId;

	/**
	 * Thumbnails keyed by flat index, at most 128; an evicted index is requested again on its next
	 * draw because the load callback already removed it from mRequested.
	 */
	private final LruCache<Integer, Bitmap> mThumbs = new LruCache<Integer, Bitmap>(128);
	/**
	 * Indices with a load in flight, so onDraw, which runs on every scroll frame, does not queue
	 * the same thumbnail twice.
	 */
	private final HashSet<Integer> mRequested = new HashSet<Integer>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;
	private final Scroller mScroller;

	public GridViewSpecial(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		// onDown must return true or GestureDetector delivers no later events; it also stops a
		// running fling so a touch catches the grid.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				if (!mScroller.isFinished()) {
					mScroller.forceFinished(true);
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// onTap works in content coordinates, hence the added scroll offset.
				onTap(e.getX(), e.getY() + getScrollY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is positive when the finger moves up, which raises scrollY and shows
				// lower rows.
				scrollToClamped(getScrollY() + (int) distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because an upward fling has negative velocity but must
				// raise scrollY; the range is 0..getMaxScrollY.
				mScroller.fling(0, getScrollY(), 0, (int) -velocityY, 0, 0, 0, getMaxScrollY());
				invalidate();
				return true;
			}
		});
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setLoader(ImageLoader loader) {
		mLoader = loader;
	}

	/**
	 * New groups renumber the flat indices, so cached thumbs and pending marks would point at the
	 * wrong images; late results for the old list are dropped by the list check in requestThumb.
	 */
	public void setImageList(List<MediaDateItem> items) {
		mItems = items;
		mThumbs.clear();
		mRequested.clear();
	}

	public void setPressedIndex(int index) {
		mPressedIndex = index;
		invalidate();
	}

	public void setNeedSelectAll(boolean needSelectAll) {
		mNeedSelectAll = needSelectAll;
	}

	public void setIsLastBucketId(boolean isLastBucketId) {
		mIsLastBucketId = isLastBucketId;
	}

	/**
	 * When the last-bucket flag is set the scroll position is kept; otherwise the grid returns to
	 * the top.
	 */
	public void start() {
		mRunning = true;
		if (!mIsLastBucketId) {
			scrollTo(0, 0);
		}
		requestLayout();
		invalidate();
	}

	/**
	 * After this onDraw draws nothing and load callbacks discard their results.
	 */
	public void stop() {
		mRunning = false;
		if (mLoader != null) {
			mLoader.clearQueue();
		}
		mThumbs.clear();
		mRequested.clear();
	}

	/**
	 * Null groups and groups without a list are skipped, matching the skipping in getImageAt.
	 */
	private int getCount() {
		int count = 0;
		if (mItems != null) {
			for (MediaDateItem item : mItems) {
				if (item != null && item.mImageList != null) {
					count += item.mImageList.getCount();
				}
			}
		}
		return count;
	}

	/**
	 * Walks the groups, subtracting each group's size; with groups of 3 and 5, index 4 becomes
	 * index 1 of the second group. Past the end it returns null.
	 */
	private IImage getImageAt(int index) {
		if (mItems != null) {
			for (MediaDateItem item : mItems) {
				if (item != null && item.mImageList != null) {
					if (index < item.mImageList.getCount()) {
						return item.mImageList.getImageAt(index);
					}
					index -= item.mImageList.getCount();
				}
			}
		}
		return null;
	}

	private int getCellSize() {
		// Width minus five gaps, split four ways; the floor of 1 keeps cells non-empty before the
		// view has a width.
		return Math.max(1, (getWidth() - SPACING * (COLUMNS + 1)) / COLUMNS);
	}

	/** The cell of an index, in content coordinates. */
	Rect getCellRect(int index) {
		int size = getCellSize();
		// With 175 px cells, index 5 is column 1, row 1: left = top = 4 + 1 * 179 = 183.
		int left = SPACING + (index % COLUMNS) * (size + SPACING);
		int top = SPACING + (index / COLUMNS) * (size + SPACING);
		return new Rect(left, top, left + size, top + size);
	}

	private Rect getPreviewRect(Rect cell) {
		// The top-right third of the cell; a 175 px cell gives a 58 px square.
		int s = cell.width() / 3;
		return new Rect(cell.right - s, cell.top, cell.right, cell.top + s);
	}

	private int getMaxScrollY() {
		// Rows round up: 9 images make 3 rows and 4 + 3 * 179 = 541 px of content; shorter content
		// gives 0.
		int rows = (getCount() + COLUMNS - 1) / COLUMNS;
		int contentHeight = SPACING + rows * (getCellSize() + SPACING);
		return Math.max(0, contentHeight - getHeight());
	}

	private void scrollToClamped(int y) {
		// Clamped to the content, and the listener is told only when the position really changes,
		// so pushing at an edge sends nothing.
		y = Math.max(0, Math.min(y, getMaxScrollY()));
		if (y != getScrollY()) {
			scrollTo(0, y);
			if (mListener != null) {
				mListener.onScroll(y);
			}
		}
	}

	@Override
	public void computeScroll() {
		// Each frame takes the Scroller's next y; invalidate asks for another frame until the
		// fling ends.
		if (mScroller.computeScrollOffset()) {
			scrollToClamped(mScroller.getCurrY());
			invalidate();
		}
	}

	private boolean isVideo(IImage image) {
		return image.getMimeType() != null && image.getMimeType().startsWith("video/");
	}

	/**
	 * Finds the first cell that holds the point; taps in the gaps between cells match none and are
	 * ignored. A video always goes to onImageClicked, even when the overlay is shown.
	 */
	private void onTap(float x, float y) {
		if (mListener == null) {
			return;
		}
		int count = getCount();
		for (int i = 0; i < count; i++) {
			Rect cell = getCellRect(i);
			if (cell.contains((int) x, (int) y)) {
				IImage image = getImageAt(i);
				if (image == null) {
					return;
				}
				if (isVideo(image)) {
					mListener.onImageClicked(i);
				} else if (mListener.showPreviewOverlay() && getPreviewRect(cell).contains((int) x, (int) y)) {
					mListener.onPreview(i);
				} else {
					mListener.onLargeView(i);
				}
				return;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector claims every touch from onDown, so super handles events only when it
		// returns false.
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mListener != null) {
			mListener.onLayoutComplete(changed);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws nothing until start() has run.
		if (!mRunning) {
			return;
		}
		int count = getCount();
		int top = getScrollY();
		int bottom = top + getHeight();
		boolean previewOverlay = mListener != null && mListener.showPreviewOverlay();
		for (int i = 0; i < count; i++) {
			Rect cell = getCellRect(i);
			// Skips cells wholly outside the visible band from scrollY to scrollY + height.
			if (cell.bottom < top || cell.top > bottom) {
				continue;
			}
			final IImage image = getImageAt(i);
			if (image == null) {
				continue;
			}
			Bitmap b = mThumbs.get(i);
			// A recycled bitmap counts as missing and gets the grey placeholder and a new request.
			if (b != null && !b.isRecycled()) {
				// A centre square of the bitmap fills the square cell without stretching.
				Rect src = centerSquare(b);
				canvas.drawBitmap(b, src, cell, null);
			} else {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(Color.DKGRAY);
				canvas.drawRect(cell, mPaint);
				requestThumb(i, image);
			}
			if (isVideo(image)) {
				drawPlayMark(canvas, cell);
			} else if (previewOverlay) {
				mPaint.setStyle(Paint.Style.FILL);
				// A half-transparent mark over the preview corner, on photos only, since videos
				// take the branch above.
				mPaint.setColor(0x80000000);
				canvas.drawRect(getPreviewRect(cell), mPaint);
			}
			// A yellow border SPACING wide marks a selected or pressed cell.
			if (mListener != null && (mListener.isSelected(image) || i == mPressedIndex)) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(SPACING);
				mPaint.setColor(Color.YELLOW);
				canvas.drawRect(cell, mPaint);
			}
			if (mListener != null && mListener.atCloud(image)) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(Color.WHITE);
				// A white dot near the lower-left corner, with a radius of 1/16 of the cell width.
				canvas.drawCircle(cell.left + cell.width() / 8f, cell.bottom - cell.width() / 8f, cell.width() / 16f, mPaint);
			}
		}
	}

	private Rect centerSquare(Bitmap b) {
		int w = b.getWidth();
		int h = b.getHeight();
		int s = Math.min(w, h);
		// A 400x300 bitmap gives s = 300 and source (50,0)-(350,300).
		return new Rect((w - s) / 2, (h - s) / 2, (w - s) / 2 + s, (h - s) / 2 + s);
	}

	private void drawPlayMark(Canvas canvas, Rect cell) {
		float cx = cell.exactCenterX();
		float cy = cell.exactCenterY();
		// A right-pointing triangle 2r high, with r one eighth of the cell width.
		float r = cell.width() / 8f;
		Path path = new Path();
		path.moveTo(cx - r, cy - r);
		path.lineTo(cx + r, cy);
		path.lineTo(cx - r, cy + r);
		path.close();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		canvas.drawPath(path, mPaint);
	}

	/**
	 * The callback keeps a result only while running, non-null and for the same list object it was
	 * asked for; only then is the pending mark cleared and the thumb cached.
	 */
	private void requestThumb(final int index, IImage image) {
		if (mLoader == null || mRequested.contains(index)) {
			return;
		}
		mRequested.add(index);
		final List<MediaDateItem> items = mItems;
		mLoader.getBitmap(image, new ImageLoader.LoadedCallback() {
			@Override
			public void run(Bitmap result) {
				if (mRunning && result != null && items == mItems) {
					mRequested.remove(index);
					mThumbs.put(index, result);
					invalidate();
				}
			}
		}, index);
	}
}
