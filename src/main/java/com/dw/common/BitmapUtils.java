package com.dw.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtils {

	public enum Direction {
		NONE, HORIZONTAL, VERTICAL
	}

	/** a mirrored copy of src: HORIZONTAL mirrors left-right, VERTICAL top-bottom */
	public static Bitmap flip(Bitmap src, Direction dir) {
		if (src == null || dir == null || dir == Direction.NONE) {
			return src;
		}
		Matrix m = new Matrix();
		if (dir == Direction.HORIZONTAL) {
			m.preScale(-1.0f, 1.0f);
		} else {
			m.preScale(1.0f, -1.0f);
		}
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
	}

	/**
	 * src scaled (aspect kept) to cover width x height and cut to it around its centre.
	 * @param recycle recycle src afterwards
	 */
	public static Bitmap getResizeBitmap(Bitmap src, int width, int height, Bitmap.Config config, boolean recycle) {
		if (src == null || width <= 0 || height <= 0) {
			return null;
		}
		int sw = src.getWidth();
		int sh = src.getHeight();
		Rect srcRect;
		if ((long) sw * height > (long) width * sh) {
			int cw = (int) ((long) sh * width / height);
			srcRect = new Rect((sw - cw) / 2, 0, (sw - cw) / 2 + cw, sh);
		} else {
			int ch = (int) ((long) sw * height / width);
			srcRect = new Rect(0, (sh - ch) / 2, sw, (sh - ch) / 2 + ch);
		}
		Bitmap out = Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(src, srcRect, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		if (recycle) {
			src.recycle();
		}
		return out;
	}
}
