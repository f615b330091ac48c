/*
 * Shows one share entry by inflating R.layout.share_item into itself and then binding its image
 * and title fields from the inflated children. The constructor registers the view with its own
 * OnViewChangedNotifier. The first onFinishInflate, whether from build or from XML inflation, then
 * fires that notifier, and onViewChanged binds the fields and calls initViewDimen.
 */
package com.dw.bcamera.share;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShareItem_ extends ShareItem implements HasViews, OnViewChangedListener {

	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public ShareItem_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static ShareItem build(Context context, AttributeSet attrs) {
		ShareItem_ instance = new ShareItem_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		// The flag limits inflation to one pass even when both build and the framework call
		// onFinishInflate.
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.share_item, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// This view's notifier is current only long enough to register itself, then the previous
		// one is restored.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		image = ((ImageView) hasViews.findViewById(R.id.share_item_img));
		title = ((TextView) hasViews.findViewById(R.id.share_item_txt));
		initViewDimen();
	}
}
