/*
 * Activity subclass that binds PhotoPuzzleActivity's fields to R.layout.activity_photo_puzzle,
 * wires its click and seek bar handlers, and moves work between threads. onCreate registers this
 * object on its own notifier, loads the saving animation and template text colors, runs the
 * superclass onCreate and then sets the content view. Each setContentView overload fires
 * onViewChanged, which binds the fields, attaches the listeners and finally calls init. loadEffect
 * runs on a BackgroundExecutor task. The update and show methods post their superclass versions to
 * the main looper, so background code can call them and the UI change happens later on the UI
 * thread.
 */
package com.dw.bcamera.photopuzzle;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.TextContainerLayout;
import com.dw.bcamera.widget.TitleBar;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhotoPuzzleActivity_ extends PhotoPuzzleActivity implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * Main-looper handler, so every posted superclass call runs on the UI thread.
	 */
	private Handler handler_ = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swapped in before init_ so its registration reaches this activity's notifier; it is
		// restored after the superclass onCreate.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		setContentView(R.layout.activity_photo_puzzle);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// Animation and colors are loaded before super.onCreate, so the superclass can use them
		// from its first line.
		Resources resources_ = this.getResources();
		mSavingAnim = AnimationUtils.loadAnimation(this, R.anim.video_save_load_anim);
		mTemplateTxtSelColor = resources_.getColor(R.color.text_puzzle_template_selected);
		mTemplateTexUnSelColor = resources_.getColor(R.color.text_puzzle_template_unselected);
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
		mBottomBar = ((ViewGroup) hasViews.findViewById(R.id.bottom_bar));
		mPuzzleClassicTv = ((TextView) hasViews.findViewById(R.id.puzzle_classic));
		mPuzzlePithilyTv = ((TextView) hasViews.findViewById(R.id.puzzle_pithily));
		mPuzzlePosterTv = ((TextView) hasViews.findViewById(R.id.puzzle_poster));
		mTitleBar = ((TitleBar) hasViews.findViewById(R.id.title_bar));
		mPuzzleView = ((PuzzleView) hasViews.findViewById(R.id.puzzle_view));
		mPuzzleTxtLayout = ((TextContainerLayout) hasViews.findViewById(R.id.puzzle_text));
		mPuzzleDecorLayout = ((PuzzleDecorLayout) hasViews.findViewById(R.id.puzzle_decorator));
		mPuzzleBlingIv = ((ImageView) hasViews.findViewById(R.id.puzzle_bling_cover));
		mPuzzleShadowIv = ((ImageView) hasViews.findViewById(R.id.puzzle_shadow));
		mRenderView = ((SurfaceView) hasViews.findViewById(R.id.puzzle_render_view));
		mPuzzleToolBar = ((RelativeLayout) hasViews.findViewById(R.id.puzzle_tool_bar));
		mPuzzleEffectBar = ((LinearLayout) hasViews.findViewById(R.id.puzzle_effect_bar));
		mPuzzleEditArea = ((RelativeLayout) hasViews.findViewById(R.id.puzzle_edit_area));
		mPuzzleToolArea = ((RelativeLayout) hasViews.findViewById(R.id.puzzle_tool_area));
		mEffectListView = ((HorizontalListView) hasViews.findViewById(R.id.puzzle_effect_list));
		mEffectProgressRl = ((RelativeLayout) hasViews.findViewById(R.id.rl_progress_value));
		mEffectProgressTv = ((TextView) hasViews.findViewById(R.id.progress_value_tv));
		mEffectSeekBar = ((SeekBar) hasViews.findViewById(R.id.effect_progress_bar));
		mSavingProgress = hasViews.findViewById(R.id.loadAnimView);
		mProgressTv = ((TextView) hasViews.findViewById(R.id.progress_text));
		mProgressIv = ((ImageView) hasViews.findViewById(R.id.progressIv));
		// One listener serves the three category tabs; onClickTempleCategory tells them apart by
		// the view passed in.
		OnClickListener categoryListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				PhotoPuzzleActivity_.this.onClickTempleCategory(view);
			}
		};
		for (int id : new int[] { R.id.puzzle_classic, R.id.puzzle_pithily, R.id.puzzle_poster }) {
			View view = hasViews.findViewById(id);
			if (view != null) {
				view.setOnClickListener(categoryListener);
			}
		}
		// The left and right arrows share one handler, which gets the clicked view.
		OnClickListener directoryListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				PhotoPuzzleActivity_.this.onClickTempleDirectory(view);
			}
		};
		for (int id : new int[] { R.id.puzzle_left, R.id.puzzle_right }) {
			View view = hasViews.findViewById(id);
			if (view != null) {
				view.setOnClickListener(directoryListener);
			}
		}
		{
			View view = hasViews.findViewById(R.id.puzzle_auto_beauty);
			if (view != null) {
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						PhotoPuzzleActivity_.this.onClickAutoBeauty(view);
					}
				});
			}
		}
		{
			View view = hasViews.findViewById(R.id.puzzle_effect);
			if (view != null) {
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						PhotoPuzzleActivity_.this.onClickEffect(view);
					}
				});
			}
		}
		{
			View view = hasViews.findViewById(R.id.puzzle_rotate);
			if (view != null) {
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						PhotoPuzzleActivity_.this.onClickRotate(view);
					}
				});
			}
		}
		{
			View view = hasViews.findViewById(R.id.puzzle_change_photo);
			if (view != null) {
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						PhotoPuzzleActivity_.this.onClickChangePhoto(view);
					}
				});
			}
		}
		{
			View view = hasViews.findViewById(R.id.puzzle_effect_bar_down);
			if (view != null) {
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						PhotoPuzzleActivity_.this.onClickEffectBarDown(view);
					}
				});
			}
		}
		{
			// 2131230960 (@SeekBarProgressChange) is R.id.effect_progress_bar, pinned in res/values/public.xml:
			// one listener serves the handlers of both ids
			final SeekBar view = ((SeekBar) hasViews.findViewById(R.id.effect_progress_bar));
			if (view != null) {
				// For each event, the effect handler runs first and the generic handler second.
				view.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						PhotoPuzzleActivity_.this.onEffectSeekBarProgressChanged(seekBar, progress);
						PhotoPuzzleActivity_.this.onProgressChangeOnSeekBar(seekBar, progress);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						PhotoPuzzleActivity_.this.onEffectSeekBarTouchStart(seekBar);
						PhotoPuzzleActivity_.this.onStartTrackingTouch(seekBar);
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						PhotoPuzzleActivity_.this.onEffectSeekBarTouchStop(seekBar);
						PhotoPuzzleActivity_.this.onStopTrackingTouch(seekBar);
					}
				});
			}
		}
		// Called last, so init sees every bound field and listener.
		init();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass runs first; then request code 1 goes to onReturnFromSelectPhoto, and any
		// other code gets nothing more.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				PhotoPuzzleActivity_.this.onReturnFromSelectPhoto(resultCode, data);
				break;
		}
	}

	@Override
	void loadEffect() {
		// Runs the superclass loadEffect off the UI thread and returns at once.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					PhotoPuzzleActivity_.super.loadEffect();
				} catch (Throwable e) {
					// Any throwable from the task is handed to the default uncaught-exception
					// handler instead of being lost on the worker thread.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void updateEffectListView() {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				PhotoPuzzleActivity_.super.updateEffectListView();
			}
		});
	}

	@Override
	void updateThumb(final ThemeDataNew data, final Bitmap bm, final int index) {
		// Arguments are captured as finals and used when the posted runnable runs, not when this
		// method is called.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				PhotoPuzzleActivity_.super.updateThumb(data, bm, index);
			}
		});
	}

	@Override
	void updatePuzzleBitmap(final String file, final String tag, final boolean mask, final boolean reset,
			final Bitmap bitmap) {
		// The bitmap is passed by reference, so it is the same object the caller holds when the
		// posted call runs.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				PhotoPuzzleActivity_.super.updatePuzzleBitmap(file, tag, mask, reset, bitmap);
			}
		});
	}

	@Override
	void applyEffect(final ThemeDataNew effect, final int index) {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				PhotoPuzzleActivity_.super.applyEffect(effect, index);
			}
		});
	}

	@Override
	void updateProgess(final ThemeDataNew data, final int index, final int progress) {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				PhotoPuzzleActivity_.super.updateProgess(data, index, progress);
			}
		});
	}

	@Override
	void refeshList() {
		// Posting keeps list refreshes in the order they were requested on the main thread.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				PhotoPuzzleActivity_.super.refeshList();
			}
		});
	}

	@Override
	void showSavingView(final boolean visible) {
		// Visibility changes from any thread are applied on the UI thread.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				PhotoPuzzleActivity_.super.showSavingView(visible);
			}
		});
	}

	@Override
	void showLoadingView(final boolean visible) {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				PhotoPuzzleActivity_.super.showLoadingView(visible);
			}
		});
	}

	@Override
	void showTemplateDirectory() {
		// Posted like the other UI updates, so the directory appears after any work already queued
		// on the main thread.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				PhotoPuzzleActivity_.super.showTemplateDirectory();
			}
		});
	}
}
