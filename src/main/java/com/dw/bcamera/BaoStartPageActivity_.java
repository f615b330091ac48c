/*
 * Extends BaoStartPageActivity to bind the activity_start_page views into the parent's fields,
 * send their clicks to dispatchClick, and move several parent methods onto other threads. onCreate
 * installs this instance's OnViewChangedNotifier while the parent's onCreate runs, restores the
 * previous one, then sets the layout. setContentView fires the notifier, which calls
 * onViewChanged; that binds the views and only then calls init(). Animation, welcome and loading
 * calls are posted to the main looper, while template loading and the resources update run on
 * BackgroundExecutor.
 */
package com.dw.bcamera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BaoStartPageActivity_ extends BaoStartPageActivity implements HasViews, OnViewChangedListener {

	/**
	 * Gets this activity as its listener in init_ and is fired by each setContentView overload
	 * below.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private Handler handler_ = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swapping the global notifier before init_ is what makes registerOnViewChangedListener
		// attach to this instance's notifier; restoring it afterwards sends later registrations
		// back to the previous one.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Set after super.onCreate, so the parent's onCreate runs with its view fields still null;
		// they are bound in onViewChanged.
		setContentView(R.layout.activity_start_page);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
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
		mBottomTwoBtnLayout = ((LinearLayout) hasViews.findViewById(R.id.sp_down_two));
		spButtonRl = ((RelativeLayout) hasViews.findViewById(R.id.sp_button));
		spSetting = ((ImageView) hasViews.findViewById(R.id.sp_setting_button));
		puzzleTv = ((TextView) hasViews.findViewById(R.id.puzzle_icon));
		videoTv = ((TextView) hasViews.findViewById(R.id.video_icon));
		photoTv = ((TextView) hasViews.findViewById(R.id.photo_icon));
		cameraTv = ((TextView) hasViews.findViewById(R.id.camera_icon));
		mLogoIv = ((ImageView) hasViews.findViewById(R.id.sp_logo));
		main = ((RelativeLayout) hasViews.findViewById(R.id.main));
		mBgIv = ((ImageView) hasViews.findViewById(R.id.startpage_background));
		shoufaIv = ((ImageView) hasViews.findViewById(R.id.iv_shoufa));
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				BaoStartPageActivity_.this.dispatchClick(view);
			}
		};
		// Views whose id is absent from the layout come back null and are skipped, so they get no
		// listener.
		int[] ids = new int[] { R.id.photo_icon, R.id.video_icon, R.id.camera_icon, R.id.puzzle_icon,
				R.id.sp_setting_button };
		for (int id : ids) {
			View view = hasViews.findViewById(id);
			if (view != null) {
				view.setOnClickListener(onClickListener);
			}
		}
		// Runs last, so the parent's init() sees every field above already bound and every
		// listener set.
		init();
	}

	@Override
	void launchAnimation() {
		// Always posts instead of calling directly, so even on the main thread the parent method
		// runs only after the current message finishes.
		handler_.post(new Runnable() {

			@Override
			public void run() {
				BaoStartPageActivity_.super.launchAnimation();
			}
		});
	}

	@Override
	void showWelcome() {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				BaoStartPageActivity_.super.showWelcome();
			}
		});
	}

	@Override
	protected void showLoading() {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				BaoStartPageActivity_.super.showLoading();
			}
		});
	}

	@Override
	protected void hideLoading() {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				BaoStartPageActivity_.super.hideLoading();
			}
		});
	}

	@Override
	void loadLocalTemplate() {
		// Any Throwable from the parent's method is handed to the thread's default uncaught
		// handler, so a failure surfaces as an uncaught exception instead of being dropped inside
		// the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

			@Override
			public void execute() {
				try {
					BaoStartPageActivity_.super.loadLocalTemplate();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void requestResourcesUpdate() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

			@Override
			public void execute() {
				try {
					BaoStartPageActivity_.super.requestResourcesUpdate();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
}
