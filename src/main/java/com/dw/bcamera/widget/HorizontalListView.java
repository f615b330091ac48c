/*
 * Shows adapter items in a row that scrolls sideways, with child views only for the items on
 * screen. Drags add to mNextX, and flings and scrollTo drive mScroller. Each onLayout takes the
 * scroller's position, clamps mNextX to 0..mMaxX and calls layoutTo. layoutTo shifts the children,
 * gives views that left the screen to mRemovedViewQueue for reuse as convert views, and asks the
 * adapter for items that came into view. While the scroller runs, onLayout posts another layout
 * request, which moves an animation on frame by frame. Scroll offsets are changed under the view's
 * own lock in the gesture callbacks and in layout.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its items out left to right and scrolls sideways (drag, fling or scrollTo(x)).
 * Only the items on screen are child views; views leaving the screen are handed back to the
 * adapter as convert views. Items are separated by a divider of setDividerWidth pixels.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * Told only when the state actually changes: TOUCH_SCROLL while dragging, FLING for flings and
	 * scrollTo, IDLE when either ends.
	 */
	public interface OnScrollStateChangedListener {
		enum ScrollState {
			SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING
		}

		void onScrollStateChanged(ScrollState scrollState);
	}

	private ListAdapter mAdapter;
	private int mLeftViewIndex = -1; // adapter position just left of the first child
	private int mRightViewIndex = 0; // adapter position just right of the last child
	private int mCurrentX; // scroll offset shown now
	private int mNextX; // scroll offset to show at the next layout
	/**
	 * Largest scroll offset; Integer.MAX_VALUE means the end of the list has not been reached yet,
	 * and layoutTo lowers it once it adds the last adapter item.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	private int mDisplayOffset; // left of the first child, relative to the view
	private int mDividerWidth;
	private Drawable mDivider;
	private final Rect mDividerRect = new Rect();
	private Scroller mScroller;
	private GestureDetector mGesture;
	/**
	 * Views taken out of the layout, offered in order and polled as the convert view of the next
	 * getView call; polling an empty queue gives getView a null convert view.
	 */
	private final Queue<View> mRemovedViewQueue = new LinkedList<View>();
	/**
	 * Set by the observer and consumed at the next onLayout, which rebuilds the children there
	 * rather than inside the callback.
	 */
	private boolean mDataChanged;
	private OnScrollStateChangedListener mOnScrollStateChangedListener;
	private OnScrollStateChangedListener.ScrollState mScrollState = OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;

	/**
	 * onChanged keeps the scroll offset, since onLayout rebuilds from the old mCurrentX;
	 * onInvalidated goes back to the start of the list at once.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			synchronized (HorizontalListView.this) {
				mDataChanged = true;
			}
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			invalidate();
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private synchronized void init(Context context) {
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
		setWillNotDraw(false);
	}

	/**
	 * Back to the start of the list with no children and an unknown end; the InLayout removal does
	 * not request a layout by itself, so callers request one after it.
	 */
	private synchronized void reset() {
		mLeftViewIndex = -1;
		mRightViewIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		mScroller.forceFinished(true);
		removeAllViewsInLayout();
		mRemovedViewQueue.clear();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		reset();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	public void setDividerWidth(int width) {
		mDividerWidth = width;
		requestLayout();
		invalidate();
	}

	public void setDivider(Drawable divider) {
		mDivider = divider;
		// A drawable with no positive intrinsic width (such as -1) keeps the width set before
		// through setDividerWidth; with no divider the gap is 0 and items touch.
		if (divider != null) {
			setDividerWidth(divider.getIntrinsicWidth() > 0 ? divider.getIntrinsicWidth() : mDividerWidth);
		} else {
			setDividerWidth(0);
		}
	}

	public void setOnScrollStateChangedListener(OnScrollStateChangedListener l) {
		mOnScrollStateChangedListener = l;
	}

	/**
	 * The listener hears a state only when it differs from the current one, so repeated onScroll
	 * calls report TOUCH_SCROLL once.
	 */
	private void setScrollState(OnScrollStateChangedListener.ScrollState state) {
		if (mScrollState != state) {
			mScrollState = state;
			if (mOnScrollStateChangedListener != null) {
				mOnScrollStateChangedListener.onScrollStateChanged(state);
			}
		}
	}

	@Override
	public int getFirstVisiblePosition() {
		// Example: with mLeftViewIndex 4 and three children, the first visible position is 5 and,
		// from mRightViewIndex 8, the last is 7.
		return mLeftViewIndex + 1;
	}

	@Override
	public int getLastVisiblePosition() {
		return mRightViewIndex - 1;
	}

	/** Scrolls (animated) so that x pixels of the list are left of the view. */
	public synchronized void scrollTo(int x) {
		// Starts from mNextX, not mCurrentX, so a drag not yet laid out is counted; x is not
		// checked here, since onLayout clamps every step to 0..mMaxX.
		mScroller.startScroll(mNextX, 0, x - mNextX, 0);
		// FLING marks a running animation, so onLayout switches back to IDLE once the scroller
		// finishes.
		setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
		requestLayout();
	}

	/**
	 * Children without layout params get wrap-content width and match-parent height. Width is
	 * exact for a positive width, otherwise unspecified so the child picks its own. Height is
	 * exactly the list's height for MATCH_PARENT, at most that height for WRAP_CONTENT once the
	 * list has a height, exact for a positive height, otherwise unspecified. viewPos -1 appends at
	 * the right and 0 inserts at the left.
	 */
	private void addAndMeasureChild(final View child, int viewPos) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// Passing true adds the child without requesting another layout, as this runs during
		// onLayout.
		addViewInLayout(child, viewPos, params, true);
		int heightSpec;
		if (params.height == ViewGroup.LayoutParams.MATCH_PARENT || params.height == ViewGroup.LayoutParams.WRAP_CONTENT
				&& getHeight() > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(getHeight(),
					params.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		} else if (params.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		// New data: children are rebuilt from scratch at the old offset. Example: at mCurrentX
		// 350, reset sets it to 0 and mNextX to 350, so layoutTo fills the view again around 350.
		if (mDataChanged) {
			int oldCurrentX = mCurrentX;
			reset();
			mNextX = oldCurrentX;
			mDataChanged = false;
		}
		// A running scroller (fling or scrollTo) sets the next offset; a finished one leaves drag
		// offsets as they are.
		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}
		// Clamping also stops the scroller, so a fling that hits an end does not keep asking for
		// frames.
		if (mNextX < 0) {
			mNextX = 0;
			mScroller.forceFinished(true);
		}
		if (mNextX > mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}
		// layoutTo can lower mMaxX when it places the last item. Example: a fling asks for 5000
		// while mMaxX is still unbounded; layoutTo finds the end and sets mMaxX to 3200, so the
		// check below lays out again at 3200.
		layoutTo(mNextX);
		if (mNextX > mMaxX) {
			// the end of the list was met on the way: stop at it
			mNextX = mMaxX;
			mScroller.forceFinished(true);
			layoutTo(mNextX);
		}

		// While the scroller runs, one more layout is posted for the next step; once it has ended,
		// a FLING state turns IDLE, while TOUCH_SCROLL is ended by dispatchTouchEvent.
		if (!mScroller.isFinished()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		} else if (mScrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING) {
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
		}
	}

	/**
	 * Shows the list scrolled to x: moves the children by the change, hands back those that left
	 * the view and fills the view with the items that came into it.
	 * mDisplayOffset is the left of item mLeftViewIndex + 1 (the first child), in view coordinates.
	 */
	private void layoutTo(int x) {
		final int width = getWidth();
		final int count = mAdapter.getCount();
		// Children move by the change of offset: going from mCurrentX 100 to x 130 moves them 30
		// pixels to the left.
		mDisplayOffset += mCurrentX - x;
		mCurrentX = x;

		// items gone out on the left
		while (getChildCount() > 0 && mDisplayOffset + getChildAt(0).getMeasuredWidth() <= 0) {
			View child = getChildAt(0);
			// The next child starts one width and one divider further right, so that is the new
			// first child's left.
			mDisplayOffset += child.getMeasuredWidth() + mDividerWidth;
			mLeftViewIndex++;
			removeViewInLayout(child);
			mRemovedViewQueue.offer(child);
		}
		// Scrolling toward the start moves children right, and any that now start past the right
		// edge are handed back.
		trimRight(width);

		// fill the right side; items still left of the view when there is no child are passed over
		int edge = mDisplayOffset;
		// edge ends as the left of the slot after the last child, divider included.
		for (int i = 0; i < getChildCount(); i++) {
			edge += getChildAt(i).getMeasuredWidth() + mDividerWidth;
		}
		// Adapter position just after the last child.
		int position = mLeftViewIndex + 1 + getChildCount();
		while (edge < width && position < count) {
			View child = mAdapter.getView(position, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, -1);
			int w = child.getMeasuredWidth() + mDividerWidth;
			// Only when the list had no child left (a jump wider than the screen) are items lying
			// wholly left of the view given back at once, with the offset moved past them.
			// Example: offset -250, items 100 wide with a 10 divider: the first two end at -150
			// and -40 and are skipped, the third ends at 70 and stays.
			if (getChildCount() == 1 && edge + child.getMeasuredWidth() <= 0) {
				removeViewInLayout(child);
				mRemovedViewQueue.offer(child);
				mDisplayOffset += w;
				mLeftViewIndex++;
			}
			edge += w;
			position++;
			// Once the last item is placed the content width is known. Example: mCurrentX 0, edge
			// 510 with a divider of 10 and a view 400 wide gives mMaxX 100; content narrower than
			// the view gives 0.
			if (position == count) {
				mMaxX = Math.max(0, mCurrentX + edge - mDividerWidth - width);
			}
		}
		// An empty adapter leaves nothing to scroll.
		if (count == 0) {
			mMaxX = 0;
		}

		// fill the left side
		while (mDisplayOffset > 0 && mLeftViewIndex >= 0) {
			View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, 0);
			mDisplayOffset -= child.getMeasuredWidth() + mDividerWidth;
			mLeftViewIndex--;
		}
		// mRightViewIndex follows from the children kept after this final trim.
		trimRight(width);
		mRightViewIndex = mLeftViewIndex + 1 + getChildCount();

		// Children are placed left to right from mDisplayOffset with mDividerWidth between them,
		// at the top and at their measured height.
		int left = mDisplayOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
			left += childWidth + mDividerWidth;
		}
	}

	/** Hands back the children whose left is past the right of the view. */
	private void trimRight(int width) {
		int left = mDisplayOffset;
		// keep counts the children that start left of width. Example: width 400, offset -50,
		// children 200 wide with a divider of 10: lefts -50, 160 and 370 are kept, a fourth at 580
		// is removed.
		int keep = 0;
		while (keep < getChildCount() && left < width) {
			left += getChildAt(keep).getMeasuredWidth() + mDividerWidth;
			keep++;
		}
		// Removal runs from the last child, so the kept ones stay at indexes 0..keep-1.
		while (getChildCount() > Math.max(keep, 0)) {
			View child = getChildAt(getChildCount() - 1);
			removeViewInLayout(child);
			mRemovedViewQueue.offer(child);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// A divider is drawn in the gap right of each child but the last, between the top and
		// bottom padding.
		if (mDivider != null && mDividerWidth > 0) {
			for (int i = 0; i < getChildCount() - 1; i++) {
				View child = getChildAt(i);
				mDividerRect.set(child.getRight(), getPaddingTop(), child.getRight() + mDividerWidth,
						getHeight() - getPaddingBottom());
				mDivider.setBounds(mDividerRect);
				mDivider.draw(canvas);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children see the event first, then the gesture detector sees every event, even ones a
		// child handled, so dragging on an item still scrolls the list. On the up event a fling
		// has already switched the state to FLING inside onTouchEvent, so only a drag without a
		// fling is set IDLE here.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		int action = ev.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mScrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL) {
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
		}
		return handled;
	}

	private boolean onFling(float velocityX) {
		synchronized (HorizontalListView.this) {
			// Negated because a finger moving right brings the offset down; the fling is bounded
			// to 0..mMaxX, and while mMaxX is unbounded onLayout clamps once the end is found.
			mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
		}
		setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
		requestLayout();
		return true;
	}

	private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Stops a running fling or scrollTo so a touch holds the list; returning true lets the
			// detector go on to report scrolls and flings.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return HorizontalListView.this.onFling(velocityX);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The parent may no longer take this touch stream, so a drag that started here stays
			// here.
			getParent().requestDisallowInterceptTouchEvent(true);
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
			synchronized (HorizontalListView.this) {
				// distanceX is positive when the finger moves left, which moves the content left
				// and the offset up.
				mNextX += (int) distanceX;
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The child under the tap gives the adapter position mLeftViewIndex + 1 + its index;
			// only the first match is reported, with a click sound.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (isEventWithinView(e, child)) {
					int position = mLeftViewIndex + 1 + i;
					OnItemClickListener listener = getOnItemClickListener();
					if (listener != null) {
						playSoundEffect(android.view.SoundEffectConstants.CLICK);
						listener.onItemClick(HorizontalListView.this, child, position, mAdapter.getItemId(position));
					}
					break;
				}
			}
			return true;
		}

		// Compares raw screen coordinates with the child's place on screen, so the list's scroll
		// and its parents' offsets need no conversion.
		private boolean isEventWithinView(MotionEvent e, View child) {
			Rect viewRect = new Rect();
			int[] childPosition = new int[2];
			child.getLocationOnScreen(childPosition);
			int left = childPosition[0];
			int right = left + child.getWidth();
			int top = childPosition[1];
			int bottom = top + child.getHeight();
			viewRect.set(left, top, right, bottom);
			return viewRect.contains((int) e.getRawX(), (int) e.getRawY());
		}
	};
}
