/*
 * Holds the app-wide engine as a lazily created singleton. init builds the config, message looper,
 * database helper, cloud client, common manager and SNS helper, which the rest of the app reads
 * through getters. doAuth posts to /auth; when the response carries a token, it stores the token
 * in Config and calls deviceInfo, which posts hardware details to /device with that token. Each
 * request keeps its pending id in a field that is cleared when its response arrives, so repeat
 * calls made while it is pending return that id instead of posting again. init must run before
 * doAuth, because both use fields it sets.
 */
package com.dw.bcamera.engine;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.btime.baopai.common.model.AuthRes;
import com.btime.webser.commons.api.CommonRes;
import com.dw.bcamera.engine.dao.DatabaseHelper;
import com.dw.bcamera.share.AgencySNS;
import com.dw.bcamera.util.Utils;
import com.dw.common.BTLog;
import com.dw.common.DeviceInfoUtils;

import java.util.HashMap;

public class BTEngine {

	private final static String TAG = BTEngine.class.getSimpleName();

	private static BTEngine sEngine = null;

	private Context mContext;
	private Config mConfig;
	private BTMessageLooper mMessageLooper;
	private DatabaseHelper mDatabaseHelper;
	private AgencySNS mAgencySNS;

	private int mAuthRequestId = 0;
	private int deviceRequestId = 0;

	private CommonMgr mCommonMgr;
	private CloudCommand mCloudCommand;

	/**
	 * this is a singleton class
	 */
	public static BTEngine singleton() {
		if (sEngine == null) {
			sEngine = new BTEngine();
		}
		return sEngine;
	}

	/**
	 * Requires that singleton() has already created an engine, since it calls uninit on sEngine
	 * directly; the next singleton() call builds a fresh instance that needs init again.
	 */
	public static void releaseSingletion() {
		sEngine.uninit();
		sEngine = null;		
	}
	
	public void init(final Context context) throws IllegalArgumentException {
		mContext = context;
		mConfig = new Config(mContext);
		mMessageLooper = new BTMessageLooper();
		mDatabaseHelper = new DatabaseHelper(context);
		mCloudCommand = new CloudCommand(null);
		mCloudCommand.init(context);
		mCommonMgr = new CommonMgr();
		mCommonMgr.init(context);
		mAgencySNS = new AgencySNS(mContext);
	}

	/**
	 * Only the SNS helper is released here; the other components built in init keep their
	 * references.
	 */
	public void uninit() {
		mAgencySNS.uninit();
		mAgencySNS = null;
	}

	public final native void native_setSecret(String s);

	public final native void native_setAppKey(String s);

	public final native void native_setHost(String s);

	private static final native void native_init();

	public Config getConfig() {
		return mConfig;
	}

	public AgencySNS getAgencySNS() {
		return mAgencySNS;
	}

	public DatabaseHelper getDatabaseHelper() {
		return mDatabaseHelper;
	}

	public CommonMgr getCommonMgr() {
		return mCommonMgr;
	}

	public CloudCommand getCloudCommand() {
		return mCloudCommand;
	}

	public BTMessageLooper getMessageLooper() {
		return mMessageLooper;
	}

	/**
	 * Any non-empty token saved by doAuth's response handler counts as authenticated; a null or
	 * empty token does not.
	 */
	public boolean isAuth() {
		String token = getConfig().getToken();
		if (!TextUtils.isEmpty(token)) {
			return true;
		}
		return false;
	}

	private int deviceInfo(final Context context) {
		// Example: if a /device post returned id 7 and has not been answered yet, this returns 7
		// without building a new request.
		if (deviceRequestId != 0) {
			return deviceRequestId;
		}

		CloudCommand.OnResponseListener l;
		l = new CloudCommand.OnResponseListener() {
			@Override
			public void onResponse(int requestID, int resultCode,
					Object retBody) {
			}

			@Override
			public void afterResponse(int requestID, int resultCode,
					Object retBody, Bundle cmdContextInfo) {
				if (resultCode == 0) {
					CommonRes res = (CommonRes) retBody;
				}
				// Cleared whatever the result code, so a later call can post device info again.
				deviceRequestId = 0;
			}
		};

		String url, tokenStr;
		HashMap<String, Object> tokenParams = new HashMap<String, Object>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		tokenStr = getConfig().getToken();
		tokenParams.put("token", tokenStr);
		url = "/device";

		// Each metric below falls back to DeviceInfoUtils.UNKNOWN when it is empty or not
		// positive, except ScreenSize, which is sent as returned.
		String CPUInfo = DeviceInfoUtils.getCpuString1();
		if (TextUtils.isEmpty(CPUInfo)) {
			CPUInfo = DeviceInfoUtils.UNKNOWN;
		}
		params.put("CPUInfo", CPUInfo);

		int freq = DeviceInfoUtils.getMaxCpuFreq();
		String cpuMxFreq = null;
		if (freq > 0) {
			cpuMxFreq = String.valueOf(freq);
		} else {
			cpuMxFreq = DeviceInfoUtils.UNKNOWN;
		}
		params.put("CPUMaxFreq", cpuMxFreq);

		String glesVer = DeviceInfoUtils.getOpenGLESVersion(context);
		if (TextUtils.isEmpty(glesVer)) {
			glesVer = DeviceInfoUtils.UNKNOWN;
		}
		params.put("OpenGLESVersion", glesVer);

		String screen = DeviceInfoUtils.getScreenSize(context);
		params.put("ScreenSize", screen);

		long mem = DeviceInfoUtils.getTotalMemory();
		String memStr = null;
		if (mem > 0) {
			memStr = String.valueOf(mem);
		} else {
			memStr = DeviceInfoUtils.UNKNOWN;
		}
		if (!TextUtils.isEmpty(memStr)) {
			params.put("TotalMemo", memStr);
		}

		deviceRequestId = mCloudCommand.runPost(url, tokenParams, params,
				CommonRes.class, l);
		return deviceRequestId;
	}

	public int doAuth(final Context context) {
		if (mAuthRequestId != 0) {
			return mAuthRequestId;
		}
		CloudCommand.OnResponseListener l;
		l = new CloudCommand.OnResponseListener() {
			@Override
			public void onResponse(int requestID, int resultCode,
					Object retBody) {
			}

			@Override
			public void afterResponse(int requestID, int resultCode,
					Object retBody, Bundle cmdContextInfo) {
				// Config is updated only for a zero result code and a non-null body; the token is
				// stored even when null, but device info is posted only for a non-null token.
				if (resultCode == 0) {
					AuthRes res = (AuthRes) retBody;
					if(res!=null)
					{
						String token = res.getToken();
						Config config = getConfig();
						config.setToken(token);
						config.setOSReleaseVersion(Build.VERSION.RELEASE);
						
						if(token != null)
						{
							deviceInfo(context);
						}
					}
				}
				// Reset after every response, successful or not, so doAuth can be called again to
				// retry.
				mAuthRequestId = 0;
			}
		};

		String url;
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Only non-empty values are added, so the request carries whichever of app key, version
		// code, device id, IMEI and MAC address are available.
		if (!TextUtils.isEmpty(Config.APP_KEY)) {
			params.put("appKey", Config.APP_KEY);
		}

		String versionCode = String.valueOf(BTEngine.singleton().getConfig()
				.getVersionCode());
		if (!TextUtils.isEmpty(versionCode)) {
			params.put("versionCode", versionCode);
		}
		
		// The identifiers are read through mContext from init, not through the context argument.
		String device = Utils.getDeviceId(mContext);
		if (!TextUtils.isEmpty(device)) {
			params.put("device", device);
		}

		String imeiCode = Utils.getIMEI(mContext);
		if (!TextUtils.isEmpty(imeiCode)) {
			params.put("imeiCode", imeiCode);
		}

		String macAddress = Utils.getMacAddress(mContext);
		if (!TextUtils.isEmpty(macAddress)) {
			params.put("macAddress", macAddress);
		}

		url = "/auth";
		// The identity map takes the argument slot that deviceInfo uses for the token map, and
		// Utils.getDeviceInfo(context) fills the slot for body fields.
		mAuthRequestId = mCloudCommand.runPost(url, params,
				Utils.getDeviceInfo(context), AuthRes.class, l);
		BTLog.e(TAG, "cloudcommand auth");
		return mAuthRequestId;
	}

	public void delateAllDB() {
		mCommonMgr.deleteAll();
	}

}
