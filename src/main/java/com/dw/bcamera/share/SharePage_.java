/*
 * Builds the share page by inflating R.layout.share_page into itself, then binds four ShareItem
 * children and calls init once they are set. The constructor registers this view as listener on a
 * private notifier. The first onFinishInflate inflates and notifies, which runs onViewChanged.
 * Later calls skip inflation because of the alreadyInflated_ flag.
 */
package com.dw.bcamera.share;

import android.content.Context;
import android.util.AttributeSet;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SharePage_ extends SharePage implements HasViews, OnViewChangedListener {

	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public SharePage_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static SharePage build(Context context, AttributeSet attrs) {
		SharePage_ instance = new SharePage_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.share_page, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A field stays null for any id missing from the layout, since findViewById then returns
		// null and the cast passes null through.
		share_wechat = ((ShareItem) hasViews.findViewById(R.id.share_wechat));
		share_wechat_timeline = ((ShareItem) hasViews.findViewById(R.id.share_wechat_timeline));
		share_qq = ((ShareItem) hasViews.findViewById(R.id.share_qq));
		share_sina = ((ShareItem) hasViews.findViewById(R.id.share_sina));
		init();
	}
}
