/*
 * Shared helpers for the codec wrappers: argument checks that throw RuntimeException, codec,
 * extractor and format construction, track lookup, reflective access to the SDK 18 surface-input
 * calls, and level-filtered logging. The boolean check throws when its flag is true, so callers
 * pass the failure condition.
 */
package com.dw.bcap.mediacodec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TUtils {
	private static final String DEFAULT_LOG_TAG = "[T_MEDIA_CODEC]";
	/**
	 * Timeout for dequeue calls in microseconds: 10,000 µs, or 10 ms.
	 */
	public static final int DEQUEUE_WAIT1000MICS = 1000 * 10;

	/**
	 * Rounds x up to a multiple of y, which must be a power of two; + binds before &, so align(10,
	 * 8) = 17 & -8 = 16.
	 */
	public static int align(int x, int y) {
		return x + y - 1 & -y;
	}

	public static void check(Object obj) {
		if (obj == null) {
			check(obj, "param invalid!!!!");
		}
	}

	public static void check(Object obj, String msg) {
		if (obj == null) {
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Throws when flag is true, so callers write the failing case, as in check(track == -1).
	 */
	public static void check(boolean flag) {
		if (flag) {
			check(flag, "param invalid!!!!");
		}
	}

	public static void check(boolean flag, String msg) {
		if (flag) {
			throw new RuntimeException(msg);
		}
	}

	public static MediaCodec createCodec(String mediaType, boolean dec) throws IOException {
		MediaCodec codec = null;
		check(mediaType);
		if (dec)
			codec = MediaCodec.createDecoderByType(mediaType);
		else
			codec = MediaCodec.createEncoderByType(mediaType);
		check(codec);
		return codec;
	}

	/**
	 * Throws if the file is missing; a failing setDataSource is only printed and the extractor is
	 * returned anyway.
	 */
	public static MediaExtractor createMediaExtractor(String file) {
		check(!fileExist(file));
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return extractor;
	}

	public static MediaFormat createVideoFormat(String mediaType, int width, int height,
			int rate, int frame, int iframe, int colorformat) {
		check(mediaType);
		// Throws when size, bit rate, frame rate or key-frame interval is zero or negative.
		check(width <= 0 || height <= 0 || rate <= 0 || frame <= 0 || iframe <= 0);
		MediaFormat format = MediaFormat.createVideoFormat(mediaType, width, height);
		check(format);
		format.setInteger(MediaFormat.KEY_BIT_RATE, rate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frame);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframe);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorformat);
		return format;
	}

	public static void destroyMediaExtractor(MediaExtractor extractor) {
		if (extractor != null)
			extractor.release();
	}

	public static boolean fileExist(String path) {
		if (path == null)
			return false;
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Returns null when the class is missing; callers follow with check.
	 */
	public static Class findClass(String clsName) {
		Class cls = null;
		try {
			cls = Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return cls;
	}

	public static Method findMethod(Class cls, String method, Class... param) {
		Method metho = null;
		try {
			metho = cls.getMethod(method, param);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return metho;
	}

	/**
	 * Calls createInputSurface by reflection; throws below SDK 18 and returns null if the call
	 * itself fails.
	 */
	public static Surface getInputSurface(MediaCodec codec) {
		Surface surface = null;
		check(codec);
		check(!osVersionGE43());
		final Class cls = findClass("android.media.MediaCodec");
		check(cls);
		check(!cls.isInstance(codec));
		final Method m = findMethod(cls, "createInputSurface");
		check(m);
		surface = (Surface) invokeMethod(m, codec);
		return surface;
	}

	/**
	 * Index of the first track whose MIME type starts with video or audio, as chosen by video; -1
	 * when none matches.
	 */
	public static int getMediaTrack(MediaExtractor extractor, boolean video) {
		check(extractor);

		int trackCount = extractor.getTrackCount();
		int selected = -1;

		for (int d = 0; d < trackCount; d++) {
			MediaFormat format = extractor.getTrackFormat(d);
			String mediaType = format.getString(MediaFormat.KEY_MIME);
			if (video) {
				if (mediaType.startsWith("video")) {
					selected = d;
					break;
				}
			} else {
				if (mediaType.startsWith("audio")) {
					selected = d;
					break;
				}
			}
		}
		return selected;
	}

	/**
	 * Any failure is printed, with the cause's trace for InvocationTargetException, and yields
	 * null.
	 */
	public static Object invokeMethod(Method method, Object obj, Object... param) {
		Object result = null;
		try {
			result = method.invoke(obj, param);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.getTargetException().printStackTrace();
		}
		return result;
	}

	/**
	 * Writes only when show is true; a level outside VERBOSE to ASSERT becomes INFO and a null tag
	 * becomes DEFAULT_LOG_TAG.
	 */
	public static void log(String tag, boolean show, int level, String msg) {
		if (show) {
			if (level < Log.VERBOSE || level > Log.ASSERT)
				level = Log.INFO;
			Log.println(level, tag == null ? DEFAULT_LOG_TAG : tag, msg);
		}
	}

	/**
	 * A null message is logged as an empty string.
	 */
	public static void logE(String tag, Object msg) {
		logE(tag, msg == null ? "" : msg.toString());
	}

	public static void logE(String tag, String msg) {
		log(tag, true, Log.ERROR, msg);
	}

	public static void logE(String tag, boolean show, Object msg) {
		log(tag, show, Log.ERROR, msg == null ? "" : msg.toString());
	}

	public static void logE(String tag, boolean show, String msg) {
		log(tag, show, Log.ERROR, msg);
	}

	public static void logI(String tag, Object msg) {
		logI(tag, msg == null ? "" : msg.toString());
	}

	public static void logI(String tag, String msg) {
		log(tag, true, Log.INFO, msg);
	}

	public static void logI(String tag, boolean show, Object msg) {
		log(tag, show, Log.INFO, msg == null ? "" : msg.toString());
	}

	public static void logI(String tag, boolean show, String msg) {
		log(tag, show, Log.INFO, msg);
	}

	/**
	 * SDK 18 is Android 4.3, the first level with encoder input surfaces.
	 */
	public static boolean osVersionGE43() {
		return Build.VERSION.SDK_INT >= 18;
	}

	/**
	 * Same reflective path as getInputSurface, calling signalEndOfInputStream; errors inside the
	 * call are printed, not thrown.
	 */
	public static void signalInputEnd(MediaCodec codec) {
		check(codec);
		check(!osVersionGE43());
		Class cls = findClass("android.media.MediaCodec");
		check(cls);
		check(!cls.isInstance(codec));
		Method m = findMethod(cls, "signalEndOfInputStream");
		check(m);
		invokeMethod(m, codec);
	}

}
