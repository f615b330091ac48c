/*
 * Implements IImage for one media item. Images are decoded from the file path with BitmapFactory,
 * and videos through ThumbnailUtils. The bitmap methods stack: miniThumbBitmap and thumbBitmap
 * call fullSizeBitmap with smaller limits. fullSizeBitmap picks a power-of-two sample size through
 * computeSampleSize and then rotates by mRotation. Width and height are read from the file bounds
 * once and cached.
 */
package com.dw.bcamera.mediapicker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.dw.common.BTLog;

/**
 * One row of the media store (a photo or a video), read from its file.
 */
public class SelectedImage implements IImage {
	private static final String TAG = "SelectedImage";

	protected IImageList mContainer;
	protected ContentResolver mContentResolver;
	protected long mId;
	protected Uri mUri;
	protected String mDataPath;
	protected String mMimeType;
	protected long mDateTaken;
	protected String mTitle;
	protected int mRotation;
	/**
	 * -1 means not yet measured; setupDimension stores 0 when the file cannot be decoded, so it
	 * does not retry.
	 */
	private int mWidth = -1;
	private int mHeight = -1;

	public SelectedImage(IImageList container, ContentResolver cr, long id, Uri uri, String dataPath,
			String mimeType, long dateTaken, String title, int orientation) {
		mContainer = container;
		mContentResolver = cr;
		mId = id;
		mUri = uri;
		mDataPath = dataPath;
		mMimeType = mimeType;
		mDateTaken = dateTaken;
		mTitle = title;
		mRotation = orientation;
	}

	@Override
	public String getDataPath() {
		return mDataPath;
	}

	@Override
	public long getDateTaken() {
		return mDateTaken;
	}

	@Override
	public String getMimeType() {
		return mMimeType;
	}

	@Override
	public Uri fullSizeImageUri() {
		return mUri;
	}

	@Override
	public int getDegreesRotated() {
		return mRotation;
	}

	private boolean isVideo() {
		return mMimeType != null && mMimeType.startsWith("video/");
	}

	private void setupDimension() {
		if (mWidth >= 0) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mDataPath, options);
		mWidth = Math.max(options.outWidth, 0);
		mHeight = Math.max(options.outHeight, 0);
	}

	@Override
	public int getWidth() {
		setupDimension();
		return mWidth;
	}

	@Override
	public int getHeight() {
		setupDimension();
		return mHeight;
	}

	@Override
	public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels) {
		if (isVideo()) {
			// Videos have no full-size decode here; they get the video frame thumbnail instead.
			return miniThumbBitmap();
		}
		Bitmap b = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mDataPath, options);
			// A bounds pass with no size means the file is missing or not decodable, and null is
			// returned.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight,
					minSideLength, maxNumberOfPixels);
			options.inJustDecodeBounds = false;
			b = BitmapFactory.decodeFile(mDataPath, options);
		} catch (OutOfMemoryError e) {
			BTLog.e(TAG, "fullSizeBitmap: " + e);
			return null;
		}
		// Turns the bitmap upright; rotate frees the unrotated bitmap when it made a new one, and
		// passes null through.
		return rotate(b, mRotation);
	}

	@Override
	public Bitmap thumbBitmap(boolean rotateAsNeeded) {
		Bitmap b;
		if (isVideo()) {
			b = ThumbnailUtils.createVideoThumbnail(mDataPath, MediaStore.Images.Thumbnails.MINI_KIND);
			return b;
		}
		b = fullSizeBitmap(THUMBNAIL_TARGET_SIZE, THUMBNAIL_TARGET_SIZE * THUMBNAIL_TARGET_SIZE * 2);
		// With rotateAsNeeded false, the upright bitmap is rotated back, so the result has two
		// rotations applied and matches the stored orientation.
		if (b != null && !rotateAsNeeded && mRotation != 0) {
			b = rotate(b, -mRotation);
		}
		return b;
	}

	@Override
	public Bitmap miniThumbBitmap() {
		if (isVideo()) {
			return ThumbnailUtils.createVideoThumbnail(mDataPath, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		// Asks the sample loop for a short side of at least 160 and at most 51200 pixels.
		return fullSizeBitmap(THUMBNAIL_TARGET_SIZE / 2, THUMBNAIL_TARGET_SIZE * THUMBNAIL_TARGET_SIZE / 2);
	}

	/**
	 * Doubles the sample size while the next halving would still leave the short side at least
	 * minSideLength, or while the current size still has more than maxNumOfPixels pixels, and
	 * stops before halving reaches zero. With 4000x3000, 160 and 51200, it goes 1, 2, 4, 8, 16. At
	 * 16 the next halving, 125x93, is too small, and 250x187 is 46750, which is within 51200, so
	 * 16 is returned.
	 */
	static int computeSampleSize(int w, int h, int minSideLength, int maxNumOfPixels) {
		int sampleSize = 1;
		while (true) {
			int sw = w / (sampleSize * 2);
			int sh = h / (sampleSize * 2);
			boolean bigEnough = minSideLength != UNCONSTRAINED && Math.min(sw, sh) >= minSideLength;
			boolean tooMany = maxNumOfPixels != UNCONSTRAINED
					&& (long) (w / sampleSize) * (h / sampleSize) > maxNumOfPixels;
			if ((bigEnough || tooMany) && sw > 0 && sh > 0) {
				sampleSize *= 2;
			} else {
				break;
			}
		}
		return sampleSize;
	}

	static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			// createBitmap may return the same bitmap; only a new copy lets the source be
			// recycled.
			if (b != b2) {
				b.recycle();
				b = b2;
			}
		}
		return b;
	}
}
