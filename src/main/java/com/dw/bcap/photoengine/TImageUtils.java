/*
 * Wraps native image-file calls in static helpers. Each public method rejects an empty path, or a
 * missing or invalid bitmap, before it calls its native counterpart. It then turns the native
 * status, where zero means success, into a null, zero or false result instead of throwing.
 */
package com.dw.bcap.photoengine;

import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TParamChecker;

public class TImageUtils {
	public static TImageInfo getImageInfo(String file) {
		TImageInfo imageInfo = null;
		if (!TParamChecker.isEmpty(file)) {
			imageInfo = new TImageInfo();
			// A fresh TImageInfo is given to native code to fill, and any nonzero status discards
			// it, so a returned object always comes from a zero status.
			if (0 != nativeGetImageInfo(file, imageInfo)) {
				imageInfo = null;
			}
		}
		return imageInfo;
	}

	public static int getImageOrientation(String file) {
		int orientation = 0;
		if (!TParamChecker.isEmpty(file)) {
			// An empty path yields orientation 0 without a native call.
			orientation = nativeGetImageOrientation(file);
		}
		return orientation;
	}

	public static boolean loadFile2TBitmap(String file, TBitmap bitmap) {
		boolean result = false;
		// The caller must supply an existing valid bitmap. Otherwise false is returned with no
		// native call.
		if (!TParamChecker.isEmpty(file) && bitmap != null && bitmap.isValid()) {
			if (0 == nativeLoadFile2TBitmap(file, bitmap)) {
				result = true;
			}
		}

		return result;
	}

	static native int nativeGetImageInfo(String file, TImageInfo imageInfo);

	static native int nativeGetImageOrientation(String file);

	static native int nativeLoadFile2TBitmap(String file, TBitmap bitmap);

	static native int nativeSaveTBitmap2File(TBitmap bitmap, String file);

	public static boolean saveTBitmap2File(TBitmap bitmap, String file) {
		boolean result = false;
		if (bitmap != null && !TParamChecker.isEmpty(file)
				&& bitmap.isValid()) {
			if (0 == nativeSaveTBitmap2File(bitmap, file)) {
				result = true;
			}
		}

		return result;
	}
}
