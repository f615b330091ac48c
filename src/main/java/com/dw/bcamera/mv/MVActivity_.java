/*
 * Subclass of MVActivity that reads dimensions and animations from resources, copies intent extras
 * into fields, and binds view fields and click and seek-bar listeners once a layout is set. It
 * also routes some methods to other threads: UI-touching ones are re-posted to the main looper,
 * while loadTemplate, loadMusic and loadLocalTemplate run on BackgroundExecutor. onCreate reads
 * resources and extras before super.onCreate, then sets the layout. The layout notifies
 * onViewChanged, which binds the views and ends by calling init().
 */
package com.dw.bcamera.mv;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.TitleBar;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MVActivity_ extends MVActivity implements HasViews, OnViewChangedListener {

	/**
	 * Collects the listener registered in init_ and fires onViewChanged every time any
	 * setContentView overload runs.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * Bound to the main looper, so methods posted through it run on the UI thread whichever thread
	 * calls them.
	 */
	private Handler handler_ = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The notifier swap wraps init_ and super.onCreate so that registerOnViewChangedListener
		// in init_ attaches this activity to its own notifier; the previous notifier is put back
		// afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Going through the overridden setContentView, this triggers onViewChanged, which binds
		// the views and calls init().
		setContentView(R.layout.activity_mv);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		Resources resources_ = this.getResources();
		// getDimension returns floats already converted to pixels for this device.
		mh_thumb_dim = resources_.getDimension(R.dimen.mh_thumb_dim);
		pef_edit_border = resources_.getDimension(R.dimen.pef_edit_border);
		pef_edit_right_margin = resources_.getDimension(R.dimen.pef_edit_right_margin);
		pef_edit_bottom_margin = resources_.getDimension(R.dimen.pef_edit_bottom_margin);
		mh_hori_list_item_space = resources_.getDimension(R.dimen.mh_hori_list_item_space);
		mLoadingAnim = AnimationUtils.loadAnimation(this, R.anim.photo_edit_load_anim);
		mSavingAnim = AnimationUtils.loadAnimation(this, R.anim.video_save_load_anim);
		// Extras are read last in init_, so doAfterExtrasInjection can rely on the resources read
		// above.
		injectExtras_();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each overload notifies after the layout is attached so findViewById in onViewChanged
		// sees the new views; setting another layout later binds every field and listener again
		// and calls init() again.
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

	@SuppressWarnings("unchecked")
	private void injectExtras_() {
		// Each key is copied only when present, so a missing extra keeps the field's current
		// value; a bare intent has null extras and copies nothing.
		Bundle extras_ = getIntent().getExtras();
		if (extras_ != null) {
			if (extras_.containsKey(KEY_VIDEO_LIST)) {
				videoList = ((ArrayList<String>) extras_.getSerializable(KEY_VIDEO_LIST));
			}
			if (extras_.containsKey(KEY_IS_FRONT_CAMERA_LIST)) {
				isFrontCameraList = ((ArrayList<Integer>) extras_.getSerializable(KEY_IS_FRONT_CAMERA_LIST));
			}
			if (extras_.containsKey(KEY_VIDEO_ORIENTATION_LIST)) {
				orientationList = ((ArrayList<Integer>) extras_.getSerializable(KEY_VIDEO_ORIENTATION_LIST));
			}
			if (extras_.containsKey(KEY_RECORD_DURATION)) {
				recordDuration = extras_.getInt(KEY_RECORD_DURATION);
			}
			if (extras_.containsKey(KEY_TRIM_RECT)) {
				trimRect = extras_.getParcelable(KEY_TRIM_RECT);
			}
			if (extras_.containsKey(KEY_FROM_CAMERA)) {
				mFromCamera = extras_.getBoolean(KEY_FROM_CAMERA);
			}
			if (extras_.containsKey(KEY_TRIM_START)) {
				trimStart = extras_.getInt(KEY_TRIM_START);
			}
			if (extras_.containsKey(KEY_TRIM_DURATION)) {
				trimDuration = extras_.getInt(KEY_TRIM_DURATION);
			}
			if (extras_.containsKey("launch_type")) {
				curLaunchType = extras_.getInt("launch_type");
			}
		}
		// Runs even when there are no extras, after all present keys have been copied.
		doAfterExtrasInjection();
	}

	@Override
	public void setIntent(Intent newIntent) {
		// A new intent re-runs the injection, overwriting only the fields whose keys it carries,
		// and calls doAfterExtrasInjection again.
		super.setIntent(newIntent);
		injectExtras_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// An id missing from the layout leaves its field null; the cast fails only if a view of
		// another type has that id.
		mBtmTopLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_top));
		mBottomLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_bottom));
		displayContainer = ((RelativeLayout) hasViews.findViewById(R.id.displayContainer));
		renderView = ((SurfaceView) hasViews.findViewById(R.id.renderView));
		imageView = ((ImageView) hasViews.findViewById(R.id.imageView));
		titleBar = ((TitleBar) hasViews.findViewById(R.id.title_bar));
		titleBar1 = ((TitleBar) hasViews.findViewById(R.id.title_bar1));
		playIcon = ((ImageView) hasViews.findViewById(R.id.playIcon));
		mProgress = hasViews.findViewById(R.id.loadAnimView);
		mProgressIv = ((ImageView) hasViews.findViewById(R.id.progressIv));
		mProgressTv = ((TextView) hasViews.findViewById(R.id.progress_text));
		mFilterBtn = ((Button) hasViews.findViewById(R.id.btn_filter));
		mMvBtn = ((Button) hasViews.findViewById(R.id.btn_mv));
		mFilterLineIv = ((ImageView) hasViews.findViewById(R.id.line_filter_iv));
		mMvLineIv = ((ImageView) hasViews.findViewById(R.id.line_mv_iv));
		mMusicBtn = ((ImageView) hasViews.findViewById(R.id.iv_music));
		mHorListViewMV = ((HorizontalListView) hasViews.findViewById(R.id.hlv_mv));
		mHorListViewFilter = ((HorizontalListView) hasViews.findViewById(R.id.hlv_filter));
		musicLayout = ((LinearLayout) hasViews.findViewById(R.id.music_view));
		mMusicFullLv = ((ListView) hasViews.findViewById(R.id.music_full_lv));
		mMusicLv = ((ListView) hasViews.findViewById(R.id.music_lv));
		mMusicMoreView = ((RelativeLayout) hasViews.findViewById(R.id.music_more));
		mSeekbarView = ((RelativeLayout) hasViews.findViewById(R.id.music_seekbar_view));
		mMusicMoreTv = ((TextView) hasViews.findViewById(R.id.music_more_tv));
		mOriVoiceTv = ((TextView) hasViews.findViewById(R.id.ori_voice_tv));
		mSoundPercentTv = ((TextView) hasViews.findViewById(R.id.soundtrack_tv));
		audioTrackSb = ((SeekBar) hasViews.findViewById(R.id.music_adjust_sb));
		mOkIv = ((ImageView) hasViews.findViewById(R.id.music_select_ok));
		mMoreMusicFullView = ((LinearLayout) hasViews.findViewById(R.id.music_more_full_view));
		{
			// Listeners are attached only to views that exist, so a layout without one of these
			// ids simply lacks that action.
			View view = hasViews.findViewById(R.id.btn_mv);
			if (view != null) {
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						MVActivity_.this.lovelyBtnClick();
					}
				});
			}
		}
		{
			View view = hasViews.findViewById(R.id.btn_filter);
			if (view != null) {
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						MVActivity_.this.filterBtnClick();
					}
				});
			}
		}
		{
			View view = hasViews.findViewById(R.id.iv_music);
			if (view != null) {
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						MVActivity_.this.launchMusic();
					}
				});
			}
		}
		{
			View view = hasViews.findViewById(R.id.music_select_ok);
			if (view != null) {
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						MVActivity_.this.okClick();
					}
				});
			}
		}
		// One listener serves both the more row and its text, passing the clicked view through to
		// moreItemClick.
		OnClickListener moreListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				MVActivity_.this.moreItemClick(view);
			}
		};
		for (int id : new int[] { R.id.music_more, R.id.music_more_tv }) {
			View view = hasViews.findViewById(id);
			if (view != null) {
				view.setOnClickListener(moreListener);
			}
		}
		OnClickListener playListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				MVActivity_.this.playControl(view);
			}
		};
		// Tapping either the render surface or the play icon calls playControl with the view that
		// was tapped.
		for (int id : new int[] { R.id.renderView, R.id.playIcon }) {
			View view = hasViews.findViewById(id);
			if (view != null) {
				view.setOnClickListener(playListener);
			}
		}
		{
			// Only progress changes are forwarded, whether they come from the user or from code;
			// touch start and stop do nothing.
			final SeekBar view = ((SeekBar) hasViews.findViewById(R.id.music_adjust_sb));
			if (view != null) {
				view.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						MVActivity_.this.onProgressChangeOnSeekBar(seekBar, progress);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
			}
		}
		// init() runs only after every field and listener above has been set.
		init();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After MVActivity has handled the result, request code 2 also passes its result code to
		// saveResult; other codes get nothing more here.
		switch (requestCode) {
			case 2:
				MVActivity_.this.saveResult(resultCode);
				break;
		}
	}

	@Override
	void updateImageView(final Bitmap bm) {
		// Posted even when already on the main thread, so the update runs after the current
		// message rather than during this call; the bitmap is captured as passed.
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.updateImageView(bm);
			}
		});
	}

	@Override
	void playVideo(final boolean intialPos) {
		// Both playVideo overloads post to the same handler, so quick successive calls run in the
		// order they were made.
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.playVideo(intialPos);
			}
		});
	}

	@Override
	void playVideo(final boolean intialPos, final int originAudioTrackVolume) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.playVideo(intialPos, originAudioTrackVolume);
			}
		});
	}

	@Override
	void showMusicView(final boolean show) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.showMusicView(show);
			}
		});
	}

	@Override
	void updateThumb(final V2ResData data, final Bitmap bitmap, final int position) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.updateThumb(data, bitmap, position);
			}
		});
	}

	@Override
	protected void initBottomUI() {
		// Deferred like the rest, so the bottom UI is not built yet when this call returns.
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.initBottomUI();
			}
		});
	}

	@Override
	void refreshAdapter() {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.refreshAdapter();
			}
		});
	}

	@Override
	void showImageViewCover(final boolean show) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.showImageViewCover(show);
			}
		});
	}

	@Override
	void showSavingProgress(final boolean show) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.showSavingProgress(show);
			}
		});
	}

	@Override
	void showLoading(final boolean show) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.showLoading(show);
			}
		});
	}

	@Override
	void showPlayIcon(final boolean show) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.showPlayIcon(show);
			}
		});
	}

	@Override
	protected void initListView() {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.initListView();
			}
		});
	}

	@Override
	void refreshMoreMusicAdapter() {
		// Adapter refreshes are posted too, which keeps them in order with the other posted UI
		// calls.
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.refreshMoreMusicAdapter();
			}
		});
	}

	@Override
	void refreshLocalMusicAdapter() {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.refreshLocalMusicAdapter();
			}
		});
	}

	@Override
	void refreshHlvUI(final int type) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				MVActivity_.super.refreshHlvUI(type);
			}
		});
	}

	@Override
	protected void loadTemplate() {
		// Runs the inherited load on a BackgroundExecutor thread and returns at once, before
		// loading has finished.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

			@Override
			public void execute() {
				try {
					MVActivity_.super.loadTemplate();
				} catch (Throwable e) {
					// A throwable is handed to the thread's default uncaught-exception handler, so
					// a failed load is reported as a crash rather than lost inside the executor.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	protected void loadMusic() {
		// Like loadTemplate, the music load runs on a background task and returns before it
		// completes.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

			@Override
			public void execute() {
				try {
					MVActivity_.super.loadMusic();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void loadLocalTemplate() {
		// Same background pattern for the local templates, with failures routed to the default
		// handler.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

			@Override
			public void execute() {
				try {
					MVActivity_.super.loadLocalTemplate();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
}
