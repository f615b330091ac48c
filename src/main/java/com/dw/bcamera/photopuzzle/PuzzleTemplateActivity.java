/*
 * Lists the photo-puzzle templates that fit the chosen photos and opens PhotoPuzzleActivity_ with
 * the one the user taps. init first resets the shared PuzzleTemplateMgr singleton to the photo
 * count. selectCategory then copies one category's list into mTemplates and redraws
 * TemplateAdapter, which packs two or three templates into each list row. A tapped template that
 * is not yet local is fetched on a DownloadFileThread, unzipped and loaded, and every callback is
 * passed back to the UI thread with runOnUiThread. Thumbnails from ImageLoader and download
 * progress both reach the screen through findRow, which matches the row tag that getView sets.
 */
package com.dw.bcamera.photopuzzle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.DownloadFileThread;
import com.dw.bcamera.photoeffect.ImageLoader;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcap.videoengine.TTheme;
import com.dw.common.BTLog;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 拼图模板选择: lists the puzzle templates for the number of chosen photos by category,
 * downloads a template that is not local yet, and opens the puzzle editor with the chosen one.
 */
@EActivity(R.layout.activity_puzzle_template)
public class PuzzleTemplateActivity extends BaseActivity implements
		PuzzleTemplateListItemView.onTemplateClickListener, ImageLoader.ImageLoadListener {
	private static final String TAG = PuzzleTemplateActivity.class.getSimpleName();

	/**
	 * Request code for the editor screen; the subclass sends results with this code to
	 * onPuzzleResult.
	 */
	static final int REQUEST_PHOTO_PUZZLE = 1;

	@ViewById(R.id.title_bar)
	TitleBar mTitleBar;

	@ViewById(R.id.puzzle_classic)
	TextView mClassicTv;

	@ViewById(R.id.puzzle_pithily)
	TextView mPithilyTv;

	@ViewById(R.id.puzzle_poster)
	TextView mPosterTv;

	@ViewById(R.id.puzzle_template_list)
	ListView mListView;

	/**
	 * Paths of the chosen photos, taken from the launching intent. Its size sets the manager's
	 * window count, and it is passed on to the editor and returned when the user goes back.
	 */
	@Extra("puzzle_file_list")
	ArrayList<String> mFileList;

	/**
	 * One of PuzzleContext's category codes. It decides which list is shown and whether a row
	 * holds two items or three.
	 */
	private int mPuzzleType = PuzzleContext.PUZZLE_TYPE_CLASSIC;
	/**
	 * Templates of the current category in display order. An index into this list is the position
	 * used by clicks, thumbnail loading and progress updates.
	 */
	private List<ThemeDataNew> mTemplates = new ArrayList<ThemeDataNew>();
	private TemplateAdapter mAdapter;
	private ImageLoader mImageLoader;
	/**
	 * True while a download is running, so a tap on a second non-local template is refused with a
	 * toast. It is cleared only inside the UI-thread runnable that ends a download.
	 */
	private boolean mDownloading = false;

	@AfterViews
	void init() {
		// Must run before any ScaleUtils.scale call, both here and in the adapter's getView.
		ScaleUtils.scaleInit(this, 1280, 720, 320);

		mTitleBar.getLayoutParams().height = ScaleUtils.scale(88);
		mTitleBar.setTitle(R.string.str_puzzle_template);
		mTitleBar.setLeftTool(101);
		mTitleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {
			@Override
			public void onBackBao(View v) {
				onBackPressed();
			}
		});

		// Clears whatever the singleton held from an earlier use and gives it the current photo
		// count; a null photo list counts as zero.
		PuzzleTemplateMgr mgr = PuzzleTemplateMgr.getInstance();
		mgr.release();
		mgr.setWindowCount(mFileList == null ? 0 : mFileList.size());

		mImageLoader = new ImageLoader(64);
		// This activity receives the loader's onImageLoaded callbacks.
		mImageLoader.setImageLoadListener(this);

		mAdapter = new TemplateAdapter();
		mListView.setAdapter(mAdapter);

		// Classic is the first category shown. mAdapter must already be set because selectCategory
		// notifies it.
		selectCategory(PuzzleContext.PUZZLE_TYPE_CLASSIC);
	}

	@Click({ R.id.puzzle_classic, R.id.puzzle_pithily, R.id.puzzle_poster })
	void onClickCategory(View view) {
		int id = view.getId();
		// Any id other than classic or pithily is treated as poster.
		selectCategory(id == R.id.puzzle_classic ? PuzzleContext.PUZZLE_TYPE_CLASSIC
				: id == R.id.puzzle_pithily ? PuzzleContext.PUZZLE_TYPE_PITHILY : PuzzleContext.PUZZLE_TYPE_POSTER);
	}

	/**
	 * Updates the tab highlight and replaces mTemplates with the manager's list for that category.
	 * A null list becomes an empty one, so the adapter and the click code never see null.
	 */
	private void selectCategory(int type) {
		mPuzzleType = type;
		mClassicTv.setSelected(type == PuzzleContext.PUZZLE_TYPE_CLASSIC);
		mPithilyTv.setSelected(type == PuzzleContext.PUZZLE_TYPE_PITHILY);
		mPosterTv.setSelected(type == PuzzleContext.PUZZLE_TYPE_POSTER);
		List<ThemeDataNew> list = PuzzleTemplateMgr.getInstance().selectData(puzzleType2DBType(type));
		mTemplates = list != null ? list : new ArrayList<ThemeDataNew>();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Maps this screen's category codes to ThemeDataNew's codes; anything other than classic or
	 * pithily becomes poster.
	 */
	private int puzzleType2DBType(int type) {
		return type == PuzzleContext.PUZZLE_TYPE_CLASSIC ? ThemeDataNew.PUZZLE_TYPE_CLASSIC
				: type == PuzzleContext.PUZZLE_TYPE_PITHILY ? ThemeDataNew.PUZZLE_TYPE_PITHILY
						: ThemeDataNew.PUZZLE_TYPE_POSTER;
	}

	/**
	 * Templates per row: 2 for poster, 3 otherwise. The row index is position / count and the slot
	 * within the row is position % count. For example, classic position 7 is row 2, slot 1.
	 */
	private int getItemsCount() {
		return mPuzzleType == PuzzleContext.PUZZLE_TYPE_POSTER ? 2 : 3;
	}

	@Override
	public void onClickTemplate(int position) {
		// Ignores positions outside the current list, such as a tap on a row that was built for
		// another category.
		if (position < 0 || position >= mTemplates.size()) {
			return;
		}
		ThemeDataNew data = mTemplates.get(position);
		if (data.isLocal) {
			launchPuzzle(position);
		} else {
			downloadTemplate(data, position);
		}
	}

	/**
	 * Stores the chosen index for the current category in the shared manager. The intent itself
	 * carries only the photo list and the category code.
	 */
	private void launchPuzzle(int index) {
		PuzzleTemplateMgr mgr = PuzzleTemplateMgr.getInstance();
		int dbType = puzzleType2DBType(mPuzzleType);
		mgr.selectData(dbType);
		mgr.setSelectIndex(dbType, index);

		Intent intent = new Intent(this, PhotoPuzzleActivity_.class);
		intent.putStringArrayListExtra("puzzle_file_list", mFileList);
		intent.putExtra("puzzle_type", mPuzzleType);
		startActivityForResult(intent, REQUEST_PHOTO_PUZZLE);
	}

	/**
	 * Allows one download at a time, shows 0% on the tapped slot and saves the zip into
	 * PUZZLE_DIR.
	 */
	private void downloadTemplate(final ThemeDataNew data, final int position) {
		if (mDownloading) {
			showToastShort(R.string.download_not_finished);
			return;
		}
		mDownloading = true;
		updateProgress(position, 0);

		File dir = new File(Config.PUZZLE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The substring keeps the leading slash, so a URL ending in /heart.zip is saved as
		// PUZZLE_DIR + "/heart.zip".
		final String zipPath = Config.PUZZLE_DIR + data.url.substring(data.url.lastIndexOf("/"));
		DownloadFileThread.OnDownloadListener listener = new DownloadFileThread.OnDownloadListener() {
			@Override
			public void onProgress(String url, String localPath, int downloadedSize, int totalSize) {
				// Percentage of bytes received, with a zero total replaced by 1 to avoid dividing
				// by zero. The float multiply keeps the fraction until the cast truncates it, so
				// 512 of 2048 bytes gives 25.
				final int progress = (int) (100f * downloadedSize / (totalSize == 0 ? 1 : totalSize));
				// The listener runs on the download thread, so any change to views is posted to
				// the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateProgress(position, progress);
					}
				});
			}

			@Override
			public void onDownload(final int result, Bitmap bitmap, String url, String localPath) {
				File downloaded = new File(localPath);
				boolean ok = false;
				// Result 0 counts as success. The zip is unzipped into PUZZLE_DIR and the theme is
				// then loaded, and any exception in these steps leaves ok false.
				if (result == 0) {
					try {
						Utils.unZipFile(downloaded, Config.PUZZLE_DIR + "/");
						ok = updateThemeData(data);
					} catch (Exception e) {
						BTLog.e(TAG, "unzip " + localPath + ": " + e);
					}
				}
				// The zip is deleted whether or not unzipping worked; only the extracted folder is
				// kept.
				downloaded.delete();
				final boolean done = ok;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clears the busy flag and redraws the rows before either opening the
						// editor or showing the error for the result code.
						mDownloading = false;
						mAdapter.notifyDataSetChanged();
						if (done) {
							launchPuzzle(position);
						} else {
							CommonUI.showError(PuzzleTemplateActivity.this, result);
						}
					}
				});
			}
		};
		// Starts the download on its own thread; this method returns at once.
		new DownloadFileThread(data.url, zipPath, false, listener).start();
	}

	/** Finds the unzipped template's mvlist, loads its theme and marks the template local. */
	private boolean updateThemeData(ThemeDataNew data) {
		String name = data.identification;
		// Without an identification, the folder name comes from the thumbnail's parent directory.
		// For example, a thumbPath of .../heart/thumb.png gives "heart".
		if (name == null && data.thumbPath != null) {
			name = new File(data.thumbPath).getParentFile().getName();
		}
		// The template must have a file named mvlist in PUZZLE_DIR/<name>. If that file is
		// missing, or no theme can be built from it, nothing is changed and the caller shows an
		// error.
		File mvlist = new File(Config.PUZZLE_DIR + File.separator + name, "mvlist");
		if (!mvlist.exists()) {
			return false;
		}
		TTheme theme = TTheme.createTheme(mvlist.getAbsolutePath());
		if (theme == null) {
			return false;
		}
		// Changes the same object that mTemplates holds and passes it to the manager, so a later
		// tap finds isLocal true and opens the editor directly.
		data.theme = theme;
		data.mvlist = mvlist.getAbsolutePath();
		data.isLocal = true;
		PuzzleTemplateMgr.getInstance().updateData(data);
		return true;
	}

	/**
	 * Turns a template position into its row index and scans only the rows now attached to the
	 * list. It returns null when that row is scrolled off screen, and the update is then dropped.
	 */
	private PuzzleTemplateListItemView findRow(int position) {
		int row = position / getItemsCount();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			// Compares against the Integer row index that getView stores as the tag.
			if (child instanceof PuzzleTemplateListItemView && child.getTag() != null && (Integer) child.getTag() == row) {
				return (PuzzleTemplateListItemView) child;
			}
		}
		return null;
	}

	private void updateProgress(int position, int progress) {
		PuzzleTemplateListItemView row = findRow(position);
		if (row != null) {
			// The remainder picks the slot within the row, e.g. poster position 3 is slot 1.
			row.updateProgress(progress, position % getItemsCount());
		}
	}

	@Override
	public void onImageLoaded(final V2ResData data, final Bitmap bitmap, final int position) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PuzzleTemplateListItemView row = findRow(position);
				if (row != null && position < mTemplates.size() && mTemplates.get(position) == data) {
					row.updateThumb(bitmap, position % getItemsCount());
				}
			}
		});
	}

	@OnActivityResult(REQUEST_PHOTO_PUZZLE)
	void onPuzzleResult(int resultCode, Intent data) {
		if (data != null) {
			ArrayList<String> files = data.getStringArrayListExtra("puzzle_file_list");
			if (files != null) {
				mFileList = files;
			}
			// Falls back to the current category, so a result without this extra changes nothing.
			int type = data.getIntExtra("puzzle_type", mPuzzleType);
			if (type != mPuzzleType) {
				selectCategory(type);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Always returns RESULT_OK with the current photo list, including any list the editor sent
		// back.
		Intent data = new Intent();
		data.putStringArrayListExtra("puzzle_file_list", mFileList);
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The null check covers an activity that is destroyed before init has run.
		if (mImageLoader != null) {
			mImageLoader.release();
		}
		super.onDestroy();
	}

	@Override
	protected void handleMessage(Message msg) {
	}

	/**
	 * Each list item is one row of templates, so the row count is a ceiling division. For example,
	 * 7 templates in rows of 3 give (7 + 2) / 3 = 3 rows, and no templates give no rows.
	 */
	private class TemplateAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int n = getItemsCount();
			return (mTemplates.size() + n - 1) / n;
		}

		@Override
		public Object getItem(int position) {
			// Rows are built straight from mTemplates, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are cast directly, because this adapter creates only
			// PuzzleTemplateListItemView rows.
			PuzzleTemplateListItemView row = (PuzzleTemplateListItemView) convertView;
			if (row == null) {
				row = new PuzzleTemplateListItemView(PuzzleTemplateActivity.this);
				row.setListener(PuzzleTemplateActivity.this);
				int pad = ScaleUtils.scale(16);
				row.setPadding(pad, pad, pad, 0);
			}
			int n = getItemsCount();
			// The list reports a width of 0 before its first layout, so the screen width is used
			// instead.
			int width = parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels;
			row.setItemsCount(n);
			row.setAvailableWidth(width - row.getPaddingLeft() - row.getPaddingRight());
			row.setPosition(position);
			// The tag holds the row index that findRow matches against.
			row.setTag(position);
			int from = position * n;
			// The last row may be short. For example, row 2 of 7 templates in rows of 3 holds only
			// index 6.
			List<ThemeDataNew> items = mTemplates.subList(from, Math.min(from + n, mTemplates.size()));
			row.updateInfo(items);
			for (int i = 0; i < items.size(); i++) {
				// Passes the absolute position from + i. If no bitmap comes back, that slot's
				// thumb is not set here.
				Bitmap thumb = mImageLoader.getThumb(items.get(i), from + i);
				if (thumb != null) {
					row.updateThumb(thumb, i);
				}
			}
			row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return row;
		}
	}
}
