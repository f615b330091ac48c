/*
 * Shows the images of one media bucket in a GridViewSpecial grid and turns the grid's taps into
 * pick and unpick events. setMediaPicker must run before onStart, because it creates the
 * ImageLoader and takes the picker map that MediaPicker shares. onStart records the bucket, loads
 * the cloud file names and calls rebake, which closes the old image lists, builds a new one from
 * ImageManager and restarts the grid. Selection lives in that shared map: isSelected reads it, and
 * toggleMultiSelected removes from it directly but adds only through OnPickerListener.onAdd.
 * onStop and rebake both close every open list.
 */
package com.dw.bcamera.mediapicker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dw.bcamera.CommonUI;
import com.dw.bcamera.engine.OutOfMemoryException;
import com.dw.bcamera.engine.dao.CloudFileDao;
import com.dw.common.BTLog;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class ImageGallery extends LinearLayout
		implements GridViewSpecial.Listener {

	/**
	 * Host callbacks for picking; nothing in this class reads the boolean that onAdd returns.
	 */
	public interface OnPickerListener {
		boolean onAdd(Uri uri, Util.PickerData data);

		void onDelete(Uri uri);

		void onLargeView(int pos);

		void onPreview(int pos);

	}

	/**
	 * Starts as an empty list, and onStop and rebake close it and set it to null; getImageList
	 * builds it again on demand, but only when mBid is positive.
	 */
	private IImageList mAllImages = ImageManager.makeEmptyImageList();
	private MediaPicker mMediaPicker;

	private final Handler mHandler = new Handler();
	private ImageLoader mLoader = null;
	private GridViewSpecial mGvs;

	private FolderListView.OnListener mListener = null;
	private OnPickerListener mPickerListener = null;
	private Dialog mMediaScanningDialog;

	private boolean mIsMultiSelect = false;

	private String mBucketId = null;
	private long mBid;
	private boolean mIsLastBucketId = false;// 是否是所有图片

	/**
	 * Data paths that CloudFileDao records for the current bucket directory, reloaded by each
	 * onStart; while this is null, atCloud reports false.
	 */
	private HashSet<String> mSelectedFiles = null;
	/**
	 * The same map object that MediaPicker.getPickerData returns, so removals here change the
	 * picker's state; it stays null until setMediaPicker runs.
	 */
	private LinkedHashMap<Uri, Util.PickerData> mPickerData = null;

	// 是否需要全选
	private boolean mNeedSelectAll = false;

	public ImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		try {
			mGvs = (GridViewSpecial) findViewById(R.id.grid);
			mGvs.setListener(this);
		} catch (Resources.NotFoundException ex) {
			BTLog.e("btime", "Can't find necessary layout elements for ImageGallery");
		}
	}

	public void setListener(FolderListView.OnListener listener) {
		mListener = listener;
	}

	public void setOnPickerListener(OnPickerListener listener) {
		mPickerListener = listener;
	}

	public void setMediaPicker(MediaPicker picker) {
		mMediaPicker = picker;

		// The loader is created only once, so later pickers keep the first picker's
		// ContentResolver.
		if (mLoader == null)
			mLoader = new ImageLoader(mMediaPicker.getContentResolver(), mHandler);

		mPickerData = mMediaPicker.getPickerData();
	}

	public void setIsMultiSelect(boolean isMulti) {
		mIsMultiSelect = isMulti;

	}

	public void setNeedSelectAll(boolean whether) {
		mNeedSelectAll = whether;

	}

	private int mThumbWidth;
	private int mThumbHeight;

	public void setThumbnailSize(int width, int height) {
		mThumbWidth = width;
		mThumbHeight = height;
	}

	/**
	 * Unmount and eject rebuild with an empty list; scanner start rebuilds and shows the waiting
	 * dialog; scanner finish rebuilds and closes the dialog.
	 */
	void onReceiveMediaBroadcast(Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			// no action on mount
		} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			rebake(true, false);
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			rebake(false, true);
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			rebake(false, false);
		} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
			rebake(true, false);
		}
	}

	/**
	 * Stops the loader and the grid, then closes every date item's list and the bucket list; a
	 * later onStart rebuilds them through rebake.
	 */
	public void onStop() {
		if (mLoader != null)
			mLoader.stop();
		if (mGvs != null)
			mGvs.stop();
		if (mMediaDateItems != null) {
			for (int i = 0; i < mMediaDateItems.size(); i++) {
				if (mMediaDateItems.get(i) != null && mMediaDateItems.get(i).mImageList != null) {
					mMediaDateItems.get(i).mImageList.close();
				}
			}
			mMediaDateItems.clear();
			mMediaDateItems = null;
		}
		if (mAllImages != null) {
			mAllImages.close();
			mAllImages = null;
		}
	}

	/**
	 * Needs mGvs and mMediaPicker to be set. The scanner state is read from ImageManager, so the
	 * waiting dialog appears if a scan is already running.
	 */
	public void onStart(int inclusions, String bucketDir, String bucketId, long bid, boolean isLastBucketId) {
		mGvs.requestFocus();
		mBucketId = bucketId;
		mInclusion = inclusions;
		mBid = bid;
		mIsLastBucketId = isLastBucketId;
		mSelectedFiles = new HashSet<String>();
		List<CloudFileDao.CloudFile> ret = CloudFileDao.Instance().queryCloudFile(bucketDir);
		if (ret != null && ret.size() > 0) {
			for (CloudFileDao.CloudFile cloudFile : ret) {
				if (cloudFile != null && cloudFile.filename != null)
					mSelectedFiles.add(cloudFile.filename);
			}
		}

		rebake(false, ImageManager.isMediaScannerScanning(mMediaPicker.getContentResolver()));
	}

	public void selectChanged() {
		if (mGvs != null) {
			mGvs.invalidate();
		}
	}

	/**
	 * With a positive bid, this returns its own lazily opened list, separate from the one the grid
	 * shows; otherwise it returns the first date item's list, or null before rebake or after
	 * onStop.
	 */
	public IImageList getImageList() {
		IImageList allImages;
		if (mBid > 0) {
			if (this.mAllImages == null) {
				ImageManager.ImageListParam param = allImages(true);
				this.mAllImages = ImageManager.makeImageList(mMediaPicker.getContentResolver(), param);
				this.mAllImages.openCursor(); // 自己管理cursor
			}
			allImages = this.mAllImages;
		} else {
			if (mMediaDateItems != null && !mMediaDateItems.isEmpty())
				allImages = mMediaDateItems.get(0).mImageList;// 只有第一个
			else
				allImages = null;
		}
		return allImages;
	}

	private int mInclusion;
	private List<MediaDateItem> mMediaDateItems;

	/**
	 * The grid is stopped before its lists are closed, and any old dialog is cancelled before a
	 * new one may open. When unmounted is true, allImages(false) gives an empty list, so the
	 * listener is told to show the no-images view.
	 */
	private void rebake(boolean unmounted, boolean scanning) {
		mGvs.stop();

		if (mMediaDateItems != null) {
			for (int i = 0; i < mMediaDateItems.size(); i++) {
				if (mMediaDateItems.get(i) != null && mMediaDateItems.get(i).mImageList != null) {
					mMediaDateItems.get(i).mImageList.close();
				}
			}
			mMediaDateItems.clear();
			mMediaDateItems = null;
		}
		if (mAllImages != null) {
			mAllImages.close();
			mAllImages = null;
		}

		if (mMediaScanningDialog != null) {
			mMediaScanningDialog.cancel();
			mMediaScanningDialog = null;
		}
		if (scanning) {
			mMediaScanningDialog = ProgressDialog.show(getContext(), null,
					getResources().getString(R.string.wait_scanning), true, true);
		}

		// The single item has zero times and no title; here it only wraps the bucket's image list.
		MediaDateItem dateItem = new MediaDateItem(0, 0, null);
		IImageList imageList = ImageManager.makeImageList(mMediaPicker.getContentResolver(), allImages(!unmounted));
		imageList.openCursor();
		dateItem.mImageList = imageList;
		mMediaDateItems = new ArrayList<MediaDateItem>();
		mMediaDateItems.add(dateItem);
		
		mGvs.setNeedSelectAll(mNeedSelectAll);
		mGvs.setIsLastBucketId(mIsLastBucketId);
		mGvs.setImageList(mMediaDateItems);
		mGvs.setLoader(mLoader);
		mGvs.start();

		if (mListener != null) {
			if (isImageListEmpty()) {
				mListener.showNoImagesView();
			} else {
				mListener.hideNoImagesView();
			}
		}

	}

	/**
	 * Returns true when no item has a positive count, and also when mMediaDateItems is null.
	 */
	private boolean isImageListEmpty() {
		if (mMediaDateItems != null) {
			for (int i = 0; i < mMediaDateItems.size(); i++) {
				MediaDateItem item = mMediaDateItems.get(i);
				if (item != null && item.mImageList != null && item.mImageList.getCount() > 0) {
					return false;
				}
			}
		}
		return true;
	}

	private int getCount() {
		int res = 0;
		if (mMediaDateItems != null) {
			for (int i = 0; i < mMediaDateItems.size(); i++) {
				MediaDateItem item = mMediaDateItems.get(i);
				if (item != null && item.mImageList != null) {
					res += item.mImageList.getCount();
				}
			}
		}
		return res;
	}

	/**
	 * Treats the items' lists as one sequence. With counts 3 and 5 and index 4, the first list
	 * fails 3 > 4, so size becomes 3; the second passes 8 > 4, giving offset 1. A negative or
	 * too-large index returns null.
	 */
	private IImage getImageAt(int index) {
		if (mMediaDateItems != null) {
			int size = 0;
			for (int i = 0; i < mMediaDateItems.size(); i++) {
				MediaDateItem item = mMediaDateItems.get(i);
				if (item != null && item.mImageList != null) {
					if (item.mImageList.getCount() + size > index) {
						int offset = index - size;
						if (offset >= 0 && offset < item.mImageList.getCount()) {
							return item.mImageList.getImageAt(offset);
						}
						break;
					} else {
						size += item.mImageList.getCount();
					}
				}
			}
		}
		return null;
	}

	private ImageManager.ImageListParam allImages(boolean storageAvailable) {
		if (!storageAvailable) {
			return ImageManager.getEmptyImageListParam();
		} else {
			// Queries external storage with the inclusions, bucket id and bid passed to onStart.
			return ImageManager.getImageListParam(ImageManager.DataLocation.EXTERNAL, mInclusion,
					2, mBucketId, mBid, -1);
		}
	}

	/**
	 * Scales to fill the target and centres the overflow, cropping both sides. For a 200x100 thumb
	 * into 96x96, scale is 0.96, giving width 192 and tx -48, which becomes -47 after rounding.
	 * Returns null when there is no image or no mini thumb, and recycles the source bitmap.
	 */
	public static Bitmap makeMiniThumbBitmap(int destiWidth, int destiHeight, IImage image)
			throws OutOfMemoryException {
		Bitmap b = null;
		if (image != null) {
			Bitmap origin = image.miniThumbBitmap();
			if (origin != null) {
				int width = origin.getWidth();
				int height = origin.getHeight();

				b = Bitmap.createBitmap(destiWidth, destiHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(b);

				Matrix m = new Matrix();

				float scale = 1f;
				float tx = 0f;
				float ty = 0f;

				// Compares aspect ratios by cross-multiplying; a wider source fits its height, and
				// a taller one fits its width.
				if (width * destiHeight > destiWidth * height) {
					scale = (float) destiHeight / (float) height;
					tx = (destiWidth - width * scale) * 0.5f;
				} else {
					scale = (float) destiWidth / (float) width;
					ty = (destiHeight - height * scale) * 0.5f;
				}

				m.setScale(scale, scale);
				m.postTranslate((int) (tx + 0.5f), (int) (ty + 0.5f));

				Paint paint = new Paint();
				canvas.drawBitmap(origin, m, paint);
				origin.recycle();
			}
		}
		return b;
	}

	/**
	 * Removes the image only when it is already picked and needDelete is true. In every other case
	 * it builds PickerData and offers it through onAdd. An existing file under 1024 bytes shows a
	 * tip and skips the redraw; a file that is not there passes the check.
	 */
	public void toggleMultiSelected(IImage src, boolean needDelete) {
		if (src != null) {
			if (mPickerData.containsKey(src.fullSizeImageUri()) && needDelete) {
				Util.PickerData remove = mPickerData.remove(src.fullSizeImageUri());
				if (mPickerListener != null) {
					mPickerListener.onDelete(src.fullSizeImageUri());
				}
			} else {
				Util.PickerData add = new Util.PickerData();
				add.dataPath = src.getDataPath();
				add.dateToken = src.getDateTaken();
				// reject files that are too small to be a valid image
				File file = new File(add.dataPath);
				if (file.exists() && file.length() < 1024) {
					CommonUI.showTipInfo(getContext(), R.string.file_error);
					return;
				}
				mPickerListener.onAdd(src.fullSizeImageUri(), add);

			}

			mGvs.invalidate();
		}
	}

	/**
	 * The index is checked against the total across all lists, then the pressed cell is marked and
	 * the pick is toggled with removal allowed.
	 */
	@Override
	public void onImageClicked(int index) {
		if (index >= 0 && index < getCount()) {

			mGvs.setPressedIndex(index);

			IImage temp = getImageAt(index);
			toggleMultiSelected(temp, true);
		}
	}

	@Override
	public void onImageTapped(int index, boolean needDelete) {
		mGvs.setPressedIndex(-1);
		toggleMultiSelected(getImageAt(index), needDelete);
	}

	@Override
	public void onLayoutComplete(boolean changed) {
		mLayoutComplete = true;
	}

	@Override
	public void onScroll(float ypos) {
	}

	private boolean mLayoutComplete;

	@Override
	public boolean showPreviewOverlay() {
		return mMediaPicker.mIsPuzzle;
	}

	@Override
	public boolean isSelected(IImage selectedImage) {
		// Selection is matched by full-size URI, while atCloud below matches by data path.
		return mPickerData.containsKey(selectedImage.fullSizeImageUri());
	}

	@Override
	public boolean atCloud(IImage selectedImage) {
		return mSelectedFiles != null ? mSelectedFiles.contains(selectedImage
				.getDataPath()) : false;
	}

	@Override
	public void onLargeView(int index) {
		if (mPickerListener != null) {
			mPickerListener.onLargeView(index);
		}
	}

	@Override
	public void onPreview(int index) {
		if (mPickerListener != null) {
			mPickerListener.onPreview(index);
		}
	}
}
