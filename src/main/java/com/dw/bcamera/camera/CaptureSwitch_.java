/*
 * Concrete CaptureSwitch used at runtime. It inflates camera_bottom_switch_button into itself
 * once, then binds the three labels and runs initUI. Each constructor registers this instance with
 * its own OnViewChangedNotifier. onFinishInflate fires that notifier after inflating, and the
 * notifier calls onViewChanged.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CaptureSwitch_ extends CaptureSwitch implements HasViews,
		OnViewChangedListener {

	/**
	 * Keeps inflation to one pass when onFinishInflate is reached both from build and from the
	 * framework.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	/**
	 * Each constructor calls init_ so the listener is registered before any inflation.
	 */
	public CaptureSwitch_(Context context) {
		super(context);
		init_();
	}

	public CaptureSwitch_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public CaptureSwitch_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}

	/**
	 * For creation from code, where the framework never calls onFinishInflate. It is called here
	 * to inflate and bind.
	 */
	public static CaptureSwitch build(Context context) {
		CaptureSwitch_ instance = new CaptureSwitch_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.camera_bottom_switch_button, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	/**
	 * Puts this instance's notifier in the static slot only while registering, then restores the
	 * previous one.
	 */
	private void init_() {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public static CaptureSwitch build(Context context, AttributeSet attrs) {
		CaptureSwitch_ instance = new CaptureSwitch_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	public static CaptureSwitch build(Context context, AttributeSet attrs,
			int defStyle) {
		CaptureSwitch_ instance = new CaptureSwitch_(context, attrs, defStyle);
		instance.onFinishInflate();
		return instance;
	}

	/**
	 * Finds the three labels by id and then calls initUI, which reads them.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		right = ((TextView) hasViews.findViewById(R.id.right));
		left = ((TextView) hasViews.findViewById(R.id.left));
		center = ((TextView) hasViews.findViewById(R.id.center));
		initUI();
	}
}
