/*
 * Draws a row of page dots inside the child view group with id page_indicator and marks one dot as
 * the current page by swapping its drawable. onFinishInflate must have found that child before
 * setPageCount or either setCurrentPage runs, because all of them use mIndicator. setPageCount
 * rebuilds the dots and stores the default focused and unfocused drawables. setCurrentPage(int)
 * and setFocusResId reuse those stored ids together with mCurrent, while the three-argument
 * setCurrentPage takes its drawables on each call.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dw.common.BTLog;
import com.sydetor.videoclipper.lmcxm.R;

public class Indicator extends LinearLayout {

	private static final String TAG = Indicator.class.getSimpleName();

	/**
	 * Container that holds the dots; it stays null until onFinishInflate finds it.
	 */
	private ViewGroup mIndicator;
	// 页面个数
	private int mPageCount = 0;

	private int focuseResId = R.drawable.indicator_dot_focused;
	private int unFocuseResId = R.drawable.indicator_dot_unfocused;
	private int mCurrent = 0;

	public Indicator(Context context) {
		super(context);
	}

	public Indicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Clears the old dots first, then adds dots only when count is above 1, so a count of 0 or 1
	 * leaves the row empty and later setCurrentPage calls find no children. The first dot starts
	 * focused, and every dot after it gets margin as its left margin.
	 */
	public void setPageCount(int count, int focuseId, int unfocusId, int margin) {
		mPageCount = count;
		focuseResId = focuseId;
		unFocuseResId = unfocusId;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		if (mIndicator != null) {
			mIndicator.removeAllViews();
		}
		if (mPageCount > 1) {
			ImageView indicator;
			for (int i = 0; i < mPageCount; i++) {
				indicator = new ImageView(getContext());
				indicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				if (i == 0) {
					indicator.setImageResource(focuseId);
					mIndicator.addView(indicator, lp);
				} else {
					indicator.setImageResource(unfocusId);
					lp.leftMargin = margin;
					mIndicator.addView(indicator, lp);
				}
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// A lookup failure is only logged, so mIndicator can stay null.
		try {
			mIndicator = (ViewGroup) findViewById(R.id.page_indicator);
		} catch (Resources.NotFoundException e) {
			BTLog.e(TAG, "Can't find necessary layout elements for Indicator");
		}
	}

	/**
	 * such as listView and gridview , you can set drawable
	 */
	public void setCurrentPage(int position, int focusResId, int unfocusResId) {
		// Only dot position is highlighted; a position outside 0..mPageCount-1 leaves every dot
		// unfocused, and missing children are skipped.
		for (int i = 0; i < mPageCount; i++) {
			ImageView indicator = (ImageView) mIndicator.getChildAt(i);
			if (indicator == null) {
				continue;
			}
			if (i == position) {
				indicator.setImageResource(focusResId);
			} else {
				indicator.setImageResource(unfocusResId);
			}
		}
	}

	/**
	 * such as viewpager , you can set id.
	 */
	public void setCurrentPage(int position) {
		// Kept so that setFocusResId can repaint the same page with new drawables.
		mCurrent = position;
		for (int i = 0; i < mPageCount; i++) {
			ImageView indicator = (ImageView) mIndicator.getChildAt(i);
			if(indicator != null){
				if (i == position) {
					indicator.setImageResource(focuseResId);
				} else {
					indicator.setImageResource(unFocuseResId);
				}	
			}
		}
	}

	/**
	 * 动态设置indicator的图片，用在viewpager中
	 */
	public void setFocusResId(int focuseResId, int unFocuseResId) {
		// These ids replace the ones from setPageCount for later setCurrentPage(int) calls.
		this.focuseResId = focuseResId;
		this.unFocuseResId = unFocuseResId;
		setCurrentPage(mCurrent);
	}

}
