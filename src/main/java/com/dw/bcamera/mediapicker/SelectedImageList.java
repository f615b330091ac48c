/*
 * Presents the picked images as an IImageList, in the key order of the picker map, using one
 * MediaStore query per image instead of a shared cursor. The URI keys are copied at construction.
 * getImageAt resolves an index by querying that image's row and caches up to 512 built images by
 * position. The cursor methods do nothing, and removeImage deletes the row and then drops the
 * whole cache.
 */
package com.dw.bcamera.mediapicker;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class SelectedImageList implements IImageList {
	private static final String TAG = "SelectedImageList";

	private static final String WHERE_CLAUSE = MediaStore.Images.Media._ID + " = ?";
	/**
	 * The order here must match the INDEX_ constants below.
	 */
	static final String[] IMAGE_PROJECTION = new String[] { ImageColumns._ID, // 0
			ImageColumns.DATA, // 1
			ImageColumns.DATE_TAKEN, // 2
			ImageColumns.MINI_THUMB_MAGIC, // 3
			ImageColumns.ORIENTATION, // 4
			ImageColumns.TITLE, // 5
			ImageColumns.MIME_TYPE, // 6
			ImageColumns.DATE_MODIFIED, // 7
	};

	private static final int INDEX_ID = 0;
	private static final int INDEX_DATA_PATH = 1;
	private static final int INDEX_DATE_TAKEN = 2;
	private static final int INDEX_MINI_THUMB_MAGIC = 3;
	private static final int INDEX_ORIENTATION = 4;
	private static final int INDEX_TITLE = 5;
	private static final int INDEX_MIME_TYPE = 6;
	private static final int INDEX_DATE_MODIFIED = 7;

	private static final int CACHE_CAPACITY = 512;

	protected ContentResolver mContentResolver;
	protected List<Uri> mImageUriList;
	/**
	 * Keyed by list position, so any removal shifts the indexes; this is why removeImage clears
	 * it.
	 */
	private final LruCache<Integer, IImage> mCache = new LruCache<Integer, IImage>(
			CACHE_CAPACITY);

	/**
	 * The keys are copied, so later changes to the map are not seen by this list.
	 */
	public SelectedImageList(ContentResolver cr,
			LinkedHashMap<Uri, Util.PickerData> data) {
		mContentResolver = cr;
		mImageUriList = new ArrayList<Uri>(data.size());
		Set<Uri> keys = data.keySet();
		Iterator<Uri> iterator = keys.iterator();
		while (iterator.hasNext()) {
			mImageUriList.add(iterator.next());
		}
		this.mCache.clear();
	}

	@Override
	public HashMap<String, String> getBucketIds() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		return hashMap;
	}

	@Override
	public void openCursor() {
	}

	@Override
	public void close() {
	}

	@Override
	public int getCount() {
		return this.mImageUriList.size();
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public IImage getImageAt(int n) {
		IImage image = mCache.get(n);
		if (image == null) {
			Uri uri = this.mImageUriList.get(n);
			image = getImageForUri(uri);
			this.mCache.put(n, image);
		}
		return image;
	}

	@Override
	public IImage getImageForUri(Uri url) {

		long imageId;

		try {
			imageId = ContentUris.parseId(url);
		} catch (NumberFormatException ex) {
			Log.i(TAG, "fail to get id in: " + url + ", " + ex.toString());
			return null;
		}

		String thisAuthority = url.getAuthority();
		String scheme = url.getScheme();
		List<String> segments = url.getPathSegments();

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(scheme);
		builder.authority(thisAuthority);
		for (int i = 0; i < segments.size() - 1; i++) {
			builder.appendPath(segments.get(i));
		}
		Uri imagesUri = builder.build();

		String[] whereClauseArgs = new String[] { Long.toString(imageId) };

		Cursor c = null;
		try {
			c = MediaStore.Images.Media.query(mContentResolver, imagesUri, IMAGE_PROJECTION,
					WHERE_CLAUSE, whereClauseArgs, null);
			if ((c != null) && (c.moveToFirst())) {
				// This is the image we're interested in. Now fill in image and
				// exit.
				long id = c.getLong(INDEX_ID);
				String data = c.getString(INDEX_DATA_PATH);
				long dateTaken = c.getLong(INDEX_DATE_TAKEN);
				// DATE_MODIFIED is in seconds, so it is multiplied by 1000 to match DATE_TAKEN's
				// milliseconds.
				if (dateTaken == 0)
					dateTaken = c.getLong(INDEX_DATE_MODIFIED) * 1000;
				long miniThumbMagic = c.getLong(INDEX_MINI_THUMB_MAGIC);
				int orientation = c.getInt(INDEX_ORIENTATION);
				String title = c.getString(INDEX_TITLE);
				String mimeType = c.getString(INDEX_MIME_TYPE);

				// An empty title falls back to the file path.
				if (title == null || title.length() == 0) {
					title = data;
				}

				IImage image = new SelectedImage(this,
						mContentResolver, id, url, data, mimeType, dateTaken,
						title, orientation);
				return image;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	@Override
	public boolean removeImage(IImage image) {
		boolean result = false;
		if (mContentResolver
				.delete(image.fullSizeImageUri(), null, null) > 0) {
				this.mImageUriList.remove(image.fullSizeImageUri());
				mCache.clear();
				result = true;

		}
		return result;
	}

	@Override
	public boolean removeImageAt(int i) {
		IImage image = getImageAt(i);
		if (image == null) {
			return false;
		}
		return removeImage(image);
	}

	@Override
	public int getImageIndex(IImage image) {
		// Returns -1 when the image's URI is not in the list.
		return this.mImageUriList.indexOf(image.fullSizeImageUri());
	}

	@Override
	public void closeCursor() {

	}

}
