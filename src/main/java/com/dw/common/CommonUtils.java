/*
 * Unrelated static helpers used across the app: toasts, package lookups, file cleanup and output
 * naming, view capture and a box blur, orientation rounding and JPEG saving, SNS auth state and
 * fixed video limits. The only fields are constants, so no calls share state. Storage paths, free
 * space and the SNS session come from Utils, Config and BTEngine.
 */
package com.dw.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Toast;

import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.OutOfMemoryException;
import com.dw.bcamera.share.AgencySNS;
import com.dw.bcamera.share.SinaAuthInfo;
import com.dw.bcamera.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

	private static final String TAG = "CommonUtils";

	/**
	 * Degrees past the 45-degree midpoint the device must turn before roundOrientation switches,
	 * so readings near a boundary do not flip back and forth.
	 */
	private static final int ORIENTATION_HYSTERESIS = 5;
	/** below this many free bytes the card counts as full */
	private static final long SDCARD_MIN_FREE = 10L * 1024 * 1024;

	/** models whose GL driver needs the theme rendered in several passes */
	private static final String[] MULTI_RENDER_MODELS = {};

	public static void showToastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	/** asks the media scanner to add the file to the media store */
	public static void scanFileAsync(Context context, String path) {
		// A null context or path does nothing; otherwise the path becomes a file URI for the scan
		// broadcast.
		if (context == null || path == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}

	/**
	 * NameNotFoundException is the only failure turned into false.
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** versionCode of the installed package, 0 when it is not installed */
	public static int getApkVersionCode(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** deletes everything inside the directory, keeps the directory */
	public static void clearDirectory(String path) {
		if (path == null) {
			return;
		}
		// listFiles gives null when the path is not a readable directory, which ends the call
		// quietly. Subfolders go to Utils.deleteFolder and files are deleted one by one, failures
		// ignored.
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				Utils.deleteFolder(f);
			} else {
				f.delete();
			}
		}
	}

	public static void DeleteFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/** deletes the temporary images left in the cache folder */
	public static void deleteImageTempFile() {
		// Only top-level files ending in .jpg or .png, in any letter case, are removed; subfolders
		// and other files stay.
		File[] files = new File(Config.BCAMERA_CACHE_DIR).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase(Locale.US);
			if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".png"))) {
				f.delete();
			}
		}
	}

	public static boolean checkSDCardFull() {
		// Full means under 10 MB free as reported by Utils.getSDAvailableStore.
		return Utils.getSDAvailableStore() < SDCARD_MIN_FREE;
	}

	public static BitmapFactory.Options createNativeAllocOptions(boolean mutable) {
		return Utils.createNativeAllocOptions(mutable);
	}

	/** draws the view (at its laid out size) into a new bitmap */
	public static Bitmap getBitmapFromView(View view) {
		// A view not yet laid out has zero size and gives null instead of an empty bitmap.
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/** the size (w, h) of src scaled, aspect kept, until it covers dstW x dstH */
	public static int[] getFitOutSize(int srcW, int srcH, int dstW, int dstH) {
		int[] size = new int[2];
		if (srcW <= 0 || srcH <= 0) {
			return size;
		}
		// Cross-multiplying compares aspect ratios without division, in long to avoid overflow.
		// E.g. 400 x 300 into 100 x 100: 40000 > 30000, so the height becomes 100 and the width
		// 400 * 100 / 300 = 133. Zero or negative source sizes return {0, 0}.
		if ((long) srcW * dstH > (long) dstW * srcH) {
			size[1] = dstH;
			size[0] = (int) ((long) srcW * dstH / srcH);
		} else {
			size[0] = dstW;
			size[1] = (int) ((long) srcH * dstW / srcW);
		}
		return size;
	}

	public static boolean isNeedMultiRender(String model) {
		if (model == null) {
			return false;
		}
		for (String m : MULTI_RENDER_MODELS) {
			if (model.equalsIgnoreCase(m)) {
				return true;
			}
		}
		return false;
	}

	public static File makeOutputFile() {
		// Names carry the time down to milliseconds; the folder is not created here, saveJPG does
		// that.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(Config.BAOPAI_DIR, "IMG_" + name + ".jpg");
	}

	public static File makeOutputVideoFile() {
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(Config.BAOPAI_DIR, "VID_" + name + ".mp4");
	}

	/** rounds the sensor orientation to 0/90/180/270, with some hysteresis */
	public static int roundOrientation(int orientation, int orientationHistory) {
		boolean changeOrientation;
		// With no previous orientation any reading snaps at once, e.g. 350 gives 395 / 90 * 90 =
		// 360, then % 360 = 0. Otherwise the distance is taken the short way round the circle and
		// must reach 50 degrees: from 0, a reading of 48 keeps 0 but 52 becomes 97 / 90 * 90 = 90.
		if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
			changeOrientation = true;
		} else {
			int dist = Math.abs(orientation - orientationHistory);
			dist = Math.min(dist, 360 - dist);
			changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
		}
		if (changeOrientation) {
			return ((orientation + 45) / 90 * 90) % 360;
		}
		return orientationHistory;
	}

	/**
	 * decodes the camera's JPEG data, rotates it by rotation degrees, flips it, and saves it
	 * as a new output file.
	 * @return the saved path, null on failure
	 */
	public static String saveJPG(byte[] data, int rotation, BitmapUtils.Direction dir) {
		if (data == null) {
			return null;
		}
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp == null) {
			return null;
		}
		// Brings any angle into 0..359, e.g. -90 becomes 270, so the zero check skips needless
		// work.
		rotation = ((rotation % 360) + 360) % 360;
		if (rotation != 0) {
			Matrix m = new Matrix();
			m.postRotate(rotation);
			Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			// createBitmap may hand back the same bitmap, which must not be recycled while still
			// in use; the flip below follows the same rule.
			if (rotated != bmp) {
				bmp.recycle();
			}
			bmp = rotated;
		}
		if (dir != null && dir != BitmapUtils.Direction.NONE) {
			Bitmap flipped = BitmapUtils.flip(bmp, dir);
			if (flipped != bmp) {
				bmp.recycle();
			}
			bmp = flipped;
		}
		File file = makeOutputFile();
		// The result of mkdirs is not checked; a missing folder shows up when the stream is
		// opened, as an IOException.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// A false return from compress yields null; in every case finally recycles the bitmap
			// and closes the stream.
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
				return null;
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			BTLog.e(TAG, "saveJPG failed: " + e.getMessage());
			return null;
		} finally {
			bmp.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Sina Weibo authorisation state: 0 = never authorised, 1 = expired, 2 = authorised */
	public static int getSinaState() {
		AgencySNS sns = BTEngine.singleton().getAgencySNS();
		SinaAuthInfo info = sns == null ? null : sns.getSinaAuthInfo();
		// No SNS object, no auth info or an empty token counts as never authorised.
		if (info == null || TextUtils.isEmpty(info.getToken())) {
			return 0;
		}
		try {
			// Expires is read as seconds, turned into milliseconds and added to the auth time. A
			// value that is not a number is ignored and the token counts as authorised.
			long expiresIn = Long.parseLong(info.getExpires());
			if (info.getAuthTime() + expiresIn * 1000 < System.currentTimeMillis()) {
				return 1;
			}
		} catch (NumberFormatException e) {
		}
		return 2;
	}

	public static int getMaxVideoWidth() {
		return 640;
	}

	public static int getMaxVideoHeight() {
		return 480;
	}

	public static int getMaxVideoDuration() {
		return 60 * 1000;
	}

	public static int getMaxVideoBitrate() {
		return 1280 * 1000;
	}

	public static int getMaxVideoBitrateSoft() {
		return 3000 * 1000;
	}

	/** a box blur (radius 8, 2 passes) of the bitmap, into a new bitmap */
	public static Bitmap BoxBlurFilter(Bitmap bmp) throws OutOfMemoryException {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] inPixels;
		int[] outPixels;
		Bitmap out;
		// Both pixel arrays and the result are allocated up front; running out of memory here
		// becomes an OutOfMemoryException naming the size.
		try {
			inPixels = new int[width * height];
			outPixels = new int[width * height];
			out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			throw new OutOfMemoryException("BoxBlurFilter: " + width + "x" + height);
		}
		bmp.getPixels(inPixels, 0, width, 0, 0, width, height);
		// Each round blurs rows into a transposed copy, then blurs that copy's rows (the original
		// columns) back into inPixels. After two rounds inPixels holds the result, blurred both
		// ways twice.
		for (int i = 0; i < 2; i++) {
			blur(inPixels, outPixels, width, height, 8);
			blur(outPixels, inPixels, height, width, 8);
		}
		out.setPixels(inPixels, 0, width, 0, 0, width, height);
		return out;
	}

	/** horizontal box blur of in into out, transposed (so two calls blur both ways) */
	private static void blur(int[] in, int[] out, int width, int height, int radius) {
		// Keeps a running sum per channel over 2 * radius + 1 pixels, clamped at the row ends, and
		// writes each average to out[x * height + y], that is, transposed.
		int widthMinus1 = width - 1;
		int tableSize = 2 * radius + 1;
		int inIndex = 0;
		for (int y = 0; y < height; y++) {
			int outIndex = y;
			int ta = 0, tr = 0, tg = 0, tb = 0;
			// Fills the window for x = 0: with radius 8 the first pixel counts nine times (offsets
			// -8..0 clamp to it), plus pixels 1..8, 17 in all.
			for (int i = -radius; i <= radius; i++) {
				int rgb = in[inIndex + clamp(i, 0, width - 1)];
				ta += (rgb >> 24) & 0xff;
				tr += (rgb >> 16) & 0xff;
				tg += (rgb >> 8) & 0xff;
				tb += rgb & 0xff;
			}
			for (int x = 0; x < width; x++) {
				out[outIndex] = ((ta / tableSize) << 24) | ((tr / tableSize) << 16)
						| ((tg / tableSize) << 8) | (tb / tableSize);
				// Slides the window one step by adding the pixel entering on the right and
				// subtracting the one leaving on the left, both clamped to the row.
				int i1 = x + radius + 1;
				if (i1 > widthMinus1) {
					i1 = widthMinus1;
				}
				int i2 = x - radius;
				if (i2 < 0) {
					i2 = 0;
				}
				int rgb1 = in[inIndex + i1];
				int rgb2 = in[inIndex + i2];
				ta += ((rgb1 >> 24) & 0xff) - ((rgb2 >> 24) & 0xff);
				tr += ((rgb1 & 0xff0000) - (rgb2 & 0xff0000)) >> 16;
				tg += ((rgb1 & 0xff00) - (rgb2 & 0xff00)) >> 8;
				tb += (rgb1 & 0xff) - (rgb2 & 0xff);
				outIndex += height;
			}
			inIndex += width;
		}
	}

	private static int clamp(int x, int a, int b) {
		return (x < a) ? a : (x > b) ? b : x;
	}
}
