/*
 * Ordered access to photos or videos, with removal. ImageManager's MediaImageList and
 * SingleImageList implement it, and indices follow each list's order.
 */
package com.dw.bcamera.mediapicker;

import android.net.Uri;

import java.util.HashMap;

/**
 * A list of photos or videos.
 */
public interface IImageList {
	HashMap<String, String> getBucketIds();

	void openCursor();

	void close();

	void closeCursor();

	int getCount();

	boolean isEmpty();

	IImage getImageAt(int i);

	IImage getImageForUri(Uri uri);

	boolean removeImage(IImage image);

	boolean removeImageAt(int i);

	int getImageIndex(IImage image);
}
