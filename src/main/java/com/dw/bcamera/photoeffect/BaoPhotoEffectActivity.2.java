package com.dw.bcamera.photoeffect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.ImageView;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.QbbMgr;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.engine.dao.HeartResDao;
import com.dw.bcamera.engine.dao.MHResDao;
import com.dw.bcamera.mediapicker.IImage;
import com.dw.bcamera.mediapicker.IImageList;
import com.dw.bcamera.mediapicker.ImageManager;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.PhotoParam;
import com.dw.bcamera.template.TemplateManager;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.multitouch.MoveGestureDetector;
import com.dw.common.BTLog;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements
		TextureView.SurfaceTextureListener, BPhotoEngine.PhotoEngineListener {
	
	private int mCurEffectType = 0;
	
	private QbbMgr mQbbMgr;
	private Uri mUri;	
	private int mOrientation;
	private IImageList mImageList;
	private IImage mImage;
	private String mPhotoFile;
	private boolean isPhotoLocal;
	private boolean mFromCamera; // 是否来自于应用内的摄像头
	private Bitmap originBitmap;
	
	private int curLaunchType;
	private List<ThemeDataNew> heartList;

	private List<ThemeDataNew> frameList;
	private List<ThemeDataNew> filterList;
	private ThemeDataNew curFrameData;
	private ThemeDataNew curFilterData;
	
	private int mOrigWidth;
	private int mOrigHeight;

	private int screenWidth;
	private int screenHeight;

	private ScaleGestureDetector mScaleDetector;
	private MoveGestureDetector mMoveDetector;
	
	

	@ViewById(R.id.crop_image)
	ImageView mCropImageView;
	
	private float mCurFocusRadius;
	private int mFocusRadiusMin;

	/** 拍照时间 */
	private long mPhotoTime;

	private int editBarHeight;
	private int bottomButtonHeight;

	private int textSize;
	private int titleBarHeight;
	private int displayAreaMargin;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(0x01000000, 0x01000000);
		super.onCreate(savedInstanceState);

		
		ScaleUtils.scaleInit(this, 1280, 720, 320);
		mCurFocusRadius = ScaleUtils.scale(80);
		mFocusRadiusMin = ScaleUtils.scale(60);
		editBarHeight = ScaleUtils.scale(184);
		bottomButtonHeight = ScaleUtils.scale(98);
		titleBarHeight = ScaleUtils.scale(88);
		displayAreaMargin = ScaleUtils.scale(24);
		if (ScaleUtils.deviceDPILevel == 2) {
			textSize = ScaleUtils.scale(25);
		} else {
			textSize = ScaleUtils.scale(22);
		}

		File file = new File(Config.MH_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(Config.FILTER_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}

		WindowManager wm = this.getWindowManager();
		Display dsp = wm.getDefaultDisplay();
		screenWidth = dsp.getWidth();
		screenHeight = dsp.getHeight();

		Intent intent = this.getIntent();

		if (intent != null) {
			curLaunchType = intent.getIntExtra("launch_type", -1);
			if (curLaunchType == 1) {
				mQbbMgr = QbbMgr.getInstance();
				if (mQbbMgr.mLocalPathList != null) {
					mQbbMgr.mLocalPathList.clear();
				}
				
				if (mQbbMgr.mSavedPathList != null) {
					mQbbMgr.mSavedPathList.clear();
				}
				
				if (mQbbMgr.mUrlList != null) {
					mQbbMgr.mUrlList.clear();
				}
				
				mQbbMgr.extraInfo = intent.getStringExtra("ext_info");
				ArrayList<String> list = intent.getStringArrayListExtra("local_path_list");
				if (list != null && !list.isEmpty()) {
					mQbbMgr.mLocalPathList = list;
				}
				
				ArrayList<String> urlList = intent.getStringArrayListExtra("url_list");
				if (urlList != null && !urlList.isEmpty()) {
					mQbbMgr.mUrlList = urlList;
				}
				
				if (mQbbMgr.mLocalPathList != null && !mQbbMgr.mLocalPathList.isEmpty()) {
					mPhotoFile = mQbbMgr.mLocalPathList.get(0);
				}
			}
			
			
			if (mPhotoFile == null) {
				mPhotoFile = intent.getStringExtra("filename");
			}
			mFromCamera = intent.getBooleanExtra("is_from_camera", false);
		
			if (!TextUtils.isEmpty(mPhotoFile)) {
				Utils.deleteTempPhoto();
				if (Utils.isFileExist(mPhotoFile)) {
					mPhotoTime = Utils.getExifDateTime(mPhotoFile, 0L);
					mUri = Uri.fromFile(new File(mPhotoFile));
					IImageList imageList = ImageManager.makeImageList(getContentResolver(), mUri, 1, 0L, -1);
					IImage image = imageList.getImageForUri(mUri);
					if (image != null) {
						int w = image.getWidth();
						int h = image.getHeight();
						if (w != 0 && h != 0) {
							isPhotoLocal = true;
						}
					}
				} 
			}

			if (isPhotoLocal) {
				loadImgInfo();
				PhotoParam pp = new PhotoParam();
				pp.photoFile = mPhotoFile;
				pp.frameData = curFrameData;
				pp.filterData = curFilterData;
				BPhotoEngine.getInstance(curLaunchType).setDataSource(pp);
			} else {
				if (curLaunchType == 1) {
					//在线资源
					showDownloadLoading(true);
					downloadPhoto();
				} else {
					CommonUtils.showToastShort(this, R.string.str_file_not_exist);
					finish();
				}
			}
		}
		
		registerBroadcast();
	
		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		mMoveDetector = new MoveGestureDetector(this, new MoveListener());
	
	}
	
	private class MoveListener extends
			MoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			if (singleTouch) {
				PointF d = detector.getFocusDelta();
				mFocusX += d.x;
				mFocusY += d.y;
				BTLog.e(TAG, "onMove focusDeltaX = " + d.x + ", focusDeltaY = " + d.y);
				BPhotoEngine.getInstance(curLaunchType).moveDisplayArea(d.x, d.y);
			}
			

			return true;
		}
	}
	

	private boolean loadImgInfo() {
		boolean sizeChanged = false;
		if (!TextUtils.isEmpty(mPhotoFile) && mUri != null) {
			if (mImageList != null) {
				mImageList.close();
				mImageList = null;
			}
			mImageList = ImageManager.makeImageList(this.getContentResolver(), mUri, 1, 0L, -1);
				 
			mImage = mImageList.getImageForUri(mUri);
			if (mImage != null) {
				int w = mImage.getWidth();
				int h = mImage.getHeight();
				mOrientation = mImage.getDegreesRotated();
				if (w != mOrigWidth || h != mOrigHeight) {
					mOrigWidth = w;
					mOrigHeight = h;
					sizeChanged = true;
				}
			}
		}

		return sizeChanged;
	}
	
	@Background
	protected void loadTemplate() {
		// 从数据库读取本地数据
		getMHTemplateFromDB();
		getFilterTemplateFromDB();
		getHeartTemplateFromDB();

		if ((frameList == null || frameList.isEmpty())) {
			if (Utils.networkIsAvailable(this)) {
				if (!BTEngine.singleton().isAuth()) {
					BTEngine.singleton().doAuth(this);
				}
				mHandler.sendEmptyMessageDelayed(16, 500L);
			}
		}
		if ((heartList == null || heartList.isEmpty()) || (filterList != null && filterList.size() == 8)) {
			if (BTEngine.singleton().isAuth() && Utils.networkIsAvailable(this)) {
				mHandler.sendEmptyMessageDelayed(16, 500L);
			}
		}

		if (filterList != null && !existNoneFilter(filterList)) {
			ThemeDataNew data = new ThemeDataNew();
			data.type = 5;
			data.isLocal = true;
			data.isEmpty = true;
			
			data.title = this.getResources().getString(R.string.no_mh);
			data.thumbId = R.drawable.ic_filter_none;
			filterList.add(0, data);
		}
		
		if (frameList != null && !existNoneFilter(frameList)) {
			ThemeDataNew data = new ThemeDataNew();
			data.type = 1;
			data.isLocal = true;
			data.isEmpty = true;
			
			data.title = this.getResources().getString(R.string.no_mh);
			data.thumbId = R.drawable.ic_frame_none;
			frameList.add(0, data);
		}
		
		if (heartList != null && !existNoneFilter(heartList)) {
			ThemeDataNew data = new ThemeDataNew();
			data.type = 15;
			data.isLocal = true;
			data.isEmpty = true;

			data.title = this.getResources().getString(R.string.no_mh);
			data.thumbId = R.drawable.ic_frame_none;
			heartList.add(0, data);
		}
		
		initBottomUI();
	
	}
	
	private boolean existNoneFilter(List<ThemeDataNew> list) {
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				ThemeDataNew td = list.get(i);
				if (td != null) {
					if (td.isEmpty) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private String getDownLoadFileName(ThemeDataNew data) {
		String filename = null;
		if (data != null) {
			String name = data.url.substring(data.url.lastIndexOf("/"));
			if (mCurEffectType == 2) {
				filename = Config.MH_DIR + name;
				
			} else if (mCurEffectType == 1) {
				filename = Config.FILTER_DIR + name;
			} else if (mCurEffectType == 4) {
				filename = Config.HEART_DIR + name;
			}
		}
		
		return filename;
	}
	
	private void getMHTemplateFromDB() {
		frameList = MHResDao.Instance().queryMHResList();
	}
	
	private void getFilterTemplateFromDB() {
		filterList = FilterResDao.Instance().queryFilterImageResList();
	}
	
	private void getHeartTemplateFromDB() {
		heartList = HeartResDao.Instance().queryHeartResList();
	}

	
	private void mergeLocalFilter(String downloadedPath, long resId) {
		if (!TextUtils.isEmpty(downloadedPath)) {
			String path = new String(downloadedPath);
			if (path.contains("-")) {
				path = path.substring(0, downloadedPath.lastIndexOf("-"));
			} else {
				path = path.substring(0, downloadedPath.lastIndexOf("."));
			}

			if (!path.endsWith("/")) {
				path += "/";
			}
			
			File file = new File(path);
			if (file.exists()) {
				String filterTemp = null;
				if (file.isDirectory()) {
					File[] subFiles = file.listFiles();
					for (File subfile : subFiles) {
						if (subfile != null) {
							if (subfile.getName().endsWith("filter")) {
								filterTemp = subfile.getAbsolutePath();
								break;
							}
						}
					}
				}
				
				if (!TextUtils.isEmpty(filterTemp)) {
					ThemeDataNew dbTheme = FilterResDao.Instance().queryFilterData(resId);
					if (dbTheme != null) {
						dbTheme.filter = filterTemp;
						dbTheme.isLocal = true;
						FilterResDao.Instance().update(dbTheme);
					}
					
					for (int i = 0; i < filterList.size(); i++) {
						ThemeDataNew td = filterList.get(i);
						if (resId == td.resId) {
							td.filter = filterTemp;
							td.isLocal = true;
							filterList.set(i, td);
							break;
						}
					}
				}
			}
		}
	}
	
	private void mergeLocalMH(String downloadedPath, long templateId) {
		MHResDao.Instance().updateLocalState(templateId, 1);

		String path = new String(downloadedPath);
		if (path.contains("-")) {
			path = path.substring(0, downloadedPath.lastIndexOf("-"));
		} else {
			path = path.substring(0, downloadedPath.lastIndexOf("."));
		}

		ThemeDataNew data = TemplateManager.findTheme(path);
		ArrayList<ThemeDataNew> themeDataList = MHResDao.Instance()
				.queryMHResList("resId", String.valueOf(templateId));
		if (themeDataList != null && !themeDataList.isEmpty()) {
			for (int i = 0; i < themeDataList.size(); i++) {
				ThemeDataNew dbTheme = themeDataList.get(i);
				dbTheme.theme = data.theme;
				dbTheme.isLocal = true;
				dbTheme.mvlist = data.mvlist;
				MHResDao.Instance().update(dbTheme);
			}
		}

		for (int i = 0; i < frameList.size(); i++) {
			ThemeDataNew td = frameList.get(i);
			if (td.resId != templateId) {
				continue;
			}

			td.mvlist = data.mvlist;
			td.theme = data.theme;
			td.isLocal = true;
			td.type = 1;
			frameList.set(i, td);
			break;
		}
	}
	
	private void mergeLocalHeart(String downloadedPath, long resId) {
		String path = new String(downloadedPath);
		if (path.contains("-")) {
			path = path.substring(0, downloadedPath.lastIndexOf("-"));
		} else {
			path = path.substring(0, downloadedPath.lastIndexOf("."));
		}

		ThemeDataNew data = TemplateManager.findTheme(path);
		ArrayList<ThemeDataNew> themeDataList = HeartResDao.Instance()
				.queryHeartResList("resId", String.valueOf(resId));
		if (themeDataList != null && !themeDataList.isEmpty()) {
			for (int i = 0; i < themeDataList.size(); i++) {
				ThemeDataNew dbTheme = themeDataList.get(i);
				dbTheme.theme = data.theme;
				dbTheme.isLocal = true;
				dbTheme.mvlist = data.mvlist;
				HeartResDao.Instance().update(dbTheme);
			}
		}

		for (int i = 0; i < heartList.size(); i++) {
			ThemeDataNew td = heartList.get(i);
			if (td.resId != resId) {
				continue;
			}

			td.mvlist = data.mvlist;
			td.theme = data.theme;
			td.isLocal = true;
			td.type = 15;
			heartList.set(i, td);
			break;
		}
	}
	
	void loadAndShowImage() {
		showCropViewBg(true);
		setEffectCompareEnable(false);
		
		if (originBitmap == null) {
			if (mImage != null) {
				int minSideLength = Math.min(screenWidth, screenHeight);
				originBitmap = mImage.fullSizeBitmap(minSideLength, minSideLength * minSideLength);
			}
		}
		if (originBitmap != null) {
			updateCropImageView(originBitmap);
		}
	}

	@UiThread
	void updateCropImageView(Bitmap bm) {
		mCropImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mCropImageView.setImageBitmap(bm);
	}
	
}
