/*
 * Lays its children side by side as full-size pages and moves between them through scrollX. A
 * touch is taken over in onInterceptTouchEvent once a drag passes the touch slop; onTouchEvent
 * then follows the finger and, on release, picks a page from the fling velocity or the nearest
 * page. snapToScreen animates there through mScroller, which computeScroll advances on each draw.
 * mCurScreen is the chosen page and is kept in view when the size changes.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages laid side by side, each as wide as the layout; a horizontal drag or fling
 * moves to the next or previous page, and the page that settles is reported.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * In pixels per second, as the velocity below is computed per 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	public interface OnPageSelectedListener {
		void onPageSelected(int page);
	}

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mDownX;
	private boolean mDragging;
	private boolean mScrollable = true;
	private OnPageSelectedListener mPageSelectListener;

	public ScrollLayout(Context context) {
		super(context);
		init(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
	}

	public void setPageSelectListener(OnPageSelectedListener l) {
		mPageSelectListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
		// Keeps the current page in view after a size change: page 2 at 480 pixels wide is scrollX
		// 960.
		scrollTo(mCurScreen * getMeasuredWidth(), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// GONE children take no slot in the row.
			if (child.getVisibility() != View.GONE) {
				int w = child.getMeasuredWidth();
				child.layout(left, 0, left + w, child.getMeasuredHeight());
				left += w;
			}
		}
	}

	/** Shows the page at once, without scrolling to it. */
	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// A running snap is stopped so computeScroll does not move away from this page; the
		// listener is not told.
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mCurScreen = whichScreen;
		scrollTo(whichScreen * getWidth(), 0);
	}

	/** Scrolls to the page and reports it once it is chosen. */
	private void snapToScreen(int whichScreen) {
		// Clamped to the existing pages.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		// Duration grows with distance, 2 ms per pixel: 240 pixels take 480 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		// mCurScreen and the listener change when the scroll starts, not when it ends, and the
		// listener hears only a different page.
		boolean changed = whichScreen != mCurScreen;
		mCurScreen = whichScreen;
		invalidate();
		if (changed && mPageSelectListener != null) {
			mPageSelectListener.onPageSelected(whichScreen);
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		if (width <= 0) {
			return;
		}
		// Rounds to the nearest page. Example: width 480, scrollX 700 gives (700 + 240) / 480 =
		// page 1, scrollX 750 gives page 2. The width check avoids division by zero before layout.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	@Override
	public void computeScroll() {
		// Each draw moves to the scroller's next position and asks for another draw until the
		// scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mScrollable) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Set here too because, when interception happens on a move, onTouchEvent gets no down
			// event and measures its first move from this point.
			mLastMotionX = ev.getX();
			mDownX = ev.getX();
			// A touch landing on a page still moving is taken at once; otherwise only after the
			// finger moves more than the slop.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mScrollable) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// Drags stay between the first and the last page.
			int maxX = (getChildCount() - 1) * getWidth();
			int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity (finger moving right) goes to the previous page and negative to
			// the next, when there is one; a slow release settles on the nearest page.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// The tracker is given back after each gesture and obtained again at the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
