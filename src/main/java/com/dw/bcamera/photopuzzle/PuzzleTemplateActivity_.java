/*
 * Supplies the AndroidAnnotations wiring for PuzzleTemplateActivity. It reads the photo-list
 * extra, binds the views and category clicks once the layout is set, then calls init, and it sends
 * editor results to onPuzzleResult. onCreate puts this instance's notifier in place while
 * super.onCreate runs, so the listener registered in init_ goes to it, and restores the previous
 * notifier afterwards. Every setContentView overload notifies, so setting content again binds the
 * views and runs init again.
 */
package com.dw.bcamera.photopuzzle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.dw.bcamera.widget.TitleBar;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.ArrayList;

public final class PuzzleTemplateActivity_ extends PuzzleTemplateActivity implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// The layout is set only after super.onCreate. This call fires onViewChanged and therefore
		// init, and the view fields are null before it.
		setContentView(R.layout.activity_puzzle_template);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectExtras_();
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

	@SuppressWarnings("unchecked")
	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		if (extras_ != null) {
			if (extras_.containsKey("puzzle_file_list")) {
				// Read as a Serializable. A missing key leaves mFileList unchanged.
				mFileList = ((ArrayList<String>) extras_.getSerializable("puzzle_file_list"));
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		// Reads the extras again, so a new intent replaces the photo list.
		injectExtras_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		mTitleBar = ((TitleBar) hasViews.findViewById(R.id.title_bar));
		mClassicTv = ((TextView) hasViews.findViewById(R.id.puzzle_classic));
		mPithilyTv = ((TextView) hasViews.findViewById(R.id.puzzle_pithily));
		mPosterTv = ((TextView) hasViews.findViewById(R.id.puzzle_poster));
		mListView = ((ListView) hasViews.findViewById(R.id.puzzle_template_list));
		// The three category tabs share one listener, and any id missing from the layout is
		// skipped.
		int[] categoryIds = new int[] { R.id.puzzle_classic, R.id.puzzle_pithily, R.id.puzzle_poster };
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				PuzzleTemplateActivity_.this.onClickCategory(view);
			}
		};
		for (int id : categoryIds) {
			View view = hasViews.findViewById(id);
			if (view != null) {
				view.setOnClickListener(onClickListener);
			}
		}
		// init runs only after every view field and click listener is set.
		init();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only REQUEST_PHOTO_PUZZLE is routed here; other request codes are handled only by the
		// superclass.
		switch (requestCode) {
			case PuzzleTemplateActivity.REQUEST_PHOTO_PUZZLE:
				PuzzleTemplateActivity_.this.onPuzzleResult(resultCode, data);
				break;
		}
	}
}
