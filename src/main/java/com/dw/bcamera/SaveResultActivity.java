/*
 * Shows the outcome of saving a photo or video: a blurred background cropped to the screen's
 * shape, a square thumbnail, a full-screen zoom view for photos, and a row of share targets.
 * onCreate reads the intent extras and the share-to-qbb flag and sets up ScaleUtils; the
 * @AfterViews init method then sizes the views and decodes the saved file into the zoom, thumbnail
 * and background bitmaps. Share clicks and title-bar buttons share the isClicking flag, which
 * blocks a second action until onResume, onDestroy or a dismissed dialog clears it.
 * onActivityResult passes every result to the SSO handler and reports the result of the
 * REQUEST_SEND2QBB6 hand-off.
 */
package com.dw.bcamera;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.OutOfMemoryException;
import com.dw.bcamera.setting.H5PageActivity_;
import com.dw.bcamera.share.AgencySNS;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.BVideoEngine;
import com.dw.bcamera.widget.MessageDialog;
import com.dw.bcamera.widget.RoundedImageView;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcamera.widget.ZoomImageView;
import com.dw.common.BTLog;
import com.dw.common.BitmapUtils;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.dw.common.VideoUtils;
import com.sydetor.videoclipper.lmcxm.R;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EActivity(R.layout.activity_save_result)
public class SaveResultActivity extends BaseActivity {
	private static final String TAG = SaveResultActivity.class.getSimpleName();
	/**
	 * Intent extra read in onCreate; when true the photo share row is hidden, the thumbnail opens
	 * a player instead of the zoom view, and the home button releases the video engine.
	 */
	public static final String KEY_IS_VIDEO = "key_is_video";
	@ViewById
	RelativeLayout root;

	@ViewById(R.id.title_bar)
	TitleBar titleBar;

	@ViewById(R.id.tv_save_done)
	TextView saveDoneText;

	@ViewById(R.id.iconLayout)
	LinearLayout iconLayout;

	@ViewById(R.id.share_layout)
	LinearLayout shareLayout;

	@ViewById(R.id.share_layout_video)
	LinearLayout shareLayoutVideo;

	@ViewById(R.id.share_to)
	TextView shareTo;

	@ViewById(R.id.videoplay)
	ImageView videoIcon;
	
	@ViewById(R.id.iv_thumb)
	RoundedImageView mThumbIv;

	@ViewById(R.id.zoomIv)
	ZoomImageView mZoomIv;

	@ViewById(R.id.tv_share_qq)
	TextView mShareQQTv;

	@ViewById(R.id.tv_save_done)
	TextView textSaveDone;

	@ViewById(R.id.tv_share_sina)
	TextView mShareWeiboTv;

	@ViewById(R.id.tv_share_wchat)
	TextView mShareWchatTv;

	@ViewById(R.id.tv_share_wchat_timeline)
	TextView mShareWchatTlTv;

	@ViewById(R.id.tv_share_qbb6_img)
	TextView mShareQbb6Image;

	@ViewById(R.id.tv_share_qbb6_video)
	TextView mShareQbb6Video;

	@ViewById(R.id.tv_share_qbb6_video)
	TextView textShare2Qbb6Video;
	@ViewById(R.id.thumbLayout)
	RelativeLayout thumbLayout;

	/**
	 * Path from the "filename" extra; when it is null, init skips all bitmap work and the screen
	 * shows no thumbnail or background.
	 */
	private String mMediaFile;
	/**
	 * File sent by the WeChat, QQ and Weibo share methods; it falls back to mMediaFile when the
	 * extra is empty, and stays null for videos because only the photo branch sets it.
	 */
	private String mPhotoWithWaterMark;
	/**
	 * Full-size image shown in mZoomIv and the source of the thumbnail; this activity recycles it
	 * in onDestroy.
	 */
	private Bitmap zoomViewBitmap;
	/**
	 * Parsed from the "uri" extra and used by playVideo as the intent data, so it stays null when
	 * that extra is absent or empty.
	 */
	private Uri mUri;

	/**
	 * True while the zoom view is showing or animating in; showLargeView compares against it so
	 * repeated calls start no second animation, and onBackPressed uses it to close the zoom view
	 * before leaving.
	 */
	boolean largeViewShow;
	/**
	 * Read once in onCreate; gates the image button in init and the video share layout.
	 */
	boolean share2QbbOpened;
	/**
	 * These sizes are all in pixels, computed in init by ScaleUtils.scale.
	 */
	int thumbDimen;
	int drawablePadding;
	int thumbMarginTop;
	int shareIconDimen;
	int shareLayoutMarginTop;
	int saveDoneTextMarginTop;

	/**
	 * Taken in onCreate from Display.getWidth/getHeight and used only to crop the blurred
	 * background to the screen's aspect ratio.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private boolean isVideo;
	/**
	 * Taken in init from Display.getSize and used only to pick the decode sample size for photos.
	 */
	private int screenWidth;
	private int screenHeight;

	private static final int REQUEST_SEND2QBB6 = 1;
	private static final String SEND2QBB6_ACTION = "com.dw.btime.SEND";
	private static final String QBB6_PACKAGE_NAME = "com.dw.btime";
	private static final String QBB6_COMPONENT_ADD_NEW = "com.dw.btime.AddNew";
	/**
	 * shareToQbb6 needs an installed version code strictly greater than this; an equal or lower
	 * code brings up the update dialog.
	 */
	private static final int QBB6_START_VERSION_CODE = 186;
	/** 从什么入口进入的 */
	private int curLaunchType;

	@AnimationRes(R.anim.save_result_scale_anim)
	Animation animShowLarge;

	@AnimationRes(R.anim.save_result_largeview_anim)
	Animation animHideLarge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the reference that every ScaleUtils.scale call in init depends on, so it must run
		// before the views are sized.
		ScaleUtils.scaleInit(this, 1280, 720, 320);
		BTEngine.singleton().getAgencySNS().initWeiboShareAPI(this);
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();

		// With no intent, every field keeps its Java default: mMediaFile null, isVideo false and
		// curLaunchType 0, not -1.
		Intent intent = getIntent();
		if (intent != null) {
			mMediaFile = intent.getStringExtra("filename");
			isVideo = intent.getBooleanExtra(KEY_IS_VIDEO, false);
			if(!isVideo){
				mPhotoWithWaterMark = intent.getStringExtra("file_with_water_mark");
				if(TextUtils.isEmpty(mPhotoWithWaterMark)){
					mPhotoWithWaterMark = mMediaFile;
				}
			}
			String uriStr = intent.getStringExtra("uri");
			if (!TextUtils.isEmpty(uriStr)) {
				mUri = Uri.parse(uriStr);
			}
			// Defaults to -1 when the extra is missing; the home button passes it to BVideoEngine
			// or BPhotoEngine getInstance.
			curLaunchType = intent.getIntExtra("launch_type", -1);
		}
		share2QbbOpened = BTEngine.singleton().getConfig().isShare2QbbOpened();
	}

	@Override
	protected void onDestroy() {
		// The bitmap may already be recycled or never decoded, so both checks are needed before
		// recycle.
		if(zoomViewBitmap != null && !zoomViewBitmap.isRecycled()){
			zoomViewBitmap.recycle();
			zoomViewBitmap = null;
		}
		// Clears the click guard so that a later instance does not start out blocked.
		isClicking = false;
		super.onDestroy();
	}

	@AfterViews
	protected void init() {
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		screenWidth = point.x;
		screenHeight = point.y;

		saveDoneTextMarginTop = ScaleUtils.scale(180);
		thumbMarginTop = ScaleUtils.scale(64);
		thumbDimen = ScaleUtils.scale(200);
		shareIconDimen = ScaleUtils.scale(80);
		shareLayoutMarginTop = ScaleUtils.scale(48);
		drawablePadding = ScaleUtils.scale(16);

		RelativeLayout.LayoutParams saveDoneTVLayoutParams = (RelativeLayout.LayoutParams) saveDoneText.getLayoutParams();
		saveDoneTVLayoutParams.topMargin = saveDoneTextMarginTop;
		saveDoneText.setLayoutParams(saveDoneTVLayoutParams);

		RelativeLayout.LayoutParams thumbLayoutParams = (RelativeLayout.LayoutParams) thumbLayout.getLayoutParams();
		thumbLayoutParams.width = thumbDimen;
		thumbLayoutParams.height = thumbDimen;
		thumbLayoutParams.topMargin = thumbMarginTop;
		thumbLayout.setLayoutParams(thumbLayoutParams);

		// Shared pixel text size for all share labels.
		int size = ScaleUtils.scale(24);
		Drawable[] drawables = mShareWchatTv.getCompoundDrawables();
		int left = 0;
		int top = 0;
		if(drawables != null){
			// Index 1 of getCompoundDrawables is the top drawable. The icon is re-bounded to a
			// shareIconDimen square centred in its old bounds: old bounds 100x100 with
			// shareIconDimen 80 give left = top = 10 and bounds (10, 10, 90, 90).
			Rect rect = drawables[1].getBounds();
			left = (rect.width() - shareIconDimen) / 2;
			top = (rect.height() - shareIconDimen) / 2;
			drawables[1].setBounds(left, top, left + shareIconDimen, top + shareIconDimen);
		}
		// Reduces the padding by the same top offset, so the label keeps its distance from the
		// shrunken icon; with drawablePadding 16 and top 10 the padding is 6.
		mShareWchatTv.setCompoundDrawablePadding(drawablePadding - top);
		mShareWchatTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		// The left and top offsets from the first icon are reused here, so all share icons are
		// taken to have the same original size.
		drawables = mShareWchatTlTv.getCompoundDrawables();
		if(drawables != null){
			drawables[1].setBounds(left, top, left + shareIconDimen, top + shareIconDimen);
		}
		mShareWchatTlTv.setCompoundDrawablePadding(drawablePadding - top);
		mShareWchatTlTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		drawables = mShareQQTv.getCompoundDrawables();
		if(drawables != null){
			drawables[1].setBounds(left, top, left + shareIconDimen, top + shareIconDimen);
		}
		mShareQQTv.setCompoundDrawablePadding(drawablePadding - top);
		mShareQQTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				
		drawables = mShareWeiboTv.getCompoundDrawables();
		if(drawables != null){
			drawables[1].setBounds(left, top, left + shareIconDimen, top + shareIconDimen);
		}
		mShareWeiboTv.setCompoundDrawablePadding(drawablePadding - top);
		mShareWeiboTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		// The image share button is made visible, and its icon is sized, only when the config flag
		// is on.
		if(share2QbbOpened) {
			mShareQbb6Image.setVisibility(View.VISIBLE);
			drawables = mShareQbb6Image.getCompoundDrawables();
			if(drawables != null){
				drawables[1].setBounds(left, top, left + shareIconDimen, top + shareIconDimen);
			}
			mShareQbb6Image.setCompoundDrawablePadding(drawablePadding - top);
			mShareQbb6Image.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iconLayout.getLayoutParams();
		// The top margin is reduced by the icon offset too, keeping the gap above the icons at
		// shareLayoutMarginTop.
		layoutParams.topMargin = shareLayoutMarginTop - top;
		iconLayout.setLayoutParams(layoutParams);

		textShare2Qbb6Video.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));

		textSaveDone.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(28));
		shareTo.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(28));

		initTitleBar();
		// Photos show the full share row; videos show only the video share layout, and only when
		// the config flag allows it.
		shareLayout.setVisibility(isVideo? View.GONE : View.VISIBLE);
		shareLayoutVideo.setVisibility(share2QbbOpened && isVideo ? View.VISIBLE : View.GONE);
		videoIcon.setVisibility(isVideo? View.VISIBLE : View.GONE);

		if (mMediaFile != null) {
			Bitmap thumb = null;
			if (isVideo) {
				// The zoom view gets the extracted frame; if resizing runs out of memory, thumb
				// stays null and no thumbnail or background is drawn.
				zoomViewBitmap = VideoUtils.getVideoFrame(mMediaFile);
				if (zoomViewBitmap != null) {
					int w = ScaleUtils.scale(190);
					int h = ScaleUtils.scale(190);
					try{
					   thumb = BitmapUtils.getResizeBitmap(zoomViewBitmap, w, h, zoomViewBitmap.getConfig(), false);
					} catch (OutOfMemoryError e){
					}
					mZoomIv.setImageBitmap(zoomViewBitmap);
				}
			} else {
				// Two-pass decode: this first pass returns no bitmap and only fills outWidth and
				// outHeight.
				BitmapFactory.Options options = CommonUtils.createNativeAllocOptions(false);
				// Decode bounds
				options.inJustDecodeBounds = true;
				thumb = BitmapFactory.decodeFile(mMediaFile, options);
				int w_bitmpa = options.outWidth;
				int h_bitmap = options.outHeight;
				// The sample size follows the larger of the width and height ratios. Example: a
				// 4000x3000 photo on a 1080x1920 screen gives 3000/1920 = 1.56 and 4000/1080 =
				// 3.70; because 1.56 < 3.70, inSampleSize = ceil(3.70) = 4.
				float scale_w_h = (float) h_bitmap / (float) screenHeight;
				float scale_h_w = (float) w_bitmpa / (float) screenWidth;
				if (scale_w_h < scale_h_w) {
					options.inSampleSize = (int) Math.ceil((float) w_bitmpa / screenWidth);
				} else {
					options.inSampleSize = (int) Math.ceil((float) h_bitmap / screenHeight);
				}
				options.inJustDecodeBounds = false;
				try {
					// On OutOfMemoryError, zoomViewBitmap stays null, so thumb is still null from
					// the bounds pass and the screen has neither a thumbnail nor a background.
					zoomViewBitmap = BitmapFactory.decodeFile(mMediaFile, options);
				} catch (OutOfMemoryError e) {
					System.gc();
				}

				if (zoomViewBitmap != null) {
					mZoomIv.setImageBitmap(zoomViewBitmap);

					int w = ScaleUtils.scale(190);
					int h = ScaleUtils.scale(190);
					// The thumbnail is scaled down from the decoded image, not read from the file
					// again.
					thumb = BitmapUtils.getResizeBitmap(zoomViewBitmap,	w, h, zoomViewBitmap.getConfig(), false);
				}
			}
			
			// A null thumb leaves the thumbnail view empty.
			mThumbIv.setImageBitmap(thumb);
			
			if(thumb!=null){
				try {
					// The blurred thumbnail is centre-cropped to the screen's aspect ratio.
					// Example: a 190x190 blur on a 1080x1920 screen gives 1080/190 = 5.68, which
					// is not greater than 1920/190 = 10.1, so cropW = 190*1080/1920 = 106 and xOff
					// = (190-106)/2 = 42.
					Bitmap blurBitmap = CommonUtils.BoxBlurFilter(thumb);
					if(blurBitmap!=null){
						int xOff = 0;
						int yOff = 0;
						int bWidth = blurBitmap.getWidth();
						int bHeight = blurBitmap.getHeight();
						if(bWidth>0&&bHeight>0){
							int cropW = bWidth;
							int cropH = bHeight;
							if ((float) mScreenWidth / (float) bWidth > (float)mScreenHeight / (float)bHeight) {
								cropH = bWidth * mScreenHeight / mScreenWidth;
								yOff = (bHeight - cropH) / 2;
							} else {
								cropW = bHeight * mScreenWidth / mScreenHeight;
								xOff = (bWidth - cropW) / 2;
							}
							blurBitmap = Bitmap.createBitmap(blurBitmap, xOff, yOff,	cropW, cropH);
							Drawable drawable = new BitmapDrawable(blurBitmap);
							
							root.setBackgroundDrawable(drawable);
						}
					}
				} catch (OutOfMemoryException e) {
					System.gc();
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					System.gc();
					e.printStackTrace();
				}
			}
			
		}

		// The zoom view is hidden only after the hide animation ends, so it stays visible while
		// animating out; showLargeView makes it visible before the show animation.
		animHideLarge.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mZoomIv.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Blocks a second share or navigation action. onResume, onDestroy and the update dialog's
	 * negative and cancel handlers reset it; the share paths here never reset it.
	 */
	private boolean isClicking;

	@Click({R.id.tv_share_wchat, R.id.tv_share_wchat_timeline, R.id.tv_share_qq, R.id.tv_share_sina,R.id.tv_share_qbb6_img, R.id.tv_share_qbb6_video})
	void performClick(final View v) {
		if (isClicking) {
			return;
		}
		isClicking = true;
		switch (v.getId()) {
		case R.id.tv_share_wchat:
			shareToWchat();
			break;
		case R.id.tv_share_wchat_timeline:
			shareToWchatTimeLine();
			break;
		case R.id.tv_share_qq:
			shareToQQ();
			break;
		case R.id.tv_share_sina:
			shareToWeibo();
			break;
		case R.id.tv_share_qbb6_img:
		// The image and video buttons both go to shareToQbb6, which chooses the MIME type from
		// isVideo.
		case R.id.tv_share_qbb6_video:
				shareToQbb6();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when the requested state already holds, so no animation is restarted.
	 */
	private void showLargeView(boolean show) {
		if (largeViewShow != show) {
			largeViewShow = show;
			if (largeViewShow) {
				mZoomIv.setVisibility(View.VISIBLE);
				mZoomIv.startAnimation(animShowLarge);
			} else {
				mZoomIv.startAnimation(animHideLarge);
			}
		}
	}
	
	private void playVideo() {
		if (mMediaFile != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(mUri, "video/*");
			startActivity(intent);
		}
	}

	@Click(R.id.iv_thumb)
	void performThumbClick() {
		if (isVideo) {
			playVideo();
		} else {
			showLargeView(true);
		}
	}

	@Click(R.id.zoomIv)
	void performLargeViewClick() {
		showLargeView(false);
	}
	
	

	/**
	 * Sets up the transparent title bar and its home and back actions; both are guarded by
	 * isClicking.
	 */
	private void initTitleBar() {
		titleBar.setBackgroundDrawable(null);
		titleBar.setTitle(isVideo ? R.string.page_save : R.string.page_share);
		titleBar.setTitleColor(getResources().getColor(R.color.titlebar_text_color));
		titleBar.setRightTool(5);
		titleBar.setOnHomeListener(new TitleBar.OnHomeListener() {
			@Override
			public void onHome(View view) {
				// Home releases the engine display context for curLaunchType; for photos it also
				// clears sticker items and deletes temp image files. It then goes back to the
				// start page with CLEAR_TOP and the "frome_save" extra, and finishes this screen.
				if (isClicking) {
					return;
				}
				isClicking = true;
				if (isVideo) {
					BVideoEngine.getInstance(curLaunchType).unInitDisplayContext();				
				} else {
					BPhotoEngine.getInstance(curLaunchType).clearStickerItems();
					BPhotoEngine.getInstance(curLaunchType).unInitDisplayContext();
					CommonUtils.deleteImageTempFile();
				}
				Intent intent = new Intent(SaveResultActivity.this, BaoStartPageActivity_.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("frome_save", true);
				startActivity(intent);
				finish();
			} 
		});
		titleBar.setLeftTool(101);
		titleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {
			@Override
			public void onBackBao(View view) {
		        if (isClicking) {
		            return;
		        }
		        isClicking = true;
		        // Goes through onBackPressed, so an open zoom view closes before the activity
		        // does.
		        SaveResultActivity.this.onBackPressed();
		    }
		});
	}

    @Override
    protected void handleMessage(Message msg) {
    }
    
    /**
     * There are three outcomes: the app is missing and its download page opens; the version is too
     * old and the update dialog opens; otherwise the file is sent to its AddNew component for a
     * result.
     */
    private void shareToQbb6() {
    	boolean isApkExist = CommonUtils.checkApkExist(this, QBB6_PACKAGE_NAME);
    	if (isApkExist) {
    		int code = CommonUtils.getApkVersionCode(this, QBB6_PACKAGE_NAME);
    		if (code > QBB6_START_VERSION_CODE) {
    			Intent send2qbbIntent = new Intent();
    			send2qbbIntent.setAction(SEND2QBB6_ACTION);
    			send2qbbIntent.setComponent(new ComponentName(QBB6_PACKAGE_NAME, QBB6_COMPONENT_ADD_NEW));
    			String mime = "image/*";
    			if (isVideo) {
    				mime = "video/*";
    			}
    			send2qbbIntent.setType(mime);
    			ArrayList<Uri> imageUris = new ArrayList<Uri>();
    			// Sends the original saved file, not the watermarked copy used by the other share
    			// targets.
    			Uri imgUri = Uri.fromFile(new File(mMediaFile));
    			imageUris.add(imgUri);
    			send2qbbIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
    			send2qbbIntent.putExtra("ext_info", "bcamera");
    			try {
    				// The result returns to onActivityResult under REQUEST_SEND2QBB6; a failed
    				// launch is only logged.
    				startActivityForResult(send2qbbIntent, REQUEST_SEND2QBB6);
    			} catch (ActivityNotFoundException e) {
    				e.printStackTrace();
    			} catch (SecurityException e) {
    				e.printStackTrace();
    			}
    		} else {
    			showUpdateDlg();
    		}
    	} else {
    		goToDownloadPage();
    	}
    }

    /**
     * Negative and cancel clear isClicking; positive opens the download link and relies on
     * onResume to clear it.
     */
    private void showUpdateDlg() {
    	MessageDialog dlg = new MessageDialog(this, 0);
		dlg.setTitle(getResources().getString(R.string.str_prompt));
		dlg.setMessage(getResources().getString(R.string.str_download_latest_qbb6));
		dlg.setPositive(getResources().getString(R.string.ok));
		dlg.setNegative(getResources().getString(R.string.cancel));
		dlg.setOnBtnListener(new MessageDialog.MessageListener() {
			@Override
			public void onPositive(String info) {
				downloadQbb6();
			}

			@Override
			public void onNegative() {
				isClicking = false;
			}

			@Override
			public void onCancel() {
				isClicking = false;
			}
		});
		dlg.show();
    }
    
    private void downloadQbb6() {
    	Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/app?from=camera"));
		startActivity(downloadIntent);
    }

    private void goToDownloadPage() {
    	// Opens Config.QBB6_DOWNLOAD_PAGE in the in-app web page activity; a failed launch is
    	// ignored.
    	Intent intent = new Intent(this, H5PageActivity_.class);
		intent.putExtra("webview_url", Config.QBB6_DOWNLOAD_PAGE);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
    }
    
    private void shareToWchat() {
    	// This and shareToWchatTimeLine differ only in the final argument passed to
    	// sendMessageToWX.
    	BTEngine.singleton().getAgencySNS().sendMessageToWX("", "", mPhotoWithWaterMark, "", 0);
    }

    private void shareToWchatTimeLine() {
    	BTEngine.singleton().getAgencySNS().sendMessageToWX("", "", mPhotoWithWaterMark, "", 1);
    }

    private void shareToQQ() {
    	// The Flurry "Share_Event" is logged only when the listener reports error 0.
    	BTEngine.singleton().getAgencySNS().shareToQQ(this, "", "", mPhotoWithWaterMark, "", true,
			new AgencySNS.OnQQShareListener() {
				@Override
				public void onShare(int error, String msg) {
					if(error == 0){
		               	Map<String, String> map=new HashMap<String, String>();
						map.put("Share to", "QQ");
						Flurry.logEvent("Share_Event", map);
					}
				}
			});
    }

    private void shareToWeibo() {
    	// A state of 2 sends the image right away; any other state runs authFromSina first, whose
    	// listener sends the image only on error 0.
    	int sinaState = CommonUtils.getSinaState();
		if(sinaState == 2){
			BTEngine.singleton().getAgencySNS().sendImageToSina(this, mPhotoWithWaterMark);
		}else{
			authFromSina(false, 0);
		}
    }
    
    private void authFromSina(boolean needShare, int authType){
    	BTEngine.singleton().getAgencySNS().authFromSina(this,needShare,authType,
			new AgencySNS.OnSinaAuthListener() {
				@Override
				public void onAuth(int error, String token,	String expires_in,
						String uid) {
					if(error == 0){
						BTEngine.singleton().getAgencySNS().sendImageToSina(SaveResultActivity.this, mPhotoWithWaterMark);
					}
				}
			});
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Every result is passed to the SSO handler first, whatever its request code, so the Weibo
        // authorisation can finish.
        super.onActivityResult(requestCode, resultCode, data);
        //SSO 授权回调
        SsoHandler ssoHandler = BTEngine.singleton().getAgencySNS().getSsoHandler();
        if (ssoHandler != null) {
        	ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (requestCode == REQUEST_SEND2QBB6) {
        	if (resultCode == RESULT_OK) {
                if (data != null) {
                	String extInfo = data.getStringExtra("ext_info");
                	BTLog.e(TAG, "SEND TO QBB6 extInfo = " + extInfo);
                	// share_result defaults to 0, so an OK result without that extra still shows
                	// the success toast; 2 shows the not-logged-in toast and other values show
                	// nothing.
                	int shareResult = data.getIntExtra("share_result", 0);
    				if (shareResult == 0) {
    					CommonUtils.showToastLong(this, R.string.str_share_succeed);
    				} else if (shareResult == 2) {
    					CommonUtils.showToastLong(this, R.string.str_share_qbb6_not_login);
    				}
                }	
            } else if (resultCode == RESULT_CANCELED) {
            	CommonUtils.showToastLong(this, R.string.str_cancel_share);
            }
        }
    }  

	@Override
	public void onBackPressed() {
		if (largeViewShow) {
			showLargeView(false);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		BTLog.i(TAG, "life-----onResume");
		// Clears the click guard when the user comes back from a share target, player or dialog
		// action.
		isClicking = false;
		super.onResume();
	}
}
