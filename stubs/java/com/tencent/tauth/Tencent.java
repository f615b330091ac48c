// Stand-in for the QQ open SDK (com.tencent.tauth.Tencent). The QQ app is not on this device:
// shareToQQ checks the share arguments and answers through the listener that QQ is not installed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.share.QQShare;

public class Tencent {
	public static final int ERROR_PARAM = -5;
	public static final int ERROR_NOT_INSTALLED = -6;

	private final String mAppId;
	private final Context mContext;

	private Tencent(String appId, Context context) {
		mAppId = appId;
		mContext = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context.getApplicationContext());
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		boolean imageOnly = params.getInt(QQShare.SHARE_TO_QQ_KEY_TYPE) == QQShare.SHARE_TO_QQ_TYPE_IMAGE;
		boolean ok = imageOnly ? !TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL))
				: !TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
		if (listener == null) {
			return;
		}
		if (!ok) {
			listener.onError(new UiError(ERROR_PARAM, "share arguments missing", null));
		} else if (!isQQInstalled()) {
			listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", null));
		} else {
			// With QQ installed, this stub reports a cancel instead of opening QQ's share screen
			// as the real SDK does.
			listener.onCancel();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void releaseResource() {
	}

	private boolean isQQInstalled() {
		try {
			mContext.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
