/*
 * Turns an ImageListParam, or a content uri, into an IImageList. The result is either a
 * MediaImageList that queries the external images and/or videos tables, optionally limited to one
 * bucket, or a one-item SingleImageList for a given uri. Both list kinds build their SelectedImage
 * items through imageFromCursor over the shared PROJECTION. MediaImageList loads on first access
 * and caches until close. Small media helpers sit alongside: the scanner-busy check, a DCIM folder
 * creator and a mime guess from the file extension.
 */
package com.dw.bcamera.mediapicker;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dw.common.BTLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Makes the photo and video lists the picker shows, from the media store.
 */
public class ImageManager {
	private static final String TAG = "ImageManager";

	/**
	 * Bit flags that can be OR-ed: INCLUDE_IMAGES | INCLUDE_VIDEOS is 5, and makeImageList then
	 * queries both tables.
	 */
	public static final int INCLUDE_IMAGES = (1 << 0);
	public static final int INCLUDE_VIDEOS = (1 << 2);

	/**
	 * Any value other than SORT_ASCENDING makes MediaImageList sort newest first.
	 */
	public static final int SORT_ASCENDING = 1;
	public static final int SORT_DESCENDING = 2;

	public enum DataLocation {
		NONE, INTERNAL, EXTERNAL, ALL
	}

	/**
	 * Read by makeImageList in this order: mIsEmptyImageList first, then mSingleImageUri, then
	 * location, inclusion and bucket.
	 */
	public static class ImageListParam {
		public DataLocation mLocation;
		public int mInclusion;
		public int mSort;
		public String mBucketId;
		public long mBid;
		public Uri mSingleImageUri;
		public boolean mIsEmptyImageList;
	}

	/**
	 * imageFromCursor reads these columns by position, so adding or moving one means updating its
	 * getLong, getString and getInt indices.
	 */
	static final String[] PROJECTION = new String[] { MediaStore.MediaColumns._ID, // 0
			MediaStore.MediaColumns.DATA, // 1
			MediaStore.Images.ImageColumns.DATE_TAKEN, // 2
			MediaStore.MediaColumns.TITLE, // 3
			MediaStore.MediaColumns.MIME_TYPE, // 4
			MediaStore.MediaColumns.DATE_MODIFIED, // 5
			MediaStore.Images.ImageColumns.ORIENTATION, // 6
	};

	/**
	 * Leaves mSingleImageUri null and mIsEmptyImageList false, so makeImageList takes the query
	 * path.
	 */
	public static ImageListParam getImageListParam(DataLocation location, int inclusion, int sort,
			String bucketId, long bid, int x) {
		ImageListParam param = new ImageListParam();
		param.mLocation = location;
		param.mInclusion = inclusion;
		param.mSort = sort;
		param.mBucketId = bucketId;
		param.mBid = bid;
		return param;
	}

	public static ImageListParam getEmptyImageListParam() {
		ImageListParam param = new ImageListParam();
		param.mIsEmptyImageList = true;
		return param;
	}

	public static IImageList makeEmptyImageList() {
		return makeImageList(null, getEmptyImageListParam());
	}

	public static IImageList makeImageList(ContentResolver cr, ImageListParam param) {
		// An empty list still keeps the requested sort; with no base uris, openCursor runs no
		// query and yields zero items.
		if (param.mIsEmptyImageList || cr == null) {
			return new MediaImageList(cr, new ArrayList<Uri>(), null, null, param.mSort);
		}
		if (param.mSingleImageUri != null) {
			return new SingleImageList(cr, param.mSingleImageUri);
		}
		ArrayList<Uri> bases = new ArrayList<Uri>();
		// Only EXTERNAL and ALL add tables, both the same external ones; INTERNAL or NONE leave
		// bases empty, which gives an empty list.
		if (param.mLocation != DataLocation.NONE && param.mLocation != DataLocation.INTERNAL) {
			if ((param.mInclusion & INCLUDE_IMAGES) != 0) {
				bases.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			if ((param.mInclusion & INCLUDE_VIDEOS) != 0) {
				bases.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			}
		}
		String where = null;
		String[] args = null;
		// A blank bucket id means no filter; otherwise the same BUCKET_ID clause applies to each
		// table queried.
		if (!TextUtils.isEmpty(param.mBucketId)) {
			where = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
			args = new String[] { param.mBucketId };
		}
		return new MediaImageList(cr, bases, where, args, param.mSort);
	}

	public static IImageList makeImageList(ContentResolver cr, Uri uri, int sort, long bid, int x) {
		String uriString = (uri != null) ? uri.toString() : "";
		if (uriString.startsWith("content://media/external/video")) {
			return makeImageList(cr, getImageListParam(DataLocation.EXTERNAL, INCLUDE_VIDEOS, sort, null, bid, x));
		} else if (uriString.startsWith("content://media/external/images")) {
			return makeImageList(cr, getImageListParam(DataLocation.EXTERNAL, INCLUDE_IMAGES, sort, null, bid, x));
		}
		ImageListParam param = new ImageListParam();
		param.mSingleImageUri = uri;
		return makeImageList(cr, param);
	}

	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = cr.query(MediaStore.getMediaScannerUri(),
					new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
			// True only if the query returns exactly one row whose volume is external; no cursor,
			// any other row count, or a failure gives false.
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
		} catch (Exception e) {
			BTLog.e(TAG, "isMediaScannerScanning: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public static void ensureOSXCompatibleFolder() {
		// Makes sure DCIM/100ANDRO exists under external storage; a failed mkdirs is only logged
		// and callers are not told.
		File nnnAAAAA = new File(Environment.getExternalStorageDirectory().toString() + "/DCIM/100ANDRO");
		if ((!nnnAAAAA.exists()) && (!nnnAAAAA.mkdirs())) {
			BTLog.e(TAG, "create NNNAAAAA file: " + nnnAAAAA.getPath() + " failed");
		}
	}

	/**
	 * The rows of one or more media store tables, newest (or oldest) first.
	 */
	static class MediaImageList implements IImageList {
		private final ContentResolver mContentResolver;
		private final ArrayList<Uri> mBaseUris;
		private final String mWhere;
		private final String[] mWhereArgs;
		private final int mSort;
		/**
		 * Null until first access or after close; images() fills it on demand, so any getter on a
		 * closed list queries again.
		 */
		private ArrayList<IImage> mImages;

		MediaImageList(ContentResolver cr, ArrayList<Uri> bases, String where, String[] args, int sort) {
			mContentResolver = cr;
			mBaseUris = bases;
			mWhere = where;
			mWhereArgs = args;
			mSort = sort;
		}

		private ArrayList<IImage> images() {
			if (mImages == null) {
				openCursor();
			}
			return mImages;
		}

		@Override
		public void openCursor() {
			ArrayList<IImage> list = new ArrayList<IImage>();
			for (Uri base : mBaseUris) {
				Cursor c = null;
				try {
					c = mContentResolver.query(base, PROJECTION, mWhere, mWhereArgs, null);
					while (c != null && c.moveToNext()) {
						list.add(imageFromCursor(this, mContentResolver, base, c));
					}
				} catch (Exception e) {
					BTLog.e(TAG, "query " + base + ": " + e);
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
			// Sorting after the merge interleaves images and videos by date; Collections.sort is
			// stable, so ties keep query order. Dates 100 and 300 come out as 300, 100 unless
			// SORT_ASCENDING.
			java.util.Collections.sort(list, new java.util.Comparator<IImage>() {
				@Override
				public int compare(IImage a, IImage b) {
					int r = Long.compare(a.getDateTaken(), b.getDateTaken());
					return mSort == SORT_ASCENDING ? r : -r;
				}
			});
			mImages = list;
		}

		/**
		 * Nothing to release here, since openCursor closes each cursor itself.
		 */
		@Override
		public void closeCursor() {
		}

		@Override
		public void close() {
			// Only drops the cache; the next access queries again.
			mImages = null;
		}

		@Override
		public HashMap<String, String> getBucketIds() {
			HashMap<String, String> hash = new HashMap<String, String>();
			for (IImage image : images()) {
				File dir = new File(image.getDataPath()).getParentFile();
				if (dir != null) {
					// Keys are the hash of the lower-cased parent path, as a decimal string, and
					// values are the folder's name, so many files in one folder give one entry.
					hash.put(String.valueOf(dir.getAbsolutePath().toLowerCase().hashCode()), dir.getName());
				}
			}
			return hash;
		}

		@Override
		public int getCount() {
			return images().size();
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public IImage getImageAt(int i) {
			ArrayList<IImage> list = images();
			// An out-of-range index returns null instead of throwing.
			return (i >= 0 && i < list.size()) ? list.get(i) : null;
		}

		@Override
		public IImage getImageForUri(Uri uri) {
			for (IImage image : images()) {
				if (image.fullSizeImageUri().equals(uri)) {
					return image;
				}
			}
			return null;
		}

		@Override
		public boolean removeImage(IImage image) {
			// Deletes the provider row first and drops the item from the cache only when a row was
			// deleted.
			if (mContentResolver.delete(image.fullSizeImageUri(), null, null) > 0) {
				images().remove(image);
				return true;
			}
			return false;
		}

		@Override
		public boolean removeImageAt(int i) {
			return removeImage(getImageAt(i));
		}

		@Override
		public int getImageIndex(IImage image) {
			return images().indexOf(image);
		}
	}

	/**
	 * Turns the current cursor row into a SelectedImage whose uri is base plus the row id: base
	 * .../images/media with id 42 gives .../images/media/42.
	 */
	static IImage imageFromCursor(IImageList container, ContentResolver cr, Uri base, Cursor c) {
		long id = c.getLong(0);
		String data = c.getString(1);
		long dateTaken = c.getLong(2);
		// A DATE_TAKEN of 0 falls back to DATE_MODIFIED, which is in seconds, so it is multiplied
		// by 1000: 1000 becomes 1000000 ms.
		if (dateTaken == 0) {
			dateTaken = c.getLong(5) * 1000;
		}
		String title = c.getString(3);
		// A blank title falls back to the file path.
		if (TextUtils.isEmpty(title)) {
			title = data;
		}
		return new SelectedImage(container, cr, id, ContentUris.withAppendedId(base, id), data,
				c.getString(4), dateTaken, title, c.getInt(6));
	}

	/**
	 * A list of one photo given by its uri: a media store row or a local file.
	 */
	static class SingleImageList implements IImageList {
		private final IImage mImage;

		/**
		 * A file uri is read straight from disk; any other uri is queried with PROJECTION, and if
		 * no row comes back mImage stays null and the list is empty.
		 */
		SingleImageList(ContentResolver cr, Uri uri) {
			IImage image = null;
			if ("file".equals(uri.getScheme())) {
				String path = uri.getPath();
				int rotation = 0;
				try {
					android.media.ExifInterface exif = new android.media.ExifInterface(path);
					int o = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 1);
					// Maps EXIF orientation codes to clockwise degrees: 6 to 90, 3 to 180, 8 to
					// 270, and anything else, including the default 1, to 0.
					rotation = o == 6 ? 90 : (o == 3 ? 180 : (o == 8 ? 270 : 0));
				} catch (Exception e) {
					BTLog.e(TAG, "exif " + path + ": " + e);
				}
				File file = new File(path);
				// File items use id 0 and the file's modification time as their date, and
				// lastModified gives 0 for a missing file.
				image = new SelectedImage(this, cr, 0, uri, path, guessMimeType(path), file.lastModified(),
						file.getName(), rotation);
			} else {
				Cursor c = null;
				try {
					c = cr.query(uri, PROJECTION, null, null, null);
					if (c != null && c.moveToFirst()) {
						Uri base = uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build();
						image = imageFromCursor(this, cr, base, c);
					}
				} catch (Exception e) {
					BTLog.e(TAG, "query " + uri + ": " + e);
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
			mImage = image;
		}

		@Override
		public HashMap<String, String> getBucketIds() {
			return new HashMap<String, String>();
		}

		@Override
		public void openCursor() {
		}

		@Override
		public void close() {
		}

		@Override
		public void closeCursor() {
		}

		@Override
		public int getCount() {
			return mImage == null ? 0 : 1;
		}

		@Override
		public boolean isEmpty() {
			return mImage == null;
		}

		@Override
		public IImage getImageAt(int i) {
			return i == 0 ? mImage : null;
		}

		@Override
		public IImage getImageForUri(Uri uri) {
			return (mImage != null && mImage.fullSizeImageUri().equals(uri)) ? mImage : null;
		}

		@Override
		public boolean removeImage(IImage image) {
			// An item of a single-uri list is not deleted through this list; both remove methods
			// return false.
			return false;
		}

		@Override
		public boolean removeImageAt(int i) {
			return false;
		}

		@Override
		public int getImageIndex(IImage image) {
			return image == mImage ? 0 : -1;
		}
	}

	/**
	 * Goes by extension only, ignoring case: .png gives image/png; .mp4, .3gp and .mov all give
	 * video/mp4; anything else, even no extension, gives image/jpeg.
	 */
	static String guessMimeType(String path) {
		String lower = path.toLowerCase();
		if (lower.endsWith(".png")) {
			return "image/png";
		} else if (lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".mov")) {
			return "video/mp4";
		}
		return "image/jpeg";
	}
}
