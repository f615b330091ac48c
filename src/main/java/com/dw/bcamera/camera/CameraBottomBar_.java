/*
 * Concrete CameraBottomBar used at runtime. It inflates camera_bottom_bar into itself once, then
 * binds the annotated fields and runs initUI through an OnViewChangedNotifier. The constructor
 * registers this instance with its own notifier. onFinishInflate later inflates and fires that
 * notifier, which calls onViewChanged.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dw.bcamera.widget.RotateImageView;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CameraBottomBar_ extends CameraBottomBar implements
		HasViews, OnViewChangedListener {

	/**
	 * Guards against inflating twice when both build and the framework call onFinishInflate.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	/**
	 * init_ must run here, before any inflation, so the listener is registered by the time the
	 * notifier fires.
	 */
	public CameraBottomBar_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	/**
	 * For creation from code. With no XML inflation, the framework never calls onFinishInflate, so
	 * it is called here to inflate and bind.
	 */
	public static CameraBottomBar build(Context context, AttributeSet attrs) {
		CameraBottomBar_ instance = new CameraBottomBar_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.camera_bottom_bar, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	/**
	 * Swaps this instance's notifier into the library's static slot just long enough to register
	 * itself, then restores the previous one so other views' registrations are unaffected.
	 */
	private void init_() {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	/**
	 * Looks up each child by id in the freshly inflated layout. initUI must come last because it
	 * reads these fields.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		bottomLeftIndicator = ((RotateImageView) hasViews
				.findViewById(R.id.bottomLeftIndicator));
		bottomCenterFrame = ((RotateImageView) hasViews
				.findViewById(R.id.bottomCenterFrame));
		bottomRightIndicator = ((RotateImageView) hasViews
				.findViewById(R.id.bottomRightIndicator));
		bottomCenterIndicator = ((RelativeLayout) hasViews
				.findViewById(R.id.bottomCenterIndicator));
		bottomCenterRecord = ((RotateImageView) hasViews
				.findViewById(R.id.bottomCenterRecord));
		bottomCenterCapture = ((RotateImageView) hasViews
				.findViewById(R.id.bottomCenterCapture));
		initUI();
	}
}
