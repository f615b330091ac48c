/*
 * Forwards each horizontal scroll change to one optional ScrollListener as the new and old left
 * offsets; vertical offsets are not passed on.
 */
package com.dw.bcamera.videotrim;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports each change of its scroll position.
 */
public class BTHorizontalScrollView extends HorizontalScrollView {

	public interface ScrollListener {
		void onScroll(int l, int oldl);
	}

	/**
	 * There is at most one listener; setScrollListener replaces it, and null stops the reports.
	 */
	private ScrollListener mScrollListener;

	public BTHorizontalScrollView(Context context) {
		super(context);
	}

	public void setScrollListener(ScrollListener l) {
		mScrollListener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollListener != null) {
			mScrollListener.onScroll(l, oldl);
		}
	}
}
