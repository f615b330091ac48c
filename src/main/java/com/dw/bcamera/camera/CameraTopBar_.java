/*
 * Extends CameraTopBar so that it inflates camera_top_bar into itself, binds the four rotate views
 * into the parent's fields and then calls initUI. The constructor registers this view with its own
 * notifier; onFinishInflate inflates the layout and fires that notifier, which triggers
 * onViewChanged.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.util.AttributeSet;

import com.dw.bcamera.widget.RotateImageView;
import com.dw.bcamera.widget.RotateTextView;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CameraTopBar_ extends CameraTopBar implements
		HasViews, OnViewChangedListener {

	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public CameraTopBar_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	/**
	 * For creating the bar from code: onFinishInflate is called by hand here, since the framework
	 * calls it only for views inflated from XML.
	 */
	public static CameraTopBar build(Context context, AttributeSet attrs) {
		CameraTopBar_ instance = new CameraTopBar_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		// The flag limits inflation to one pass even if onFinishInflate is reached more than once;
		// super.onFinishInflate still runs every time.
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.camera_top_bar, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// Swaps in this view's notifier only for the registration, then restores the previous one.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		topLeftIndicator = ((RotateImageView) hasViews
				.findViewById(R.id.topLeftIndicator));
		topCenterTitle = ((RotateTextView) hasViews
				.findViewById(R.id.topCenterTitle));
		topRightIndicator = ((RotateImageView) hasViews
				.findViewById(R.id.topRightIndicator));
		topRightGrid = ((RotateImageView) hasViews
				.findViewById(R.id.topRightGrid));
		initUI();
	}
}
