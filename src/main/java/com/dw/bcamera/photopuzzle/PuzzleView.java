/*
 * Lays out a photo collage inside a FrameLayout: each puzzle window becomes a PuzzleWindowView
 * child tagged with a prefix plus its index, and a full-size cover ImageView is tagged separately.
 * Bitmaps are not loaded here. The fetch listener is asked for them, and the results come back
 * through updateSrcBitmap and updateMaskBitmap, matched by tag. Drag callbacks from the windows
 * hit-test the other windows and shrink the one under the finger. On release they swap source
 * bitmaps and rotations with that window and report the exchange. ready() turns true only once the
 * cover mask and every window report ready.
 */
package com.dw.bcamera.photopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dw.bcap.base.TRectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PuzzleView extends FrameLayout implements View.OnClickListener,
		PuzzleWindowView.OnMoveListener {
	private static final String TAG = PuzzleView.class.getSimpleName();

	private static final String COVER_TAG = "tag_cover";
	/**
	 * A window's tag is this prefix followed by its index, and getWindowViewIndex parses the index
	 * back out, so the suffix must stay a plain integer.
	 */
	private static final String WINDOW_TAG_PREFIX = "tag_window_";

	private PuzzleFetchBitmapListener mFetchBitmpListener;
	private PuzzleWindowListener mWindowListener;
	private PuzzleUpdateListener mUpdateListener;

	interface PuzzleFetchBitmapListener {
		void fetchOriginalBitmap(PuzzleView view, String fileName, String tag);

		void fetchMaskBitmap(PuzzleView view, String fileName, String tag,
				int width, int height);
	}

	interface PuzzleUpdateListener {
		void onExchangeImage(PuzzleView view, int idx1, int idx2);
	}

	interface PuzzleWindowListener {
		void onWindowClick(PuzzleView view, int Index, View wView);

		void onWindowStartMove(PuzzleView view, int Index, View wView);
	}

	public PuzzleView(Context context) {
		super(context);
	}

	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUpdateListener(PuzzleUpdateListener listener) {
		mUpdateListener = listener;
	}

	public void setFetchBitmapListener(PuzzleFetchBitmapListener listener) {
		mFetchBitmpListener = listener;
	}

	public void setWindowListener(PuzzleWindowListener listener) {
		mWindowListener = listener;
	}

	/*
	 * 若info = null，将所有view设为gone，并不删除view
	 */
	public void updatePuzzleInfo(PuzzleContext.PuzzleInfo info) {
		// Children are hidden but kept, so the next non-null update finds them again by tag and
		// reuses them.
		if (info == null) {
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				getChildAt(i).setVisibility(View.GONE);
			}
			invalidate();
			return;
		}

		updateWindows(info.windows());
		updateCover(info.cover());
		invalidate();
	}

	public void updateSrcBitmap(String tag, Bitmap bmp, boolean fitModirfy) {
		// Tags that match no child, or that match the cover, are ignored here.
		View v = getChildByTag(tag);
		if (v != null && v instanceof PuzzleWindowView) {
			((PuzzleWindowView) v).setSrcBitmap(bmp, fitModirfy, true);
		}
	}

	public void updateMaskBitmap(String tag, Bitmap bmp) {
		View v = getChildByTag(tag);
		if (v != null) {
			// Receiving the cover mask completes the request made in updateCover, so the cover
			// counts as ready again.
			if (COVER_TAG.equalsIgnoreCase(tag)) {
				mCoverMskReady = true;
				((ImageView) v).setImageBitmap(bmp);
			} else if (v instanceof PuzzleWindowView) {
				((PuzzleWindowView) v).setMaskBitmap(bmp);
			}
		}
	}

	public void rotateWindow(String tag, int degree) {
		View v = getChildByTag(tag);
		if (v != null) {
			((PuzzleWindowView) v).rotate(degree);
		}
	}

	/*
	 * 根据index寻找实际的view，并返回对应的tag
	 */
	public String getWindowTagByIndex(int index) {
		// Returns null when no child carries that index; hidden windows are still found, because
		// lookup ignores visibility.
		String tag = WINDOW_TAG_PREFIX + index;
		View v = getChildByTag(tag);
		return v == null ? null : tag;
	}

	public Rect getWindowBoundByIndex(int index) {
		String tag = WINDOW_TAG_PREFIX + index;
		View v = getChildByTag(tag);
		if (v == null)
			return null;

		// The bounds are the child's laid-out position in this view's coordinates, so they reflect
		// the last layout pass.
		Rect rect = new Rect();
		rect.left = v.getLeft();
		rect.top = v.getTop();
		rect.right = v.getRight();
		rect.bottom = v.getBottom();
		return rect;
	}

	public Point getWindowSrcBitmapSizeByIndex(int index) {
		String tag = WINDOW_TAG_PREFIX + index;
		PuzzleWindowView v = (PuzzleWindowView) getChildByTag(tag);
		if (v != null) {
			Bitmap b = v.getSrcBitmap();
			if (b != null)
				return new Point(b.getWidth(), b.getHeight());
		}
		return null;
	}

	public int getWindowRotationByIndex(int index) {
		String tag = WINDOW_TAG_PREFIX + index;
		View v = getChildByTag(tag);
		if (v == null)
			return 0;
		return ((PuzzleWindowView) v).getCurrRotation();
	}

	public RectF getWindowBindBmpRectByIndex(int index) {
		String tag = WINDOW_TAG_PREFIX + index;
		View v = getChildByTag(tag);
		// Returns an empty RectF instead of null when the window is missing, unlike the sibling
		// getters.
		if (v == null)
			return new RectF();
		return ((PuzzleWindowView) v).getCurrBindRect();
	}

	/**
	 * Set to true at the start of updateCover, and cleared only while a cover mask request is
	 * outstanding.
	 */
	private boolean mCoverMskReady;

	public boolean ready() {
		if (!mCoverMskReady)
			return false;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v instanceof PuzzleWindowView) {
				PuzzleWindowView wv = (PuzzleWindowView) v;
				if (!wv.ready())
					return false;
			}
		}
		return true;
	}

	/**
	 * Existing windows are reused by tag and new ones are added. Windows whose index is absent
	 * from the list keep their previous layout and visibility.
	 */
	private void updateWindows(List<PuzzleContext.PuzzleWindow> windows) {
		for (PuzzleContext.PuzzleWindow window : windows) {
			String tag = WINDOW_TAG_PREFIX + window.index();
			PuzzleWindowView wView = (PuzzleWindowView) getChildByTag(tag);
			if (wView == null)
				wView = addNewWindow(tag);
			LayoutParams lp = (LayoutParams) wView.getLayoutParams();
			// Sizes come from the relative rect scaled to this view's size and are applied as
			// margins and dimensions in the FrameLayout.
			Rect infoRect = calcViewRect(window.rect());
			lp.width = infoRect.width();
			lp.height = infoRect.height();
			lp.leftMargin = infoRect.left;
			lp.topMargin = infoRect.top;
			wView.setLayoutParams(lp);
			wView.setVisibility(View.VISIBLE);

			String srcFName = window.imageFile();
			String mskFName = window.maskFile();

			boolean hasMask = !TextUtils.isEmpty(mskFName);
			// The flags are set before the fetch requests are issued, because the listener may
			// answer synchronously through updateSrcBitmap or updateMaskBitmap.
			wView.setSrcMaskInfo(true, hasMask);
			getOriginalBitmap(srcFName, tag);
			if (hasMask) {
				// The mask is requested at the window's pixel size, for example 300x400 for a
				// window that is half of a 600x400 view.
				int width = lp.width;
				int height = lp.height;
				getMaskBitmap(mskFName, tag, width, height);
			} else {
				wView.setMaskBitmap(null);
			}
		}
	}

	private void updateCover(PuzzleContext.PuzzleCover cover) {
		ImageView coverView = (ImageView) getChildByTag(COVER_TAG);
		// Readiness is set first, so a null cover or an empty cover file counts as ready right
		// away.
		mCoverMskReady = true;
		if (cover == null) {
			if (coverView != null)
				coverView.setVisibility(View.GONE);
			return;
		}

		LayoutParams lp = null;
		if (coverView == null) {
			coverView = new ImageView(getContext());
			coverView.setTag(COVER_TAG);
			lp = new LayoutParams(0, 0);
			addView(coverView, lp);
		} else {
			lp = (LayoutParams) coverView.getLayoutParams();
		}
		// The cover copies this view's layout width and height. These must be exact pixel values,
		// because MATCH_PARENT (-1) would give a negative size, and calcViewRect has the same
		// requirement.
		lp.width = getLayoutParams().width;
		lp.height = getLayoutParams().height;
		coverView.setLayoutParams(lp);
		coverView.setVisibility(View.VISIBLE);
		coverView.setScaleType(ImageView.ScaleType.FIT_XY);

		String maskFName = cover.coverFile();
		if (!TextUtils.isEmpty(maskFName)) {
			mCoverMskReady = false;
			getMaskBitmap(maskFName, COVER_TAG, lp.width, lp.height);
		} else {
			coverView.setImageBitmap(null);
		}
	}

	private PuzzleWindowView addNewWindow(String tag) {
		PuzzleWindowView wView = new PuzzleWindowView(getContext());
		wView.setTag(tag);
		wView.setOnClickListener(this);
		wView.setOnMoveListener(this);
		addView(wView, new LayoutParams(0, 0));
		return wView;
	}

	// 相对坐标转屏幕坐标
	private Rect calcViewRect(TRectF rect) {
		// A null rect yields an empty Rect, which collapses the window to zero size at the
		// top-left corner.
		if (rect == null)
			return new Rect();

		int totalWidth = getLayoutParams().width;
		int totalHeight = getLayoutParams().height;

		Rect infoRect = new Rect();
		// Each coordinate is a fraction of the full size, truncated toward zero. For example, left
		// 0.5 and right 1.0 on a width of 600 give 300 and 600.
		infoRect.left = (int) (rect.left * totalWidth);
		infoRect.top = (int) (rect.top * totalHeight);
		infoRect.right = (int) (rect.right * totalWidth);
		infoRect.bottom = (int) (rect.bottom * totalHeight);

		return infoRect;
	}

	/**
	 * This is a linear scan with a case-insensitive match, and the first matching child wins.
	 * Children whose tag is not a String are skipped.
	 */
	private View getChildByTag(String tag) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			Object otag = v.getTag();
			if (otag == null || !(otag instanceof String))
				continue;
			String stag = (String) otag;
			if (stag.equalsIgnoreCase(tag))
				return v;
		}
		return null;
	}

	private int getWindowViewIndex(PuzzleWindowView view) {
		Object objTag = view.getTag();
		// Returns -1 for views that are not windows. A window tag whose suffix is not numeric
		// would make Integer.valueOf throw NumberFormatException.
		if (objTag == null || !(objTag instanceof String))
			return -1;

		String tag = (String) objTag;
		if (tag.startsWith(WINDOW_TAG_PREFIX)) {
			String idx = tag.substring(WINDOW_TAG_PREFIX.length());
			return Integer.valueOf(idx);
		}

		return -1;
	}

	private void getOriginalBitmap(String srcFName, String tag) {
		// Without a fetch listener, nothing is requested and the window is left waiting for
		// bitmaps.
		if (mFetchBitmpListener != null)
			mFetchBitmpListener.fetchOriginalBitmap(this, srcFName, tag);
	}

	private void getMaskBitmap(String mskFName, String tag, int width,
			int height) {
		if (mFetchBitmpListener != null)
			mFetchBitmpListener.fetchMaskBitmap(this, mskFName, tag, width,
					height);
	}

	@Override
	public void onClick(View v) {
		if (v instanceof PuzzleWindowView) {
			PuzzleWindowView wView = (PuzzleWindowView) v;
			int index = getWindowViewIndex(wView);
			if (index != -1) {
				// A window that reports having moved does not fire a click, so ending a drag is
				// not also treated as a tap.
				if (!wView.moved() && mWindowListener != null)
					mWindowListener.onWindowClick(this, index, wView);
			}
		}
	}

	/********************* OnMoveListener *********************************/
	@Override
	public void onStartMove(PuzzleWindowView view) {
		if (mWindowListener != null) {
			// The index may be -1 if the view's tag does not follow the window pattern.
			int index = getWindowViewIndex(view);
			mWindowListener.onWindowStartMove(this, index, view);
		}
	}

	@Override
	public void onMoving(PuzzleWindowView view, float relX, float relY) {
		// mLastHitWindow is the other window currently shown shrunk as the drop target. Returning
		// over the dragged window restores it, and moving to a new target shrinks that target and
		// restores the previous one.
		Point pCurr = windowPoint2PuzzlePoint(view, relX, relY);
		PuzzleWindowView hitWindow = hitTestPuzzleWindow(pCurr);

		if (view == hitWindow) {
			if (mLastHitWindow != null) {
				zoomInWindow(mLastHitWindow);
				mLastHitWindow = null;
			}
		} else if (mLastHitWindow != hitWindow) {
			if (hitWindow != null) {
				zoomOutWindow(hitWindow);
			}
			if (mLastHitWindow != null)
				zoomInWindow(mLastHitWindow);
			mLastHitWindow = hitWindow;
		}
	}

	private void zoomInWindow(PuzzleWindowView window) {
		Animation zoomIn = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		zoomIn.setDuration(120);
		zoomIn.setFillAfter(true);
		window.clearAnimation();
		window.startAnimation(zoomIn);
	}

	private void zoomOutWindow(PuzzleWindowView window) {
		Animation zoomOut = new ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		zoomOut.setDuration(120);
		zoomOut.setFillAfter(true);
		window.clearAnimation();
		window.startAnimation(zoomOut);
	}

	/**
	 * Holds the other window last shrunk while dragging, or null when none is shrunk; onEndMove
	 * clears it.
	 */
	private PuzzleWindowView mLastHitWindow;

	@Override
	public void onEndMove(PuzzleWindowView view, float relX, float relY,
			boolean scaled) {
		Point pCurr = windowPoint2PuzzlePoint(view, relX, relY);
		PuzzleWindowView hitWindow = hitTestPuzzleWindow(pCurr);

		// A drop outside every window, or back onto the dragged window itself, only restores any
		// shrunk target.
		if (hitWindow == null || view == hitWindow) { // not window or current
			if (mLastHitWindow != null) {
				zoomInWindow(mLastHitWindow);
				mLastHitWindow = null;
			}
			return;
		}

		// exchange image
		if (mUpdateListener != null && !scaled) {
			int idx1 = getWindowViewIndex(view);
			int idx2 = getWindowViewIndex(hitWindow);
			mUpdateListener.onExchangeImage(this, idx1, idx2);

			Bitmap src1 = view.getSrcBitmap();
			Bitmap src2 = hitWindow.getSrcBitmap();
			int rotation1 = view.getCurrRotation();
			int rotation2 = hitWindow.getCurrRotation();
			view.setCurrRotation(rotation2);
			view.setSrcBitmap(src2, true, false, false);
			hitWindow.setCurrRotation(rotation1);
			hitWindow.setSrcBitmap(src1, true, false, false);
		}

		// The drop target is always restored to full size. Any other window still marked as shrunk
		// is restored as well.
		zoomInWindow(hitWindow);
		if (hitWindow != mLastHitWindow && mLastHitWindow != null) {
			zoomInWindow(mLastHitWindow);
			mLastHitWindow = null;
		}
	}

	private Point windowPoint2PuzzlePoint(PuzzleWindowView window, float x,
			float y) {
		int left = window.getLeft();
		int top = window.getTop();
		// This converts from window-local to parent coordinates by adding the window's layout
		// offset; scale animations are not taken into account.
		x += left;
		y += top;
		return new Point((int) x, (int) y);
	}

	private Point puzzlwPoint2WindowPoint(PuzzleWindowView window, Point p) {
		int x = p.x;
		int y = p.y;
		x -= window.getLeft();
		y -= window.getTop();
		return new Point(x, y);
	}

	/**
	 * The dragged window itself is included, so a point inside it returns that window, and callers
	 * treat that case as "no target".
	 */
	private PuzzleWindowView hitTestPuzzleWindow(Point p) {
		List<PuzzleWindowView> wViews = new ArrayList<PuzzleWindowView>();

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v instanceof PuzzleWindowView) {
				wViews.add((PuzzleWindowView) v);
			}
		}

		Collections.sort(wViews, new Comparator<PuzzleWindowView>() {
			@Override
			public int compare(PuzzleWindowView lhs, PuzzleWindowView rhs) {
				int idxL = getWindowViewIndex(lhs);
				int idxR = getWindowViewIndex(rhs);
				// Windows are sorted by ascending index, so where windows overlap, the one with
				// the lower index wins the hit test.
				return idxL > idxR ? 1 : idxL == idxR ? 0 : -1;
			}

		});

		for (PuzzleWindowView wView : wViews) {
			int left = wView.getLeft();
			int right = wView.getRight();
			int top = wView.getTop();
			int bottom = wView.getBottom();

			// The bounds check includes the right and bottom edges. The window's own hitTest then
			// decides using the point in its local coordinates.
			if (p.x < left || p.x > right || p.y < top || p.y > bottom)
				continue;

			Point tp = puzzlwPoint2WindowPoint(wView, p);
			if (wView.hitTest(tp.x, tp.y))
				return wView;
		}

		return null;
	}
}
