package com.dw.bcamera.photoeffect;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.DownloadFileThread;
import com.dw.bcamera.engine.QbbMgr;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.engine.dao.MHResDao;
import com.dw.bcamera.engine.dao.MVResDao;
import com.dw.bcamera.engine.dao.MusicTemplateDao;
import com.dw.bcamera.engine.dao.RemindUpdateDao;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.PhotoParam;
import com.dw.bcamera.template.PresetResourceManager;
import com.dw.bcamera.template.TMusicData;
import com.dw.bcamera.template.TemplateManager;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.util.Utils;
import com.dw.bcap.base.TRect;
import com.dw.common.CommonUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
		BPhotoEngine.PhotoEngineListener {
	private int curLaunchType;
	private boolean needEngineProcess;

	@ViewById(R.id.renderView)
	TextureView renderView;

	@ViewById(R.id.crop_ratio_free)
	TextView mCropFreeTv;

	@ViewById(R.id.crop_view)
	CropView mCropView;

	@ViewById(R.id.effect_compare)
	ImageView effectCompare;

	@ViewById(R.id.shadowView)
	ImageView shadowView;
	@ViewById(R.id.crop_image_bg)
	RelativeLayout mCropViewBg;

	@ViewById(R.id.compare_image)
	ImageView mImageViewCompare;

	private SharedPreferences mPreferences;
	private String mPhotoFile;
	private Uri mUri;
	private Bitmap originBitmap;

	private ThemeDataNew curFrameData;
	private ThemeDataNew curFilterData;
	private long mPhotoTime;
	private int tempImageWidth;
	private int tempImageHeight;

	private DownloadFileThread mDownloadThread;
	private String mPhotoUrl;
	private QbbMgr mQbbMgr;
	private int surfaceContainerWidth;
	private int surfaceContainerHeight;
	private int mOrigWidth;
	private int mOrigHeight;
	private int mOrientation;
	private int mFlipType;
	private Rect mWindowRect;
	private RectF tempRectF;
	HighlightView mCrop;
	private boolean isCroped;
	private boolean hideTextFrame;
	private int mLeft;
	private int mTop;
	private int mAspectX;
	private int mAspectY;
	private RectF mRectF;
	private TRect mEngineCropRect;
	
	private int mCurBeautyType = -1;
	private int mCurCropRatio = 0;
	private float mRatio = 1.0f;
	private float mTempRatio = 1.0f;
	float mScaleFactor = 1f;
	private int mCurRotateDegree = 0;
	private int mCurFlipType = 0;
	private int mTempRotateDegree = 0;
	private int mTempFlipType = 0;
	private boolean mCircleCrop = false;

	private boolean isFliping;
	
	private boolean needHideCropBg;

	private void rotateConfirm() {
		if (isCroped) {
			isCroped = false;
		}

		BPhotoEngine.getInstance(curLaunchType).setIsCroped(false);
		BPhotoEngine.getInstance(curLaunchType).setRotateFlip(mCurRotateDegree, mCurFlipType);
		int[] output_size = BPhotoEngine.getInstance(curLaunchType).getCurOutputSize();
		if (mCurRotateDegree == 90 || mCurRotateDegree == 270) {
			mEngineCropRect.left = 0;
			mEngineCropRect.top = 0;
			mEngineCropRect.right = output_size[1];
			mEngineCropRect.bottom = output_size[0];

		} else {
			mEngineCropRect.left = 0;
			mEngineCropRect.top = 0;
			mEngineCropRect.right = output_size[0];
			mEngineCropRect.bottom = output_size[1];

		}
		int surfaceContWidth;
		int surfaceContHeight;
		ViewGroup.LayoutParams lp = renderView.getLayoutParams();
		ViewGroup.LayoutParams crop_lp = mCropView.getLayoutParams();
		
		if (curFilterData != null && !curFilterData.isEmpty) {
			BPhotoEngine.getInstance(curLaunchType).setFilter(curFilterData);
		}
		if (curFrameData != null && !curFrameData.isEmpty
				&& (curFrameData.type == 1 || curFrameData.type == 15)) {
			int[] aspectSize = getCropThemeAspect(mEngineCropRect);
			BPhotoEngine.getInstance(curLaunchType).setFrameRectF(mWindowRect);
			int[] size = Utils.getFitInSize(aspectSize[0], aspectSize[1],
					surfaceContainerWidth, surfaceContainerHeight);
			surfaceContWidth = size[0];
			surfaceContHeight = size[1];
			getNewScale(surfaceContWidth);
			BPhotoEngine.getInstance(curLaunchType).setScaleFactor(mScaleFactor);
			if (lp.width == surfaceContWidth && lp.height == surfaceContHeight) {
				BPhotoEngine.getInstance(curLaunchType).applyEffect(curFrameData);
			} else {
				needEngineProcess = true;
				updateRenderViewSize(surfaceContWidth, surfaceContHeight);
			}

		} else {
			Rect rect = new Rect(mEngineCropRect.left, mEngineCropRect.top,
					mEngineCropRect.right, mEngineCropRect.bottom);
			BPhotoEngine.getInstance(curLaunchType).setFrameRectF(rect);
			if (lp.width == crop_lp.width && lp.height == crop_lp.height) {
				BPhotoEngine.getInstance(curLaunchType).setDisplaySize(crop_lp.width, crop_lp.height);
				BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(true);
				BPhotoEngine.getInstance(curLaunchType).applyEffect(curFrameData);
			} else {
				needEngineProcess = true;
				updateRenderViewSize(crop_lp.width, crop_lp.height);
			}

			
		}
		
		if (tempImageWidth != crop_lp.width || tempImageHeight != crop_lp.height) {
			tempImageWidth = crop_lp.width;
			tempImageHeight = crop_lp.height;
		}
		
		cancelEffectAnim();
		
		showEffectCompare(true);
	}
	
	private void rotateCancel() {
		mCurRotateDegree = mTempRotateDegree;
		mCurFlipType = mTempFlipType;

		mRatio = mTempRatio;
		mRectF = new RectF(tempRectF);
		
		if (hideTextFrame) {
			showFrameText(true);
			hideTextFrame = false;
		}

		resetCropViewSize(tempImageWidth, tempImageHeight);
		float ration = mRatio;
		if (mCurRotateDegree == 0 || mCurRotateDegree == 180) {
			ration = 1f;
		} 
		needHideCropBg = true;
		rotateAndScaleCropImageView(0, 0f, mCurRotateDegree, 1f, ration);
		mCropViewBg.setAlpha(0);
		flipCropViewBg();
		
		setEffectCompareEnable(true);
		showEffectCompare(true);

		mCurBeautyType = -1;
	}

	private void flip(int type) {
		rememberTextState();
		isFliping = true;
		// flip type bits: 1 mirrors horizontally, 2 mirrors vertically
		int flipTp = 0;		
		if (type == 9) {
			flipTp = 2;
		} else if (type == 10) {
			flipTp = 1;
		}

		if ((mCurFlipType & flipTp) == flipTp) {
			mCurFlipType &= ~flipTp;
		} else {
			mCurFlipType |= flipTp;
		}

		flipCropViewBg();
		updateCropHighLightView(mFlipType);
	}

	private void makeDefaultHighlightView(int width, int height) {
		HighlightView hv = mCrop;

		if (hv == null) {
			hv = new HighlightView(mCropView);
			mCropView.setHView(hv);
			mCrop = hv;
		}

		Rect imageRect = new Rect(mLeft, mTop, mLeft + width, mTop + height);

		int x = 0;
		int y = 0;
		RectF cropRect;
		if (mRectF != null) {
			cropRect = mRectF;
		} else {
			int cropWidth = Math.min(width, height);
			int cropHeight = cropWidth;
			if (mAspectX != 0 && mAspectY != 0) {
				int[] size = calCropWH(width, height);
				cropWidth = size[0];
				cropHeight = size[1];
			}
			x = (width - cropWidth) / 2 + mLeft;
			y = (height - cropHeight) / 2 + mTop;
			cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			mRectF = cropRect;
		}
		boolean maintainAspectRatio = (mAspectX != 0 && mAspectY != 0);
		hv.setup(new Matrix(), imageRect, cropRect, mCircleCrop,
				maintainAspectRatio);
		hv.setFreeRatio(!maintainAspectRatio);
	}

	private void calcHightLightView(int width, int height, int reSizeType) {
		Rect imageRect = new Rect(mLeft, mTop, mLeft + width, mTop + height);
		int x = 0;
		int y = 0;
		RectF cropRect;
		if (mRectF != null) {
			float left;
			float right;
			float top;
			float bottom;
			if (reSizeType == 10) {
				right = width - mRectF.left;
				left = width - mRectF.right;
				mRectF.left = left;
				mRectF.right = right;
			} else if (reSizeType == 9){
				top = height - mRectF.bottom;
				bottom = height - mRectF.top;
				mRectF.top = top;
				mRectF.bottom = bottom;
			} else if (reSizeType == 3) {
				left = mRectF.left * mRatio;
				right = mRectF.right * mRatio;
				top = width - mRectF.bottom * mRatio;
				bottom = width - mRectF.top * mRatio;
				mRectF.top = left;
				mRectF.bottom = right;
				mRectF.left = top;
				mRectF.right = bottom;
			}
			cropRect = mRectF;
		} else {
			int cropWidth = Math.min(width, height);
			int cropHeight = cropWidth;
			if (mAspectX != 0 && mAspectY != 0) {
				int[] size = calCropWH(width, height);
				cropWidth = size[0];
				cropHeight = size[1];
			}
			x = (width - cropWidth) / 2 + mLeft;
			y = (height - cropHeight) / 2 + mTop;
			cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			mRectF = cropRect;
		}
		boolean maintainAspectRatio = (mAspectX != 0 && mAspectY != 0);
		mCrop.setup(new Matrix(), imageRect, cropRect, mCircleCrop,
				maintainAspectRatio);

		mCrop.setFreeRatio(!maintainAspectRatio);
	}

	private int[] calCropWH(int width, int height) {
		int cropWidth;
		int cropHeight;
		if (width * 1.0f / mAspectX > height * 1.0f / mAspectY) {
			cropHeight = height;
			cropWidth = cropHeight * mAspectX / mAspectY;
		} else {
			cropWidth = width;
			cropHeight = cropWidth * mAspectY / mAspectX;
		}
		int[] size = { cropWidth, cropHeight };
		return size;
	}

	void resetHighlightView(int width, int height, boolean free) {
		makeDefaultHighlightView(width, height);
		if (mRectF != null) {
			mCrop.mCropRect = new RectF(mRectF);
			tempRectF = new RectF(mRectF);
		}

		mCrop.setFreeRatio(free);
		mCrop.setFocus(true);
	}
	
	private void initCropView(int width, int height) {
		initCropTv();
		mCropFreeTv.setSelected(true);

		mAspectX = 0;
		mAspectY = 0;
		mCurCropRatio = 0;
		resetHighlightView(width, height, true);
	}
	
	protected void onHightlightMove() {
	}

	@UiThread
	void updateRenderViewSize(int surfaceW, int surfaceH) {
		ViewGroup.LayoutParams lp = renderView.getLayoutParams();
		if (lp != null) {
			shadowView.setImageBitmap(renderView.getBitmap());
			shadowView.setVisibility(View.VISIBLE);
			renderView.setVisibility(View.INVISIBLE);
				
			lp.width = surfaceW;
			lp.height = surfaceH;
			renderView.setLayoutParams(lp);
		}
	}
	
	@UiThread
	void showHightLightView(boolean show) {
		mCropView.showHightlightView(show);
	}
	
	
	@UiThread
	void flipCropViewBg() {
		if ((mCurFlipType & 1) == 1) {
			mCropViewBg.setScaleX(-1);
		} else {
			mCropViewBg.setScaleX(1);
		}

		if ((mCurFlipType & 2) == 2) {
			mCropViewBg.setScaleY(-1);
		} else {
			mCropViewBg.setScaleY(1);
		}
	}
	
	@UiThread
	void showEffectCompare(boolean show) {
		effectCompare.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@UiThread
	void setEffectCompareEnable(boolean enabled) {
		effectCompare.setEnabled(enabled);
	}

	@Background
	void downloadPhoto() {
		if (mQbbMgr.mUrlList != null && !mQbbMgr.mUrlList.isEmpty()) {
			mPhotoUrl = mQbbMgr.mUrlList.get(0);
			if (!TextUtils.isEmpty(mPhotoUrl)) {
				String tempPath = Config.PHOTO_EDIT_DIR + mPhotoUrl.substring(mPhotoUrl.lastIndexOf("/"));
				DownloadFileThread.OnDownloadListener l = new DownloadFileThread.OnDownloadListener() {
					@Override
					public void onProgress(String url, String path,
							int downloadedSize, int totalSize) {
						
					}
					
					@Override
					public void onDownload(int result, Bitmap bitmap, final String url,
							final String localPath) {
						showDownloadLoading(false);
						if (result == 0) {
							if (!TextUtils.isEmpty(localPath)) {
								mPhotoFile = localPath;
								mPhotoTime = Utils.getExifDateTime(
										mPhotoFile, 0L);
								mUri = Uri
										.fromFile(new File(mPhotoFile));
								if (mQbbMgr.mLocalPathList == null) {
									mQbbMgr.mLocalPathList = new ArrayList<String>();
								}
								if (mQbbMgr.mLocalPathList.size() == 0) {
									mQbbMgr.mLocalPathList.add(mPhotoFile);
								} else {
									mQbbMgr.mLocalPathList.set(0, mPhotoFile);
								}
								
							}
							loadImgInfo();
							
							PhotoParam pp = new PhotoParam();
							pp.photoFile = mPhotoFile;
							pp.frameData = curFrameData;
							pp.filterData = curFilterData;
							BPhotoEngine.getInstance(curLaunchType).setDataSource(pp);
							initEngineParams();
						} else {
							CommonUI.showTipInfo(BaoPhotoEffectActivity.this,
									R.string.str_photo_download_failed);
							finish();
						}
					}
				};
				mDownloadThread = new DownloadFileThread(
						mPhotoUrl, tempPath, false, l);

				mDownloadThread.start();
			}
		}
	}
	
	@UiThread
	void initEngineParams() {

		loadAndShowImage();
		mImageViewCompare.setImageBitmap(originBitmap);
		int w = mOrigWidth;
		int h = mOrigHeight;
		if (mOrientation == 90 || mOrientation == 270) {
			int tt = w;
			w = h;
			h = tt;
		}
		resetDisplaySize(w, h);
	
		prepareBeautifiedImage();
	}

	@Background
	void loadLocalTemplate() {
		checkDirExist();

		int oldVersionCode = mPreferences.getInt(
				"key_version_code", 0);

		if (oldVersionCode < CommonUtils
				.getApkVersionCode(this, "com.long.videoclipper.lmcxm")) {
			CommonUtils.clearDirectory(Config.STICKER_DIR);
			RemindUpdateDao.Instance().resetAllUpdateTime();
		}

		PresetResourceManager.checkResWaterMark(mPreferences, this);
		PresetResourceManager.checkResCommon(
				mPreferences, this);
		boolean copied = PresetResourceManager
				.checkResMH(mPreferences, this);
		List<ThemeDataNew> mLocalMHList;
		List<ThemeDataNew> mLocalFilterList;
		List<TMusicData> mLocalMusicList;
		List<ThemeDataNew> mLocalMVList;
		int i;
		if (copied) {
			TemplateManager.enumMHs(Config.MH_DIR);
			mLocalMHList = TemplateManager
					.getMHList();
			MHResDao.Instance().updateAllPreset(0);
			if (mLocalMHList != null && !mLocalMHList.isEmpty()) {
				for (i = 0; i < mLocalMHList.size(); i++) {
					ThemeDataNew themeData = mLocalMHList.get(i);
					if (themeData != null) {
						ArrayList<ThemeDataNew> list = MHResDao.Instance()
								.queryMHResList("resId",
										String.valueOf(themeData.resId));
						if (list != null && !list.isEmpty()) {
							for (int j = 0; j < list.size(); j++) {
								ThemeDataNew dbData = list.get(j);
								if (ThemeDataNew.isMHPreset(dbData.resId)) {
									dbData.isPreset = true;
								}
								dbData.isLocal = themeData.isLocal;
								dbData.theme = themeData.theme;
								dbData.mvlist = themeData.mvlist;
								MHResDao.Instance().update(dbData);
							}
						} else {
							if (ThemeDataNew.isMHPreset(themeData.resId)) {
								themeData.isPreset = true;
							}
							MHResDao.Instance().insert(themeData);
						}
					}
				}
			}
		}

		if (PresetResourceManager.checkResFilter(mPreferences, this)) {
			TemplateManager.enumFilters(Config.FILTER_DIR);
			mLocalFilterList = TemplateManager.getFilterList();
			FilterResDao.Instance().updateAllPreset(0);
			if (mLocalFilterList != null && !mLocalFilterList.isEmpty()) {
				for (i = 0; i < mLocalFilterList.size(); i++) {
					ThemeDataNew themeData = mLocalFilterList.get(i);
					if (themeData != null) {
						ThemeDataNew dbData = FilterResDao.Instance()
								.queryFilterData(themeData.resId);
						if (dbData == null) {
							if (ThemeDataNew.isFilterPreset(themeData.resId)) {
								themeData.isPreset = true;
							}
							FilterResDao.Instance().insert(themeData);
						} else {
							if (ThemeDataNew.isFilterPreset(dbData.resId)) {
								dbData.isPreset = true;
							}
							dbData.isLocal = themeData.isLocal;
							dbData.filter = themeData.filter;
							FilterResDao.Instance().update(dbData);
						}
					}
				}
			}
		}

		if (PresetResourceManager.checkResMusic(mPreferences, this)) {
			TemplateManager.enumMusic(Config.MUSIC_DIR);
			mLocalMusicList = TemplateManager.getMusicList();
			MusicTemplateDao.Instance().updateAllPreset(0);
			if (mLocalMusicList != null && !mLocalMusicList.isEmpty()) {
				for (i = 0; i < mLocalMusicList.size(); i++) {
					TMusicData musicData = mLocalMusicList.get(i);
					if (musicData != null) {
						ArrayList<TMusicData> list = MusicTemplateDao
								.Instance().queryMusicTemplateList(
										"localPath",
										String.valueOf(musicData.localPath));
						if (list != null && !list.isEmpty()) {
							for (int j = 0; j < list.size(); j++) {
								TMusicData dbData = list.get(j);
								if (ThemeDataNew.isMusicPreset(dbData.musicId)) {
									dbData.isPreset = true;
								}
								dbData.isLocal = musicData.isLocal;
								MusicTemplateDao.Instance().update(dbData);
							}
						} else {
							if (ThemeDataNew.isMusicPreset(musicData.musicId)) {
								musicData.isPreset = true;
							}
							MusicTemplateDao.Instance().insert(musicData);
						}
					}
				}
			}
		}

		if (PresetResourceManager.checkResMV(
				mPreferences, this)) {
			TemplateManager.enumMVs(Config.MV_DIR);
			mLocalMVList = TemplateManager.getMVList();
			MVResDao.Instance().updateAllPreset(0);
			if (mLocalMVList != null && !mLocalMVList.isEmpty()) {
				for (i = 0; i < mLocalMVList.size(); i++) {
					ThemeDataNew themeData = mLocalMVList.get(i);
					if (themeData != null) {
						ArrayList<ThemeDataNew> list = MVResDao.Instance()
								.queryMVResList("resId",
										String.valueOf(themeData.resId));
						if (list != null && !list.isEmpty()) {
							for (int j = 0; j < list.size(); j++) {
								ThemeDataNew dbData = list.get(j);
								if (ThemeDataNew.isMvPreset(dbData.resId)) {
									dbData.isPreset = true;
								}
								dbData.isLocal = themeData.isLocal;
								dbData.theme = themeData.theme;
								dbData.mvlist = themeData.mvlist;
								MVResDao.Instance().update(dbData);
							}
						} else {
							if (ThemeDataNew.isMvPreset(themeData.resId)) {
								themeData.isPreset = true;
							}
							MVResDao.Instance().insert(themeData);
						}
					}
				}
			}
		}
		
		SharedPreferences.Editor edt = mPreferences.edit();
		edt.putInt("key_assets_copied_version",
				Config.COPY_ASSET_VERSION);
		edt.putInt(
				"key_version_code",
				CommonUtils.getApkVersionCode(this,
						"com.long.videoclipper.lmcxm"));
		edt.commit();
		remindUpdate();
		
		if (curLaunchType == 1) {
			loadTemplate();
		}
	}
}
