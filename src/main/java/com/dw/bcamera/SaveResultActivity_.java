/*
 * Extends SaveResultActivity to load its two zoom animations, bind the activity_save_result views
 * into the parent's fields and route clicks: the share buttons go to performClick, the thumbnail
 * to performThumbClick and the enlarged image to performLargeViewClick. onCreate swaps in this
 * instance's notifier while init_ and the parent's onCreate run, then restores the old one and
 * sets the layout. That setContentView fires onViewChanged, which binds everything and calls
 * init() last.
 */
package com.dw.bcamera;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.widget.RoundedImageView;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcamera.widget.ZoomImageView;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SaveResultActivity_ extends SaveResultActivity implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swapping the global notifier first is what makes the registration in init_ land on this
		// instance's notifier.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		setContentView(R.layout.activity_save_result);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// Loaded before super.onCreate, so both animations are ready for the parent's onCreate,
		// while the view fields stay null until the layout is set.
		animShowLarge = AnimationUtils.loadAnimation(this, R.anim.save_result_scale_anim);
		animHideLarge = AnimationUtils.loadAnimation(this, R.anim.save_result_largeview_anim);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		root = ((RelativeLayout) hasViews.findViewById(R.id.root));
		titleBar = ((TitleBar) hasViews.findViewById(R.id.title_bar));
		// saveDoneText and textSaveDone both take the view with id tv_save_done, so both fields
		// point at one TextView.
		saveDoneText = ((TextView) hasViews.findViewById(R.id.tv_save_done));
		iconLayout = ((LinearLayout) hasViews.findViewById(R.id.iconLayout));
		shareLayout = ((LinearLayout) hasViews.findViewById(R.id.share_layout));
		shareLayoutVideo = ((LinearLayout) hasViews.findViewById(R.id.share_layout_video));
		shareTo = ((TextView) hasViews.findViewById(R.id.share_to));
		videoIcon = ((ImageView) hasViews.findViewById(R.id.videoplay));
		mThumbIv = ((RoundedImageView) hasViews.findViewById(R.id.iv_thumb));
		mZoomIv = ((ZoomImageView) hasViews.findViewById(R.id.zoomIv));
		mShareQQTv = ((TextView) hasViews.findViewById(R.id.tv_share_qq));
		textSaveDone = ((TextView) hasViews.findViewById(R.id.tv_save_done));
		mShareWeiboTv = ((TextView) hasViews.findViewById(R.id.tv_share_sina));
		mShareWchatTv = ((TextView) hasViews.findViewById(R.id.tv_share_wchat));
		mShareWchatTlTv = ((TextView) hasViews.findViewById(R.id.tv_share_wchat_timeline));
		mShareQbb6Image = ((TextView) hasViews.findViewById(R.id.tv_share_qbb6_img));
		// mShareQbb6Video and textShare2Qbb6Video likewise refer to the same view,
		// tv_share_qbb6_video.
		mShareQbb6Video = ((TextView) hasViews.findViewById(R.id.tv_share_qbb6_video));
		textShare2Qbb6Video = ((TextView) hasViews.findViewById(R.id.tv_share_qbb6_video));
		thumbLayout = ((RelativeLayout) hasViews.findViewById(R.id.thumbLayout));
		// All six share buttons go to one listener; performClick tells them apart by the clicked
		// view. Ids missing from the layout are skipped.
		int[] shareIds = new int[] { R.id.tv_share_wchat, R.id.tv_share_wchat_timeline, R.id.tv_share_qq,
				R.id.tv_share_sina, R.id.tv_share_qbb6_img, R.id.tv_share_qbb6_video };
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				SaveResultActivity_.this.performClick(view);
			}
		};
		for (int id : shareIds) {
			View view = hasViews.findViewById(id);
			if (view != null) {
				view.setOnClickListener(onClickListener);
			}
		}
		// The null checks let a layout without the thumbnail or zoom view still bind; such a view
		// simply gets no click handler.
		if (mThumbIv != null) {
			mThumbIv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					SaveResultActivity_.this.performThumbClick();
				}
			});
		}
		if (mZoomIv != null) {
			mZoomIv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					SaveResultActivity_.this.performLargeViewClick();
				}
			});
		}
		// Runs after every field and listener above is in place.
		init();
	}
}
