package com.dw.bcamera.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.UpdateVersionItem;
import com.dw.common.BTLog;
import com.dw.common.CommonUtils;
import com.dw.common.DeviceInfoUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import com.sydetor.videoclipper.lmcxm.R;

public class Utils {

	private static final String TAG = "Utils";

	/** the manifest meta-data that names the release channel */
	private static final String META_CHANNEL = "BTIME_CHANNEL";

	/** a line of text is about this many times its text size high */
	private static final float LINE_HEIGHT_RATIO = 1.2f;

	// ---------------------------------------------------------------- files

	public static boolean isFileExist(String path) {
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

	/** the folder part of the path (without the last '/') */
	public static String getParentPath(String path) {
		if (path == null) {
			return null;
		}
		int i = path.lastIndexOf('/');
		return i < 0 ? "" : path.substring(0, i);
	}

	/** deletes the folder with all it holds */
	public static void deleteFolder(File folder) {
		if (folder == null || !folder.exists()) {
			return;
		}
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/** deletes the working copies of the photo being edited */
	public static void deleteTempPhoto() {
		CommonUtils.clearDirectory(Config.PHOTO_EDIT_DIR);
	}

	public static void deleteTempVideos(List<String> paths) {
		if (paths == null) {
			return;
		}
		for (String path : paths) {
			if (path != null) {
				new File(path).delete();
			}
		}
	}

	/**
	 * unzips the file into the folder destDir (which ends with '/'); an entry that would land outside it fails the unzip.
	 */
	public static void unZipFile(File zip, String destDir) throws ZipException, IOException {
		if (!destDir.endsWith("/")) {
			destDir += "/";
		}
		String destPath = new File(destDir).getCanonicalPath() + File.separator;
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			byte[] buf = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(destDir + entry.getName());
				if (!out.getCanonicalPath().startsWith(destPath)) {
					throw new ZipException("entry outside " + destDir + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
				try {
					int n;
					while ((n = in.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				} finally {
					closeSilently(in);
					closeSilently(os);
				}
			}
		} finally {
			zipFile.close();
		}
	}

	public static void closeSilently(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	public static boolean isSDCardValid() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** free bytes on the external storage */
	public static long getSDAvailableStore() {
		File dir = Environment.getExternalStorageDirectory();
		return dir == null ? 0 : dir.getUsableSpace();
	}

	/** the photo's EXIF date (taken), or def when it has none */
	public static long getExifDateTime(String path, long def) {
		try {
			ExifInterface exif = new ExifInterface(path);
			String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
			if (TextUtils.isEmpty(date)) {
				return def;
			}
			Date d = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date);
			return d == null ? def : d.getTime();
		} catch (IOException e) {
			return def;
		} catch (ParseException e) {
			return def;
		}
	}

	/**
	 * decode options; "native alloc" (bitmap pixels outside the java heap) has no meaning on current Android,
	 * so both forms decode ARGB_8888.
	 */
	public static BitmapFactory.Options createNativeAllocOptions(boolean nativeAlloc) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
		return options;
	}

	// ---------------------------------------------------------------- sizes and text

	/** w x h scaled, aspect kept, to the largest size that fits in maxW x maxH */
	public static int[] getFitInSize(int w, int h, int maxW, int maxH) {
		int[] size = new int[2];
		if (w <= 0 || h <= 0 || maxW <= 0 || maxH <= 0) {
			return size;
		}
		if ((long) w * maxH > (long) maxW * h) {
			size[0] = maxW;
			size[1] = (int) ((long) h * maxW / w);
		} else {
			size[1] = maxH;
			size[0] = (int) ((long) w * maxH / h);
		}
		return size;
	}

	/** the heart text size for a screen of this width */
	public static int getFitTextSize(int screenWidth) {
		return screenWidth / 20;
	}

	/** the text size whose line fits lineHeight */
	public static int getFitTextSizeByHeight(int lineHeight) {
		return (int) (lineHeight / LINE_HEIGHT_RATIO);
	}

	/** the text size that fits lineHeight and puts count characters in width */
	public static int getFitTextSizeByHeight2(int width, int lineHeight, int count) {
		int size = getFitTextSizeByHeight(lineHeight);
		if (count > 0 && width / count < size) {
			size = width / count;
		}
		return size;
	}

	/** the text size of vertical text whose column is width wide */
	public static int getFitTextSizeByWidth(int width) {
		return width;
	}

	/** width and height of the text drawn at textSize */
	public static float[] getMesuredWH(String text, int textSize) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		return new float[] { paint.measureText(text), fm.descent - fm.ascent };
	}

	/** a half-width (single byte) character */
	public static boolean isSpecLetter(String s) {
		return s != null && s.length() == 1 && s.charAt(0) < 128;
	}

	/** template "\n" escapes to new lines */
	public static String formatNewLineChar(String s) {
		return s == null ? null : s.replace("\\n", "\n");
	}

	/** the template's 0xRRGGBB colour as an opaque colour */
	public static int switchTextColor(int color) {
		return Color.argb(255, (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
	}

	/** the baby's age on day now, born on birth: "1岁2个月3天" style text */
	public static String formatInfo(Context context, Date birth, Date now) {
		if (birth == null || now == null) {
			return null;
		}
		Calendar b = Calendar.getInstance();
		b.setTime(birth);
		Calendar n = Calendar.getInstance();
		n.setTime(now);
		for (Calendar c : new Calendar[] { b, n }) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		if (n.before(b)) {
			return context.getString(R.string.str_age_not_born);
		}
		// whole months first (a month after the 31st ends on the month's last day), then the days left
		int allMonths = (n.get(Calendar.YEAR) - b.get(Calendar.YEAR)) * 12 + n.get(Calendar.MONTH) - b.get(Calendar.MONTH);
		Calendar m = (Calendar) b.clone();
		m.add(Calendar.MONTH, allMonths);
		if (m.after(n)) {
			allMonths--;
			m = (Calendar) b.clone();
			m.add(Calendar.MONTH, allMonths);
		}
		int years = allMonths / 12;
		int months = allMonths % 12;
		int days = (int) Math.round((n.getTimeInMillis() - m.getTimeInMillis()) / 86400000.0);
		if (years == 0 && months == 0 && days == 0) {
			return context.getString(R.string.str_age_birthday);
		}
		StringBuilder sb = new StringBuilder();
		if (years > 0) {
			sb.append(context.getString(R.string.str_age_year, years));
		}
		if (months > 0) {
			sb.append(context.getString(R.string.str_age_month, months));
		}
		if (days > 0) {
			sb.append(context.getString(R.string.str_age_day, days));
		}
		return sb.toString();
	}

	public static boolean equals(List<?> a, List<?> b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			Object x = a.get(i);
			Object y = b.get(i);
			if (x == null ? y != null : !x.equals(y)) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- device and network

	public static int getChannel(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				return ai.metaData.getInt(META_CHANNEL, 0);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return 0;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getMacAddress(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** the device facts sent with /auth */
	public static Object getDeviceInfo(Context context) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("model", Build.MODEL);
		info.put("brand", Build.BRAND);
		info.put("manufacturer", Build.MANUFACTURER);
		info.put("osVersion", Build.VERSION.RELEASE);
		info.put("sdkInt", Build.VERSION.SDK_INT);
		info.put("screen", DeviceInfoUtils.getScreenSize(context));
		return info;
	}

	/** the device line that starts a feedback text */
	public static Object makeDeviceInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
		sb.append("%Android ").append(Build.VERSION.RELEASE);
		sb.append("%").append(BTEngine.singleton().getConfig().getVersionName());
		return sb;
	}

	public static boolean networkIsAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/** type: a ConnectivityManager.TYPE_* (1 = wifi) */
	public static boolean networkIsAvailable(Context context, int type) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == type;
	}

	public static boolean is2GNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		int t = info.getSubtype();
		return t == TelephonyManager.NETWORK_TYPE_GPRS || t == TelephonyManager.NETWORK_TYPE_EDGE
				|| t == TelephonyManager.NETWORK_TYPE_CDMA || t == TelephonyManager.NETWORK_TYPE_1xRTT
				|| t == TelephonyManager.NETWORK_TYPE_IDEN;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static String paramURIDecode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	// ---------------------------------------------------------------- app update

	/** the checked version is newer than this app */
	public static boolean hasNewVersion(Context context) {
		Config config = BTEngine.singleton().getConfig();
		UpdateVersionItem item = config.getUpdateVersionItem();
		return item.getLastVersionCode() > config.getVersionCode();
	}

	/** the address url leads to (following redirects), null when it can't be reached */
	public static String getRedirectUrl(final String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		final String[] result = new String[1];
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setInstanceFollowRedirects(true);
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setRequestMethod("HEAD");
					int code = conn.getResponseCode();
					if (code < 400) {
						result[0] = conn.getURL().toString();
					}
				} catch (Exception e) {
					BTLog.e(TAG, "getRedirectUrl: " + e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
		t.start();
		try {
			t.join(20000);
		} catch (InterruptedException e) {
		}
		return result[0];
	}

	/** queues the download with the system's DownloadManager; its id, or -1 when it can't */
	public static long downloadFile(Context context, String url, String title) {
		try {
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			if (dm == null) {
				return -1;
			}
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setTitle(title);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
					Uri.parse(url).getLastPathSegment());
			return dm.enqueue(request);
		} catch (Exception e) {
			BTLog.e(TAG, "downloadFile: " + e.getMessage());
			return -1;
		}
	}
}
