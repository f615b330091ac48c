/*
 * Subclass of HoriListItem that inflates R.layout.hori_list_item into itself and fills the public
 * view fields once that is done. Each constructor registers the instance with its own notifier.
 * onFinishInflate inflates the layout and fires that notifier, which calls onViewChanged to look
 * up the views. The build factories call onFinishInflate at once, so code-created items have their
 * views ready; items made from XML get that call from the framework instead.
 */
package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dw.bcamera.widget.RoundProgressBar;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HoriListItem_ extends HoriListItem implements HasViews, OnViewChangedListener {

	/**
	 * Guards against inflating the layout twice when onFinishInflate is called both by build and
	 * by the framework.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public HoriListItem_(Context context) {
		super(context);
		init_();
	}

	public HoriListItem_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public HoriListItem_(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init_();
	}

	public static HoriListItem build(Context context) {
		HoriListItem_ instance = new HoriListItem_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.hori_list_item, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// The current notifier is swapped in only for the registration and then put back, so this
		// listener lands on this instance's notifier alone.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public static HoriListItem build(Context context, AttributeSet attrs) {
		HoriListItem_ instance = new HoriListItem_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	public static HoriListItem build(Context context, AttributeSet attrs, int defStyleAttr) {
		HoriListItem_ instance = new HoriListItem_(context, attrs, defStyleAttr);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Runs after inflation; until then image, downloadIcon and progress stay null.
		image = ((ImageView) hasViews.findViewById(R.id.img_list_item));
		downloadIcon = ((ImageView) hasViews.findViewById(R.id.ic_download));
		progress = ((RoundProgressBar) hasViews.findViewById(R.id.progress));
	}
}
