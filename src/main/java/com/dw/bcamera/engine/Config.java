/*
 * Reads and writes the app's persisted settings in one private SharedPreferences file, each setter
 * saving with a synchronous commit, and defines fixed folder paths under external storage for
 * captures, caches and templates. Some values live only in memory per instance: the current text
 * tab and two integer maps. The JSON-backed settings, update info and the my-heart list, go
 * through Gson and fall back to a blank item or an empty list when absent or unreadable.
 */
package com.dw.bcamera.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.dw.bcamera.util.Utils;
import com.dw.common.GsonUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's settings (kept in SharedPreferences) and its folders.
 */
public class Config {

	/**
	 * Name of the preferences file; changing it, or any KEY_ below, leaves values saved under the
	 * old name unread.
	 */
	private static final String PREFS_NAME = "bcamera_config";

	private static final String KEY_TOKEN = "token";
	private static final String KEY_HOST = "host";
	private static final String KEY_OS_RELEASE = "os_release_version";
	private static final String KEY_UPDATE_VERSION_ITEM = "update_version_item";
	private static final String KEY_SHARE2QBB_OPENED = "share2qbb_opened";
	private static final String KEY_BEAUTY_VOICE = "beauty_voice";
	private static final String KEY_FIRST_START = "first_start";
	private static final String KEY_FEEDBACK_CONTACT = "feedback_contact";
	private static final String KEY_LOCAL_TIME_CORRECT = "local_time_correct";
	private static final String KEY_NEED_SHOW_ADJUST_TIME = "need_show_adjust_time";
	private static final String KEY_BIRTHDAY = "birthday";
	private static final String KEY_PICK_DATE = "pick_date";
	private static final String KEY_MY_HEART = "my_heart";
	private static final String KEY_STICKER_COVER_SHOW = "sticker_cover_show";
	private static final String KEY_VIDEO_TRIM_INSTRUCTION = "video_trim_instruction_loaded";

	public static final String APP_KEY = "baopai.android";
	private static final String APP_SECRET = "baopai.android.secret";

	/** the API server; a host name only, changed through setHost (server redirect, tests, start class) */
	private static final String DEFAULT_HOST = "http://api.baopai.example";

	/**
	 * Fixed false, so isTestServer always returns false.
	 */
	private static final boolean TEST_SERVER = false;

	/** bumped when the preset assets change */
	public static final int COPY_ASSET_VERSION = 1;

	private static final String PACKAGE_NAME = "com.sydetor.videoclipper.lmcxm";

	/**
	 * Computed once at class load; every folder constant below is built from it.
	 */
	public static final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String CAMERA_DIR = SDCARD_DIR + "/DCIM/Camera";
	/** where saved photos and videos go */
	public static final String BAOPAI_DIR = SDCARD_DIR + "/DCIM/Baopai";
	/** the app's external files folder */
	private static final String APP_FILES_DIR = SDCARD_DIR + "/Android/data/" + PACKAGE_NAME + "/files";
	/**
	 * CameraHelper's capture files, the temp capture file and the photo and video edit folders all
	 * live under this folder.
	 */
	public static final String BCAMERA_CACHE_DIR = APP_FILES_DIR + "/cache";
	public static final String NO_MEDIA_DIR = BCAMERA_CACHE_DIR + "/.nomedia";
	public static final String PHOTO_EDIT_DIR = BCAMERA_CACHE_DIR + "/photo_edit";
	public static final String VIDEO_EDIT_DIR = BCAMERA_CACHE_DIR + "/video_edit";
	public static final String TEMPLATE_DIR = APP_FILES_DIR + "/template";
	public static final String COMMON_DIR = TEMPLATE_DIR + "/common";
	public static final String MV_DIR = TEMPLATE_DIR + "/mv";
	public static final String MUSIC_DIR = TEMPLATE_DIR + "/music";
	public static final String MH_DIR = TEMPLATE_DIR + "/mh";
	public static final String FILTER_DIR = TEMPLATE_DIR + "/filter";
	public static final String STICKER_DIR = TEMPLATE_DIR + "/sticker";
	public static final String HEART_DIR = TEMPLATE_DIR + "/heart";
	public static final String PUZZLE_DIR = TEMPLATE_DIR + "/puzzle";

	public static final String QBB6_DOWNLOAD_PAGE = "http://app.example/qbb6";

	private Context mContext;
	private SharedPreferences mPrefs;

	/**
	 * In-memory state only: not saved to preferences, so each new Config starts at tab 0 with
	 * empty maps.
	 */
	private int mCurTextTab = 0;
	private Map<Integer, Integer> mPositionMap = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> mListTopMap = new HashMap<Integer, Integer>();

	public Config(Context context) {
		mContext = context;
		// MODE_PRIVATE limits the file to this app.
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** the temporary file a clipped/recorded video is written to */
	public static String getCaptureTempPath() {
		// One fixed path, so each new capture or clip overwrites the previous temp file.
		return BCAMERA_CACHE_DIR + "/capture_temp.mp4";
	}

	public String getAppKey() {
		return APP_KEY;
	}

	public String getAppSecret() {
		return APP_SECRET;
	}

	public int getChannel() {
		return Utils.getChannel(mContext);
	}

	public boolean isTestServer() {
		return TEST_SERVER;
	}

	public int getVersionCode() {
		PackageInfo info = getPackageInfo();
		// Falls back to 0, and getVersionName to an empty string, when getPackageInfo returns
		// null.
		return info == null ? 0 : info.versionCode;
	}

	public String getVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : info.versionName;
	}

	private PackageInfo getPackageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getToken() {
		// null until a token has been saved.
		return mPrefs.getString(KEY_TOKEN, null);
	}

	public void setToken(String token) {
		// commit() writes synchronously on the calling thread; every setter here does the same.
		mPrefs.edit().putString(KEY_TOKEN, token).commit();
	}

	public void setOSReleaseVersion(String version) {
		mPrefs.edit().putString(KEY_OS_RELEASE, version).commit();
	}

	/**
	 * @param https the https form of the host
	 */
	public String getHost(boolean https) {
		String host = mPrefs.getString(KEY_HOST, DEFAULT_HOST);
		if (https && host.startsWith("http://")) {
			host = "https://" + host.substring("http://".length());
		}
		return host;
	}

	public void setHost(String host) {
		mPrefs.edit().putString(KEY_HOST, host).commit();
	}

	public boolean isLocalTimeCorrect() {
		return mPrefs.getBoolean(KEY_LOCAL_TIME_CORRECT, true);
	}

	public void setLocalTimeCorrect(boolean correct) {
		mPrefs.edit().putBoolean(KEY_LOCAL_TIME_CORRECT, correct).commit();
	}

	public void setNeedShowAdjustTime(boolean need) {
		mPrefs.edit().putBoolean(KEY_NEED_SHOW_ADJUST_TIME, need).commit();
	}

	/** never null: a blank item before the first version check */
	public UpdateVersionItem getUpdateVersionItem() {
		String json = mPrefs.getString(KEY_UPDATE_VERSION_ITEM, null);
		UpdateVersionItem item = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				item = GsonUtil.createGson().fromJson(json, UpdateVersionItem.class);
			} catch (Exception e) {
				item = null;
			}
		}
		// A stored string that Gson cannot parse gives the same blank item as a missing one.
		return item == null ? new UpdateVersionItem() : item;
	}

	public void setUpdateVersionItem(UpdateVersionItem item) {
		// Passing null stores null, which SharedPreferences treats as removing the key.
		String json = item == null ? null : GsonUtil.createGson().toJson(item);
		mPrefs.edit().putString(KEY_UPDATE_VERSION_ITEM, json).commit();
	}

	public boolean isShare2QbbOpened() {
		return mPrefs.getBoolean(KEY_SHARE2QBB_OPENED, false);
	}

	public void setShare2QbbOpened(boolean opened) {
		mPrefs.edit().putBoolean(KEY_SHARE2QBB_OPENED, opened).commit();
	}

	public boolean IsFirstStart() {
		// true until false is stored under first_start.
		return mPrefs.getBoolean(KEY_FIRST_START, true);
	}

	public boolean isBeautyVoiceShow() {
		return mPrefs.getBoolean(KEY_BEAUTY_VOICE, true);
	}

	public void setBeautyVoice(boolean show) {
		mPrefs.edit().putBoolean(KEY_BEAUTY_VOICE, show).commit();
	}

	public String getFeedbackContact() {
		return mPrefs.getString(KEY_FEEDBACK_CONTACT, null);
	}

	public void setFeedbackContact(String contact) {
		mPrefs.edit().putString(KEY_FEEDBACK_CONTACT, contact).commit();
	}

	public long getBirthday() {
		// 0 when no birthday has been saved; getPickDate uses the same default.
		return mPrefs.getLong(KEY_BIRTHDAY, 0);
	}

	public void setBirthday(long birthday) {
		mPrefs.edit().putLong(KEY_BIRTHDAY, birthday).commit();
	}

	public long getPickDate() {
		return mPrefs.getLong(KEY_PICK_DATE, 0);
	}

	public void setPickDate(long date) {
		mPrefs.edit().putLong(KEY_PICK_DATE, date).commit();
	}

	public List<String> getMyHeart() {
		String json = mPrefs.getString(KEY_MY_HEART, null);
		List<String> list = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				list = GsonUtil.createGson().fromJson(json, new TypeToken<List<String>>() {}.getType());
			} catch (Exception e) {
				list = null;
			}
		}
		// Missing or unreadable JSON, including a stored literal null, yields a new empty
		// ArrayList, so callers never get null.
		return list == null ? new ArrayList<String>() : list;
	}

	public void setMyHeart(List<String> list) {
		String json = list == null ? null : GsonUtil.createGson().toJson(list);
		mPrefs.edit().putString(KEY_MY_HEART, json).commit();
	}

	public int getCurTextTab() {
		return mCurTextTab;
	}

	public void setCurTextTab(int tab) {
		mCurTextTab = tab;
	}

	public Map<Integer, Integer> getPositionMap() {
		// Returns the live map, not a copy, so a caller's changes are seen by every other user of
		// this Config.
		return mPositionMap;
	}

	public Map<Integer, Integer> getListTopMap() {
		return mListTopMap;
	}

	public boolean getStickerCoverShow() {
		return mPrefs.getBoolean(KEY_STICKER_COVER_SHOW, true);
	}

	public void setStickerCoverShow(boolean show) {
		mPrefs.edit().putBoolean(KEY_STICKER_COVER_SHOW, show).commit();
	}

	public boolean isVideoTrimInstructionLoaded() {
		return mPrefs.getBoolean(KEY_VIDEO_TRIM_INSTRUCTION, false);
	}

	public void setVideoTrimInstructionLoaded(boolean loaded) {
		mPrefs.edit().putBoolean(KEY_VIDEO_TRIM_INSTRUCTION, loaded).commit();
	}
}
