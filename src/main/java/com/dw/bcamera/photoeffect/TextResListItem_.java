/*
 * Row view that fills itself with the v2res_list_item layout and sets textview. Each constructor
 * calls init_, which registers the view as the listener on its own notifier. The build methods
 * construct the view and call onFinishInflate straight away. That inflates the layout once and
 * notifies onViewChanged, which finds tv_list_item. The alreadyInflated_ flag makes later
 * onFinishInflate calls skip inflating, so the layout is never added twice.
 */
package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TextResListItem_ extends TextResListItem
		implements HasViews, OnViewChangedListener {
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public TextResListItem_(Context context) {
		super(context);
		init_();
	}

	public TextResListItem_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public TextResListItem_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}

	public static TextResListItem build(Context context) {
		TextResListItem_ instance = new TextResListItem_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.v2res_list_item, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	/**
	 * The shared notifier is swapped for this view's own notifier just while registering, then put
	 * back. That way the registration lands only on this instance's notifier.
	 */
	private void init_() {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public static TextResListItem build(Context context, AttributeSet attrs) {
		TextResListItem_ instance = new TextResListItem_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	public static TextResListItem build(Context context, AttributeSet attrs,
			int defStyle) {
		TextResListItem_ instance = new TextResListItem_(context, attrs,
				defStyle);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Runs after the layout has been inflated, so the lookup finds the inflated TextView.
		textview = (TextView) hasViews.findViewById(R.id.tv_list_item);
	}
}
