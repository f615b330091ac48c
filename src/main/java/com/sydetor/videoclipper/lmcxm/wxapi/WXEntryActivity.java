/*
 * Receives WeChat SDK callbacks for this app. onCreate and onNewIntent pass the intent to the
 * engine's WeChat API handle, which calls back onReq or onResp. onResp maps the response code to a
 * message string resource and, on success, logs a share event to Flurry. It then broadcasts the
 * result, plus any auth code, within this app's package, shows a tip and finishes.
 */
package com.sydetor.videoclipper.lmcxm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dw.bcamera.CommonUI;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.engine.BTEngine;
import com.dw.common.BTLog;
import com.sydetor.videoclipper.lmcxm.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private static final String TAG = WXEntryActivity.class.getSimpleName();
	public static final String BROADCAST_ACTION = "weixin_broadcast_action";
	public static final String BROADCAST_RESTULT = "weixin_broadcast_result";
	public static final String WX_AUTH_CODE = "weixin_auth_code";
	
	public final static String WX_SCENE_WECHAT = "wechat";
	public final static String WX_SCENE_WECHAT_TIMELINE = "wechattimeline";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With no API handle, the intent is never dispatched, so onResp and its finish call are
		// not reached.
		IWXAPI wxapi = BTEngine.singleton().getAgencySNS().getIwxapi();
		if (wxapi != null) {
			// Note: 确认(必须的)，处理微信发送给第三方的结果
			wxapi.handleIntent(getIntent(), this);
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this newest intent rather
		// than the one that created the activity.
		setIntent(intent);
		
		IWXAPI wxapi = BTEngine.singleton().getAgencySNS().getIwxapi();
		if (wxapi != null) {
			wxapi.handleIntent(intent, this);
		}
	}

	// Note: 确认（必须的与微信请求的返回函数）
	@Override
	public void onReq(BaseReq req) {
		switch(req.getType()) {
		default:
			break;
		}
	}
	
	// Note: 确认（必须的与微信请求的返回函数）
	@Override
	public void onResp(BaseResp resp) {
		int result = 0;
		SendAuth.Resp sendAuthResp = null;
		
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// Note: 返回成功分享
			result = R.string.str_share_succeed;
			BTLog.e(TAG, "微信分享成功");
			
			// Flurry
			String scene = resp.transaction;
			if (!TextUtils.isEmpty(scene)) {
				// The transaction holds the scene plus a dash suffix, so "wechattimeline-42"
				// yields "wechattimeline".
				scene = scene.substring(0, scene.lastIndexOf("-"));
				if (!TextUtils.isEmpty(scene)) {
					String value = null;

					if (scene.equals(WX_SCENE_WECHAT)) {
						value = "Wechat";
					} else if (scene.equals(WX_SCENE_WECHAT_TIMELINE)) {
						value = "Wechat timeline";
					}

					BTLog.e(TAG, "微信分享成功 value = " + value);

					// Any scene other than the two constants leaves value null, so no event is
					// logged.
					if (!TextUtils.isEmpty(value)) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("Share to", value);
						Flurry.logEvent("Share_Event", params);
					}
				}
			}
			
			// The auth code is taken only from a successful auth response; share responses add no
			// code extra.
			if (resp instanceof SendAuth.Resp) {
				sendAuthResp = (SendAuth.Resp) resp;
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			// Note: 返回取消分享
			result = R.string.str_cancel_share;
			BTLog.e(TAG, "微信分享取消");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			// Note: 返回分享拒绝
			result = R.string.errcode_deny;
			BTLog.e(TAG, "微信分享拒绝");
			break;
		default:
			// Note: 返回其他错误
			result = R.string.errcode_unknown;
			BTLog.e(TAG, "微信分享返回");
			break;
		}
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION);
		// Setting the package limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		intent.putExtra(BROADCAST_RESTULT, result);
		if (sendAuthResp != null) {
			intent.putExtra(WX_AUTH_CODE, sendAuthResp.code);
		}
		sendBroadcast(intent);
		
		CommonUI.showTipInfo(this, result);
		
		// No content view is set, so the activity closes once the result has been reported.
		finish();
	}
}
