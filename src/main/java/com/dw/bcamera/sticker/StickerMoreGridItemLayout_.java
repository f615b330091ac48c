/*
 * A concrete StickerMoreGridItemLayout that inflates sticker_more_grid_item and binds its views.
 * Each constructor registers the view with its own notifier through init_. build constructs the
 * view and calls onFinishInflate, which inflates once and fires the notifier. That calls
 * onViewChanged, which binds itemImage and container and then runs initUI, so a view from build is
 * already sized.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StickerMoreGridItemLayout_ extends StickerMoreGridItemLayout implements HasViews, OnViewChangedListener {

	/**
	 * This guard keeps the layout from being inflated twice when onFinishInflate is called by
	 * build and again by the framework; a second inflate would add a duplicate set of children.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public StickerMoreGridItemLayout_(Context context) {
		super(context);
		init_();
	}

	public StickerMoreGridItemLayout_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public StickerMoreGridItemLayout_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}

	public static StickerMoreGridItemLayout build(Context context) {
		StickerMoreGridItemLayout_ instance = new StickerMoreGridItemLayout_(context);
		// A view built in code gets no onFinishInflate call from the framework; without this call
		// it has no children, the fields stay null and initUI never runs.
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.sticker_more_grid_item, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// The static current notifier is swapped for this view's own while it registers, then put
		// back, so the registration stays tied to this instance and other views' notifiers are
		// unchanged.
		OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier_);
	}

	public static StickerMoreGridItemLayout build(Context context, AttributeSet attrs) {
		StickerMoreGridItemLayout_ instance = new StickerMoreGridItemLayout_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	public static StickerMoreGridItemLayout build(Context context, AttributeSet attrs, int defStyle) {
		StickerMoreGridItemLayout_ instance = new StickerMoreGridItemLayout_(context, attrs, defStyle);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		itemImage = ((ImageView) hasViews.findViewById(R.id.gridview_item_image));
		container = ((RelativeLayout) hasViews.findViewById(R.id.container));
		// initUI must come after both lookups, since it reads container and itemImage; calling it
		// earlier would throw on null fields.
		initUI();
	}

}
