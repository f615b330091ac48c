/*
 * A concrete StickerListItem that inflates its own layout and binds its views. Each constructor
 * registers the view with its own notifier through init_. build then constructs the view and calls
 * onFinishInflate, which inflates sticker_list_item once and fires the notifier, and that calls
 * onViewChanged to fill image. The same flow runs when the framework inflates the view from XML
 * and calls onFinishInflate itself.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StickerListItem_ extends StickerListItem implements HasViews, OnViewChangedListener {

	/**
	 * This guard keeps the layout from being inflated twice when onFinishInflate is called by
	 * build and again by the framework; a second inflate would add a duplicate set of children.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public StickerListItem_(Context context) {
		super(context);
		init_();
	}

	public StickerListItem_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public StickerListItem_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}

	public static StickerListItem build(Context context) {
		StickerListItem_ instance = new StickerListItem_(context);
		// A view built in code gets no onFinishInflate call from the framework, so without this
		// call it would have no children and image would stay null.
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.sticker_list_item, this);
			// Firing the notifier runs onViewChanged, which binds image from the views just
			// inflated.
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// The static current notifier is swapped for this view's own while it registers, then put
		// back. This keeps the registration tied to this instance and leaves other views'
		// notifiers as they were.
		OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier_);
	}

	public static StickerListItem build(Context context, AttributeSet attrs) {
		StickerListItem_ instance = new StickerListItem_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	public static StickerListItem build(Context context, AttributeSet attrs, int defStyle) {
		StickerListItem_ instance = new StickerListItem_(context, attrs, defStyle);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Looked up on the freshly inflated children; it is null if sticker_list_item has no
		// img_list_item.
		image = ((ImageView) hasViews.findViewById(R.id.img_list_item));
	}

}
