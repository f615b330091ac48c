package com.dw.bcamera.mediapicker;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One photo or video of the media store (or one local file).
 */
public interface IImage {
	int THUMBNAIL_TARGET_SIZE = 320;
	int UNCONSTRAINED = -1;

	String getDataPath();

	long getDateTaken();

	String getMimeType();

	Uri fullSizeImageUri();

	Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels);

	Bitmap thumbBitmap(boolean rotateAsNeeded);

	Bitmap miniThumbBitmap();

	int getWidth();

	int getHeight();

	int getDegreesRotated();
}
