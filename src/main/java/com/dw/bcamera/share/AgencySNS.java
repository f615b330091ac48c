/*
 * Wraps the WeChat, QQ and Weibo SDKs behind share and sign-in calls. The constructor creates and
 * registers the WeChat API and creates the QQ instance. The Weibo share API is created on the
 * first send or by initWeiboShareAPI, and each authFromSina builds a fresh SSO handler. uninit
 * releases the WeChat and QQ objects and drops the Weibo ones. Results come back as short tip
 * messages through CommonUI and as listener codes: 0 for success, -1 for cancel or failure, or
 * QQ's own error code.
 */
package com.dw.bcamera.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.dw.bcamera.CommonUI;
import com.dw.common.BTLog;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sydetor.videoclipper.lmcxm.R;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * The app's share facade: builds the WeChat, QQ and Weibo share and sign-in requests and hands them to the SDKs.
 */
public class AgencySNS {
	/**
	 * Tag for BTLog lines.
	 */
	private static final String TAG = AgencySNS.class.getSimpleName();

	// the app's keys at WeChat, QQ and Weibo are not known here
	public static final String WX_APP_ID = "";
	public static final String QQ_APP_ID = "";
	public static final String SINA_APP_KEY = "";
	public static final String SINA_REDIRECT_URL = "http://app.example";
	public static final String SINA_SCOPE = "";

	/** WXEntryActivity reads the scene from the transaction: "<scene>-<time>" */
	public static final String WX_SCENE_WECHAT = "wechat";
	/**
	 * sendReqToWX puts one of these before the time in each WeChat transaction.
	 */
	public static final String WX_SCENE_WECHAT_TIMELINE = "wechattimeline";

	/**
	 * WeChat thumbnails are scaled to this square size in pixels.
	 */
	private static final int THUMB_SIZE = 150;

	private Context mContext;
	private IWXAPI mIwxapi;
	private Tencent mTencent;
	private IWeiboShareAPI mWeiboShareAPI;
	private SsoHandler mSsoHandler;
	/**
	 * Set only after a Sina sign-in that returns a token; null before that.
	 */
	private SinaAuthInfo mSinaAuthInfo;

	/**
	 * error is 0 on success, -1 on cancel, otherwise QQ's error code with its message.
	 */
	public interface OnQQShareListener {
		void onShare(int error, String msg);
	}

	/**
	 * error 0 comes with the token values; -1 comes with nulls.
	 */
	public interface OnSinaAuthListener {
		void onAuth(int error, String token, String expiresIn, String uid);
	}

	/**
	 * The WeChat app is registered here, before any request is sent.
	 */
	public AgencySNS(Context context) {
		mContext = context;
		mIwxapi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		mIwxapi.registerApp(WX_APP_ID);
		mTencent = Tencent.createInstance(QQ_APP_ID, context);
	}

	/**
	 * The Weibo objects are dropped, so the next Sina send builds a new share API.
	 */
	public void uninit() {
		if (mIwxapi != null) {
			mIwxapi.unregisterApp();
		}
		if (mTencent != null) {
			mTencent.releaseResource();
		}
		mSsoHandler = null;
		mWeiboShareAPI = null;
	}

	public IWXAPI getIwxapi() {
		return mIwxapi;
	}

	public Tencent getTencent() {
		return mTencent;
	}

	public SsoHandler getSsoHandler() {
		return mSsoHandler;
	}

	public SinaAuthInfo getSinaAuthInfo() {
		return mSinaAuthInfo;
	}

	/**
	 * Needs an Activity; also run on demand by sendToSina.
	 */
	public void initWeiboShareAPI(Activity activity) {
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, SINA_APP_KEY);
		mWeiboShareAPI.registerApp();
	}

	/** an image (imgPath) or a web page (url) to a WeChat chat (scene 0) or the timeline (scene 1) */
	public boolean sendMessageToWX(String title, String des, String imgPath, String url, int scene) {
		WXMediaMessage msg = new WXMediaMessage();
		// A non-empty url wins and imgPath only supplies the thumbnail; otherwise the image file
		// itself is shared.
		if (!TextUtils.isEmpty(url)) {
			msg.mediaObject = new WXWebpageObject(url);
		} else {
			WXImageObject imgObj = new WXImageObject();
			imgObj.imagePath = imgPath;
			msg.mediaObject = imgObj;
		}
		msg.title = title;
		msg.description = des;
		// No thumbnail is attached when the path is empty or cannot be decoded.
		Bitmap thumb = decodeThumb(imgPath);
		if (thumb != null) {
			msg.setThumbImage(thumb);
		}
		return sendReqToWX(msg, scene);
	}

	/**
	 * Always a web page; the app icon is the fallback thumbnail only when useAppIcon is set and
	 * the icon is a BitmapDrawable.
	 */
	public boolean sendWebPageMwssage(String title, String des, String thumbPath, String url, int scene, boolean useAppIcon) {
		WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
		msg.title = title;
		msg.description = des;
		Bitmap thumb = decodeThumb(thumbPath);
		if (thumb == null && useAppIcon) {
			Drawable icon = mContext.getApplicationInfo().loadIcon(mContext.getPackageManager());
			if (icon instanceof BitmapDrawable) {
				thumb = Bitmap.createScaledBitmap(((BitmapDrawable) icon).getBitmap(), THUMB_SIZE, THUMB_SIZE, true);
			}
		}
		if (thumb != null) {
			msg.setThumbImage(thumb);
		}
		return sendReqToWX(msg, scene);
	}

	private boolean sendReqToWX(WXMediaMessage msg, int scene) {
		// Checked before the request is built; the user sees a tip and the caller gets false.
		if (!mIwxapi.isWXAppInstalled()) {
			CommonUI.showTipInfo(mContext, R.string.str_sns_wx_not_installed);
			return false;
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Scene 1 gives "wechattimeline-" plus the current millis; any other scene goes to a chat
		// with "wechat-".
		req.transaction = (scene == 1 ? WX_SCENE_WECHAT_TIMELINE : WX_SCENE_WECHAT) + "-" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		boolean ret = mIwxapi.sendReq(req);
		BTLog.i(TAG, "sendReq to WeChat " + req.transaction + " ret=" + ret);
		return ret;
	}

	/**
	 * Two passes: bounds first, then a sampled decode, then a stretch to 150x150 without keeping
	 * the aspect ratio. For 3000x2000, inSampleSize is 3000/150 = 20, which the decoder rounds
	 * down to a power of two.
	 */
	private Bitmap decodeThumb(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// An unreadable or non-image file reports no size, so the sampled decode is skipped.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMB_SIZE);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
	}

	/** imageOnly: imageUrl is a local image to share; else a link to targetUrl with imageUrl as its picture */
	public void shareToQQ(final Activity activity, String targetUrl, String title, String imageUrl, String summary,
			boolean imageOnly, final OnQQShareListener listener) {
		Bundle params = new Bundle();
		// Image-only sends a local path; otherwise targetUrl, title and summary form a link with
		// imageUrl as its picture.
		if (imageOnly) {
			params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imageUrl);
		} else {
			params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
			params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, targetUrl);
			params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
			params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
		}
		// The app's name goes with every QQ share.
		params.putString(QQShare.SHARE_TO_QQ_APP_NAME, activity.getString(R.string.app_name));
		mTencent.shareToQQ(activity, params, new IUiListener() {
			@Override
			public void onComplete(Object response) {
				// Success shows a tip and reports 0.
				CommonUI.showTipInfo(activity, R.string.str_share_succeed);
				if (listener != null) {
					listener.onShare(0, null);
				}
			}

			@Override
			public void onError(UiError error) {
				BTLog.e(TAG, "shareToQQ error " + error.errorCode + " " + error.errorMessage);
				CommonUI.showTipInfo(activity, error.errorMessage);
				if (listener != null) {
					// QQ's error code and message are passed on unchanged.
					listener.onShare(error.errorCode, error.errorMessage);
				}
			}

			@Override
			public void onCancel() {
				CommonUI.showTipInfo(activity, R.string.str_cancel_share);
				if (listener != null) {
					// Cancel reports -1 with no message.
					listener.onShare(-1, null);
				}
			}
		});
	}

	public void authFromSina(final Activity activity, boolean needShare, int authType, final OnSinaAuthListener listener) {
		// Each call replaces the previous handler, so the getter returns the one from the latest
		// sign-in.
		mSsoHandler = new SsoHandler(activity, new AuthInfo(activity, SINA_APP_KEY, SINA_REDIRECT_URL, SINA_SCOPE));
		mSsoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				String token = values.getString("access_token");
				String expiresIn = values.getString("expires_in");
				String uid = values.getString("uid");
				// A reply without a token counts as a failure (-1) and leaves mSinaAuthInfo
				// unchanged.
				if (TextUtils.isEmpty(token)) {
					if (listener != null) {
						listener.onAuth(-1, null, null, null);
					}
					return;
				}
				// The sign-in time is the local clock at reply.
				mSinaAuthInfo = new SinaAuthInfo();
				mSinaAuthInfo.setToken(token);
				mSinaAuthInfo.setExpires(expiresIn);
				mSinaAuthInfo.setSnsUid(uid);
				mSinaAuthInfo.setAuthTime(System.currentTimeMillis());
				if (listener != null) {
					listener.onAuth(0, token, expiresIn, uid);
				}
			}

			@Override
			public void onWeiboException(WeiboException e) {
				BTLog.e(TAG, "authFromSina " + e.getMessage());
				CommonUI.showTipInfo(activity, e.getMessage());
				if (listener != null) {
					// An SDK exception reports -1, the same as a cancel.
					listener.onAuth(-1, null, null, null);
				}
			}

			@Override
			public void onCancel() {
				CommonUI.showTipInfo(activity, R.string.str_sns_auth_canceled);
				if (listener != null) {
					listener.onAuth(-1, null, null, null);
				}
			}
		});
	}

	public boolean sendImageToSina(Activity activity, String imgPath) {
		WeiboMultiMessage msg = new WeiboMultiMessage();
		ImageObject image = new ImageObject();
		// The image is sent by file path.
		image.imagePath = imgPath;
		msg.imageObject = image;
		return sendToSina(activity, msg);
	}

	public boolean sendRecommendToSina(Activity activity, String content) {
		WeiboMultiMessage msg = new WeiboMultiMessage();
		TextObject text = new TextObject();
		text.text = content;
		msg.textObject = text;
		return sendToSina(activity, msg);
	}

	private boolean sendToSina(Activity activity, WeiboMultiMessage msg) {
		// Built on the first send when initWeiboShareAPI has not run or uninit has cleared it.
		if (mWeiboShareAPI == null) {
			initWeiboShareAPI(activity);
		}
		// Without the Weibo app, a tip is shown and nothing is sent.
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			CommonUI.showTipInfo(activity, R.string.str_sns_sina_not_installed);
			return false;
		}
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = msg;
		return mWeiboShareAPI.sendRequest(activity, request);
	}
}
