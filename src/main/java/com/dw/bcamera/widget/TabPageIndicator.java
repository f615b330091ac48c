/*
 * Scrollable row of text tabs built from a ViewPager adapter's page titles. setViewPager makes
 * this view the pager's page change listener, then builds one tab per page. A tab click sets the
 * pager's item, the pager's onPageSelected marks that tab, and each selection scrolls the row so
 * the selected tab is centered. Page events are passed on to the listener given to
 * setOnPageChangeListener.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.common.ScaleUtils;

/**
 * A row of tabs, one per page of a ViewPager (its page titles): tapping a tab shows its page,
 * and the tab of the shown page is selected and scrolled into view.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	private static final int COLOR_NORMAL = 0xFF999999;
	private static final int COLOR_SELECTED = 0xFFFF7F8F;

	private LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedTabIndex;
	private int mTabWidth;

	private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the page index set when the tab was built.
			int index = (Integer) v.getTag();
			if (mViewPager != null) {
				mViewPager.setCurrentItem(index);
			}
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		// All tabs go in this single horizontal LinearLayout, the only child of the scroll view.
		addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setTabWidth(int width) {
		// Stored for tabs built later and applied to existing tabs right away.
		mTabWidth = width;
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			View tab = mTabLayout.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
			lp.width = width;
			tab.setLayoutParams(lp);
		}
	}

	public void setViewPager(ViewPager view) {
		// Setting the same pager again does nothing; a pager without an adapter is rejected.
		if (mViewPager == view) {
			return;
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		// This view takes the pager's page change listener; other code is reached through
		// setOnPageChangeListener.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		// Tabs are rebuilt from scratch, one per adapter page, tagged with their index; a missing
		// title gives an empty tab.
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setTag(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			// The size is in raw pixels, as ScaleUtils.scale returns it.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(28));
			tab.setOnClickListener(mTabClickListener);
			int w = mTabWidth > 0 ? mTabWidth : LinearLayout.LayoutParams.WRAP_CONTENT;
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		// A selection past the new page count moves to the last page.
		if (mSelectedTabIndex >= count) {
			mSelectedTabIndex = count - 1;
		}
		setCurrentItem(mSelectedTabIndex);
	}

	private void setCurrentItem(int item) {
		if (mViewPager == null) {
			mSelectedTabIndex = item;
			return;
		}
		mViewPager.setCurrentItem(item);
		setSelectedTabIndex(item);
	}

	public void setSelectedTabIndex(int index) {
		mSelectedTabIndex = index;
		int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			// Only the tab at index is selected and colored; an index out of range leaves every
			// tab unselected.
			boolean selected = i == index;
			tab.setSelected(selected);
			tab.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
			if (selected) {
				final View tabView = tab;
				// The scroll is posted, so tab positions are read when it runs rather than now.
				// Example: a tab at left 300 and 100 wide in a row 400 wide scrolls to 150,
				// putting the tab's center at 200.
				post(new Runnable() {
					@Override
					public void run() {
						smoothScrollTo(tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2, 0);
					}
				});
			}
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The tab follows the pager before the outside listener hears of the page.
		setSelectedTabIndex(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
