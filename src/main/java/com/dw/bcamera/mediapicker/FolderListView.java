/*
 * Lists the media store buckets of one kind (images, or videos after setSelectVideo(true)) as rows
 * of thumbnail, name and count, and passes a tapped row to the OnListener. rebake is the one
 * rebuild path: it recycles old thumbnails, reloads the folders unless storage is unmounted,
 * refreshes the adapter, then tells the listener whether to show the empty view. onStart and
 * onReceiveMediaBroadcast drive rebake, while onStop only clears. setMediaPicker must be called
 * before any of these, because loading goes through the picker's ContentResolver. Thumbnails are
 * decoded lazily in getView and kept on each Folder until the next clear.
 */
package com.dw.bcamera.mediapicker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dw.common.BTLog;
import com.dw.common.ScaleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The folders (media store buckets) that hold photos, or videos: one row each with the newest
 * item's thumbnail, the folder name and the count. A tap browses into the folder.
 */
public class FolderListView extends ListView implements AdapterView.OnItemClickListener {
	private static final String TAG = "FolderListView";

	public interface OnListener {
		void showNoImagesView();

		void hideNoImagesView();

		void onBrowserTo(int include, String dir, String path, String name, long bid);
	}

	/**
	 * One bucket row. mCount counts every media row with this bucket id. mCover is the first image
	 * at this folder path in the newest-first list. mThumb is that image's decoded mini thumbnail,
	 * filled on first display and recycled by clearFolders.
	 */
	static class Folder {
		String mBucketId;
		String mName;
		String mPath;
		int mCount;
		IImage mCover;
		Bitmap mThumb;
	}

	private OnListener mListener;
	private MediaPicker mMediaPicker;
	private boolean mSelectVideo = false;
	/**
	 * Thumbnail cell size in raw pixels, used as-is for the ImageView layout params; only rows
	 * created after setThumbnailSize pick up a new value, since reused rows keep theirs.
	 */
	private int mThumbWidth = 96;
	private int mThumbHeight = 96;
	private final ArrayList<Folder> mFolders = new ArrayList<Folder>();
	private final FolderAdapter mAdapter = new FolderAdapter();

	public FolderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(mAdapter);
		setOnItemClickListener(this);
	}

	public void setListener(OnListener listener) {
		mListener = listener;
	}

	public void setMediaPicker(MediaPicker picker) {
		mMediaPicker = picker;
	}

	public void setThumbnailSize(int width, int height) {
		mThumbWidth = width;
		mThumbHeight = height;
	}

	public void setSelectVideo(boolean selectVideo) {
		mSelectVideo = selectVideo;
	}

	/**
	 * Turns the video flag into the ImageManager inclusion bit that both the cover list and
	 * browseTo pass on.
	 */
	private int getInclusion() {
		return mSelectVideo ? ImageManager.INCLUDE_VIDEOS : ImageManager.INCLUDE_IMAGES;
	}

	public int getCount() {
		return mFolders.size();
	}

	public void onStart() {
		rebake(false, ImageManager.isMediaScannerScanning(mMediaPicker.getContentResolver()));
	}

	public void onStop() {
		// Recycles the thumbnails and empties the list, then notifies so the ListView drops rows
		// that point at recycled bitmaps.
		clearFolders();
		mAdapter.notifyDataSetChanged();
	}

	private void clearFolders() {
		// Bitmaps are recycled before the folders are dropped so their pixel memory is freed now;
		// each caller notifies the adapter afterwards so no row keeps showing a recycled bitmap.
		for (Folder folder : mFolders) {
			if (folder.mThumb != null) {
				folder.mThumb.recycle();
			}
		}
		mFolders.clear();
	}

	void onReceiveMediaBroadcast(Intent intent) {
		String action = intent.getAction();
		// Unmount or eject leaves the list empty without querying storage; scanner start and
		// finish both reload; other actions are ignored.
		if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
			rebake(true, false);
		} else if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
			rebake(false, true);
		} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
			rebake(false, false);
		}
	}

	public void rebake(boolean unmounted, boolean scanning) {
		clearFolders();
		if (!unmounted) {
			loadFolders();
		}
		mAdapter.notifyDataSetChanged();

		// The empty and non-empty callbacks fire only when a listener is set; the list is rebuilt
		// either way.
		if (mListener != null) {
			if (mFolders.isEmpty()) {
				mListener.showNoImagesView();
			} else {
				mListener.hideNoImagesView();
				// With exactly one folder while the picker is already in folder state, that folder
				// is opened directly instead of leaving a one-row list.
				if (mFolders.size() == 1 && mMediaPicker.getState() == MediaPicker.STATE_IN_FOLDER) {
					browseTo(mFolders.get(0));
				}
			}
		}
	}

	/**
	 * Builds the folders in two passes. First it counts raw media store rows keyed by bucket id.
	 * Then it picks covers from the newest-first image list, matched by parent directory. The
	 * LinkedHashMap keeps folders in the order their first row came from the query.
	 */
	private void loadFolders() {
		Uri base = mSelectVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		LinkedHashMap<String, Folder> folders = new LinkedHashMap<String, Folder>();
		// Opened before the cursor for the cover pass below; it is sorted newest first (dates 300,
		// 200, 100 come in that order), so the first match per folder is its newest item.
		IImageList all = ImageManager.makeImageList(mMediaPicker.getContentResolver(),
				ImageManager.getImageListParam(ImageManager.DataLocation.EXTERNAL, getInclusion(),
						ImageManager.SORT_DESCENDING, null, 0, -1));
		Cursor c = null;
		try {
			c = mMediaPicker.getContentResolver().query(base, new String[] { MediaStore.MediaColumns._ID,
					MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.MediaColumns.DATA }, null, null, null);
			// A null cursor counts no folders.
			while (c != null && c.moveToNext()) {
				String bucketId = c.getString(1);
				Folder folder = folders.get(bucketId);
				if (folder == null) {
					folder = new Folder();
					folder.mBucketId = bucketId;
					folder.mName = c.getString(2);
					// The folder path is the parent of the first row's file; with no parent mPath
					// stays null, and that folder gets no cover because the path comparison below
					// cannot match.
					File dir = new File(c.getString(3)).getParentFile();
					folder.mPath = dir != null ? dir.getAbsolutePath() : null;
					folders.put(bucketId, folder);
				}
				folder.mCount++;
			}
		} catch (Exception e) {
			BTLog.e(TAG, "loadFolders: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// the newest item of each folder is its cover
		for (int i = 0; i < all.getCount(); i++) {
			IImage image = all.getImageAt(i);
			File dir = new File(image.getDataPath()).getParentFile();
			for (Folder folder : folders.values()) {
				// Each image is checked against every folder, so the cost is images times folders;
				// the mCover null check keeps only the first, newest, match.
				if (folder.mCover == null && dir != null && dir.getAbsolutePath().equals(folder.mPath)) {
					folder.mCover = image;
				}
			}
		}
		// Drops the list's cached items; the chosen covers remain referenced by their folders.
		all.close();
		mFolders.addAll(folders.values());
	}

	private void browseTo(Folder folder) {
		if (mListener != null) {
			// The bucket id goes out as dir and the folder path as path, with bid 0.
			mListener.onBrowserTo(getInclusion(), folder.mBucketId, folder.mPath, folder.mName, 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= 0 && position < mFolders.size()) {
			browseTo(mFolders.get(position));
		}
	}

	private class FolderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFolders.size();
		}

		@Override
		public Object getItem(int position) {
			return mFolders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused row is taken to be one built below: child 0 the ImageView, child 1 the
			// TextView.
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				Context context = getContext();
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				// Padding and text size go through ScaleUtils.scale, while the thumbnail uses
				// mThumbWidth and mThumbHeight unscaled.
				int pad = ScaleUtils.scale(16);
				row.setPadding(pad, pad, pad, pad);
				ImageView iv = new ImageView(context);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setBackgroundColor(Color.DKGRAY);
				row.addView(iv, new LinearLayout.LayoutParams(mThumbWidth, mThumbHeight));
				TextView tv = new TextView(context);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(32));
				tv.setTextColor(Color.BLACK);
				tv.setPadding(pad, 0, 0, 0);
				// Width 0 with weight 1 gives the text all the space left after the thumbnail.
				row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			Folder folder = mFolders.get(position);
			// The first display of a row decodes on the calling thread; a folder with no cover
			// keeps a null thumb and shows only the dark gray background.
			if (folder.mThumb == null && folder.mCover != null) {
				folder.mThumb = folder.mCover.miniThumbBitmap();
			}
			((ImageView) row.getChildAt(0)).setImageBitmap(folder.mThumb);
			((TextView) row.getChildAt(1)).setText(folder.mName + " (" + folder.mCount + ")");
			return row;
		}
	}
}
