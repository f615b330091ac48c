/*
 * Shows a full-screen welcome view that, on the first start reported by the engine config, lets
 * the user swipe through three image pages and an inflated guide page. Otherwise it locks
 * scrolling on the last child of the inflated layout. Page changes drive the dot indicator.
 * Arriving on the guide page fades in a start control, which is made clickable only when that fade
 * ends. A click then reaches the host through OnWelcomeClickListener.onStart.
 */
package com.dw.bcamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.widget.Indicator;
import com.dw.bcamera.widget.ScrollLayout;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

public class Welcome extends LinearLayout implements View.OnClickListener {
	private static final int NEED_SCROLL_HEIGHT = 200;

	private ScrollLayout mScrollLayout;
	private Indicator mIndicator;
	private View mPageStartView;
	private OnWelcomeClickListener mListener;
	private Context mContext;

	/**
	 * Callback the host implements to learn that the start control on the guide page was tapped.
	 */
	public interface OnWelcomeClickListener {
		void onStart();
	}

	public Welcome(Context context, int width, int height,
			OnWelcomeClickListener listener) {
		super(context);

		mContext = context;
		mListener = listener;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view with attachToRoot set to true, so the returned view is this
		// LinearLayout and the lookups below search its new children.
		View v = inflater.inflate(R.layout.welcome, this, true);

		mScrollLayout = (ScrollLayout) v.findViewById(R.id.welcome);

		mIndicator = (Indicator) v.findViewById(R.id.indicator);

		// Scale Indicator
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mIndicator
				.getLayoutParams();
		float indicator_bottom_margin = context.getResources().getDimension(
				R.dimen.indicator_bottom_margin);
		// The cast binds before the division, so a 61.5 px dimension becomes 61 and then 30 before
		// scaling.
		params.bottomMargin = ScaleUtils.scale((int) indicator_bottom_margin / 2);
		params.height = ScaleUtils.scale(50);
		mIndicator.setLayoutParams(params);

		// Guide pages are built only when this flag or needUpdateGuide is true.
		boolean firstStart = BTEngine.singleton().getConfig().IsFirstStart();
		boolean needUpdateGuide = false;
		if (firstStart || needUpdateGuide) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			ImageView view = new ImageView(context);
			view.setImageResource(R.drawable.welcome1);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mScrollLayout.addView(view, lp);

			view = new ImageView(context);
			view.setImageResource(R.drawable.welcome2);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mScrollLayout.addView(view, lp);

			view = new ImageView(context);
			view.setImageResource(R.drawable.welcome3);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mScrollLayout.addView(view, lp);

			// The guide page is the fourth child, index 3, which is the page number checked in
			// onPageSelected.
			View page4 = inflater.inflate(R.layout.guide_page, null);
			mScrollLayout.addView(page4);
			mPageStartView = page4.findViewById(R.id.page_start);

			FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mPageStartView
					.getLayoutParams();
			// The top margin is given in the same scaled units as the other sizes, so the start
			// control sits at a fixed proportion of the screen height.
			lParams.topMargin = ScaleUtils.scale(1040);
			mPageStartView.setLayoutParams(lParams);

			mScrollLayout.setScrollable(true);
			// Starts on the first image page.
			mScrollLayout.setToScreen(0);

			mIndicator.setVisibility(View.VISIBLE);

			mScrollLayout
					.setPageSelectListener(new ScrollLayout.OnPageSelectedListener() {

						@Override
						public void onPageSelected(int page) {
							mIndicator.setCurrentPage(
									page,
									R.drawable.indicator_dot_focused,
									R.drawable.indicator_dot_unfocused);

							// Index 3 is the guide page, because three image pages were added
							// before it.
							if (page == 3) {
								// The visibility check keeps a return visit to this page from
								// restarting the fade.
								if (mPageStartView.getVisibility() != View.VISIBLE) {
									AlphaAnimation mFadeInAnimation = new AlphaAnimation(
											0.0f, 1.0f);
									mFadeInAnimation.setDuration(1000);
									mFadeInAnimation
											.setAnimationListener(new Animation.AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {

												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {

												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													// The click listener is attached here, at the end of
													// the fade, so taps during the one-second fade-in do
													// nothing.
													mPageStartView
															.setOnClickListener(Welcome.this);
												}
											});
									mPageStartView
											.startAnimation(mFadeInAnimation);
									// Set after startAnimation so the control is shown while the
									// alpha animation runs.
									mPageStartView.setVisibility(View.VISIBLE);
								}
								mIndicator.setVisibility(View.GONE);
							} else {
								mIndicator.setVisibility(View.VISIBLE);
							}
						}
					});
		} else {
			mIndicator.setVisibility(View.GONE);
			mScrollLayout.setScrollable(false);

			// Jumps straight to the last child of the inflated layout, with no indicator and no
			// swiping.
			mScrollLayout.setToScreen(mScrollLayout.getChildCount() - 1);
		}

		int marginLeft = ScaleUtils.scale(8);
		// Called after the pages are added, so in the guide case the indicator gets one dot for
		// each of the four pages.
		mIndicator.setPageCount(mScrollLayout.getChildCount(),
				R.drawable.indicator_dot_focused,
				R.drawable.indicator_dot_unfocused, marginLeft);
	}

	/**
	 * Only the start control is handled, and only when a listener was supplied.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.page_start && mListener != null) {
			mListener.onStart();
		}
	}

	/**
	 * Drops every page from the scroll layout.
	 */
	public void destroy() {
		if (mScrollLayout != null) {
			mScrollLayout.removeAllViews();
		}
	}

}
