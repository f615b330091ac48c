package com.dw.bcamera.photoeffect;

import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcap.photoengine.TPhotoEditor;
import com.sydetor.videoclipper.lmcxm.R;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements
		TextureView.SurfaceTextureListener, BPhotoEngine.PhotoEngineListener {

	private int mCurEffectType = 0;

	private int mCurBeautyType = -1;
	private boolean isDownloading = false;
	private int mCurCropRatio = 0;
	private boolean isGoingNext;

	private boolean isBeautifiedImagePrepared = false;

	boolean isSavingTempScreen;
	boolean isLoading;

	HighlightView mCrop;
	@ViewById(R.id.crop_view)
	CropView mCropView;

	@ViewById(R.id.hlv_edit_item)
	HorizontalListView mHorListViewEdit;

	@ViewById(R.id.hlv_filter)
	HorizontalListView mHorListViewFilter;

	@ViewById(R.id.hlv_frame)
	HorizontalListView mHorListViewFrame;

	@ViewById(R.id.rl_seekbar)
	RelativeLayout mSeekbarRl;

	@ViewById(R.id.rl_crop_ratio)
	RelativeLayout mCropRatioRl;

	@ViewById(R.id.rl_rotate)
	RelativeLayout mRotateRl;

	@ViewById(R.id.ll_bottom_btn)
	LinearLayout mBtnLl;

	@ViewById(R.id.rl_mosaic)
	RelativeLayout mMosaicRl;

	@ViewById(R.id.title_bar)
	TitleBar titleBar;

	// for crop ratio
	@ViewById(R.id.crop_ratio_free)
	TextView mCropFreeTv;
	@ViewById(R.id.crop_ratio_1v1)
	TextView mCrop1v1Tv;
	@ViewById(R.id.crop_ratio_3v4)
	TextView mCrop3v4Tv;
	@ViewById(R.id.crop_ratio_4v3)
	TextView mCrop4v3Tv;
	@ViewById(R.id.crop_ratio_2v3)
	TextView mCrop2v3Tv;
	@ViewById(R.id.crop_ratio_3v2)
	TextView mCrop3v2Tv;

	private int mAspectX;
	private int mAspectY;

	@ViewById(R.id.beauty_item_view)
	RelativeLayout mBeautyView;

	// crop and rotate & flip
	@ViewById(R.id.tv_crop_choice)
	TextView mCropTv;

	@ViewById(R.id.tv_rotate_choice)
	TextView mRotateTv;
	@ViewById(R.id.rl_crop_rotate_choice)
	RelativeLayout mCropRotateChoiceRl;

	private int mFlipType;
	private RectF mRectF;
	@ViewById(R.id.sb_progress)
	SeekBar mSeekBar;

	@ViewById(R.id.rl_seekbar_des)
	RelativeLayout mSeekbarDesRl;

	@ViewById(R.id.tv_title_seekbar)
	TextView mSeekbarTitleTv;

	@AnimationRes(R.anim.bottom_in_effect)
	Animation animationIn;
	@AnimationRes(R.anim.bottom_out_effect)
	Animation animationOut;
	private boolean isAnimRunningBtm;

	private boolean isAnimRunningTop;

	TPhotoEditor.TSkinBrightParam currentBeautyParam;
	TPhotoEditor.TPhotoFixParam currentPhotoFixParam;

	TPhotoEditor.TSkinBrightParam tempBeautyParam = new TPhotoEditor.TSkinBrightParam();
	TPhotoEditor.TPhotoFixParam tempPhotofixParam = new TPhotoEditor.TPhotoFixParam();

	private boolean isSeekBarShowed;
	private boolean isMosaicBarShowed;
	private boolean isCropRotateBarShowed;

	private boolean isDownloadingPhoto;

	private int mSmoothCenter;
	private int mWhiteningCenter;

	private boolean effectIsDoing;

	private int titleBarHeight;

	private Animation titleAnimUp;

	/** Runs rotate (3), crop (2) or flip (9, 10) off the UI thread. */
	private class EditSyncTask extends AsyncTask<Object, Object, Integer> {

		private int type;

		public EditSyncTask(int type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Object... params) {
			if (type == 3) {
				if (!isRotating && !isFliping) {
					rotate();
				}
			} else if (type == 2) {
				crop();
			} else if (type == 9 || type == 10) {
				if (!isRotating && !isFliping) {
					flip(type);
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer integer) {
		}

	}

	@Click({ R.id.crop_ratio_free, R.id.crop_ratio_1v1, R.id.crop_ratio_3v4,
			R.id.crop_ratio_4v3, R.id.crop_ratio_2v3, R.id.crop_ratio_3v2 })
	void cropRatioClick(View v) {
		initCropTv();

		mRectF = null;
		boolean free = false;
		switch (v.getId()) {
		case R.id.crop_ratio_free:
			mRectF = new RectF(mCrop.getCropRect());
			mCropFreeTv.setSelected(true);
			mAspectX = 0;
			mAspectY = 0;
			mCurCropRatio = 0;
			free = true;
			break;
		case R.id.crop_ratio_1v1:
			mCrop1v1Tv.setSelected(true);
			mAspectX = 1;
			mAspectY = 1;
			mCurCropRatio = 1;
			break;
		case R.id.crop_ratio_3v4:
			mCrop3v4Tv.setSelected(true);
			mAspectX = 3;
			mAspectY = 4;
			mCurCropRatio = 2;
			break;
		case R.id.crop_ratio_4v3:
			mCrop4v3Tv.setSelected(true);
			mAspectX = 4;
			mAspectY = 3;
			mCurCropRatio = 3;
			break;
		case R.id.crop_ratio_2v3:
			mCrop2v3Tv.setSelected(true);
			mAspectX = 2;
			mAspectY = 3;
			mCurCropRatio = 4;
			break;
		case R.id.crop_ratio_3v2:
			mCrop3v2Tv.setSelected(true);
			mAspectX = 3;
			mAspectY = 2;
			mCurCropRatio = 5;
			break;
		default:
			break;
		}

		ViewGroup.LayoutParams params = mCropView.getLayoutParams();
		resetHighlightView(params.width, params.height, free);
		mCropView.invalidate();
	}

	@Click({ R.id.rotate_flip_up_down, R.id.rotate_flip_left_right,
			R.id.rotate_degree })
	void rotateItemClick(View v) {
		switch (v.getId()) {
		case R.id.rotate_flip_up_down:
			mFlipType = 9;
			new EditSyncTask(mFlipType).execute(0);
			break;

		case R.id.rotate_flip_left_right:
			mFlipType = 10;
			new EditSyncTask(mFlipType).execute(0);
			break;

		case R.id.rotate_degree:
			mFlipType = 0;
			new EditSyncTask(3).execute(0);
			break;

		default:
			break;
		}

	}

	@Click(R.id.reset_crop_ratio)
	void resetCropRatio() {
		mCropFreeTv.setSelected(true);
		mCrop1v1Tv.setSelected(false);
		mCrop3v4Tv.setSelected(false);
		mCrop4v3Tv.setSelected(false);
		mCrop2v3Tv.setSelected(false);
		mCrop3v2Tv.setSelected(false);

		mAspectX = 0;
		mAspectY = 0;
		mCurCropRatio = 0;
		mRectF = null;

		ViewGroup.LayoutParams params = mCropView.getLayoutParams();
		resetHighlightView(params.width, params.height, true);
		mCropView.invalidate();
	}

	private void showCropRatio() {
		titleBar.startAnimation(titleAnimUp);
		mSeekbarDesRl.setVisibility(View.GONE);
		mCropRotateChoiceRl.setVisibility(View.VISIBLE);
		mHorListViewEdit.setVisibility(View.GONE);
		mCropRatioRl.setVisibility(View.VISIBLE);
		mSeekbarRl.setVisibility(View.GONE);
		mRotateRl.setVisibility(View.GONE);
		mMosaicRl.setVisibility(View.GONE);
		mBeautyView.setVisibility(View.GONE);
		mHorListViewFilter.setVisibility(View.GONE);
		mHorListViewFrame.setVisibility(View.GONE);
		isAnimRunningBtm = true;
		mBtnLl.startAnimation(animationOut);
		mCropRotateChoiceRl.startAnimation(animationIn);
		updateCropRotateTxt();
	}

	private void showRatioView(boolean isShow) {
		if (isShow) {
			mCropRatioRl.setVisibility(View.VISIBLE);
			mRotateRl.setVisibility(View.GONE);
		} else {
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.VISIBLE);
		}
	}

	private void updateCropRotateTxt() {
		if (mCurBeautyType == 2) {
			mCropTv.setSelected(true);
			mRotateTv.setSelected(false);
		} else if (mCurBeautyType == 3) {
			mCropTv.setSelected(false);
			mRotateTv.setSelected(true);
		}
	}

	// Maps an engine parameter to a 0..100 seekbar position; the stored center maps to 50.
	private int TransforParam2Progress(int param, int type) {
		int result = 0;
		switch (type) {
		case 0:
			if (mWhiteningCenter == 0) {
				result = 0;
			} else if (param < mWhiteningCenter) {
				result = param * 50 / mWhiteningCenter;
			} else {
				result = ((param - mWhiteningCenter) * 50)
						/ (100 - mWhiteningCenter) + 50;
			}

			break;
		case 1:
			if (mSmoothCenter == 0) {
				result = 0;
			} else if (param < mSmoothCenter) {
				result = param * 50 / mSmoothCenter;
			} else {
				result = ((param - mSmoothCenter) * 50)
						/ (100 - mSmoothCenter) + 50;
			}

			break;
		case 11:
			result = (param + 100) / 2;
			break;

		case 14:
			result = param;

		default:
			break;
		}

		return result;
	}

	private void launchSeekbarView() {
		isSeekBarShowed = true;
		titleBar.startAnimation(titleAnimUp);
		mBeautyView.setVisibility(View.GONE);
		mHorListViewEdit.setVisibility(View.GONE);
		mHorListViewFilter.setVisibility(View.GONE);
		mHorListViewFrame.setVisibility(View.GONE);
		mSeekbarRl.setVisibility(View.VISIBLE);
		mCropRatioRl.setVisibility(View.GONE);
		mRotateRl.setVisibility(View.GONE);
		mMosaicRl.setVisibility(View.GONE);
		mCropRotateChoiceRl.setVisibility(View.GONE);

		isAnimRunningBtm = true;
		mBtnLl.startAnimation(animationOut);
		mSeekbarDesRl.startAnimation(animationIn);

		int progress = 0;

		switch (mCurBeautyType) {
		case 0:
			updateProgressStartEndTxt(1);
			mSeekbarTitleTv.setText(R.string.str_whitening);
			tempBeautyParam = new TPhotoEditor.TSkinBrightParam(currentBeautyParam);

			progress = TransforParam2Progress(tempBeautyParam.mRad, 0);
			progress = (progress < 0 || progress > 100) ? 0 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 1:
			updateProgressStartEndTxt(1);
			mSeekbarTitleTv.setText(R.string.str_smooth);
			tempBeautyParam = new TPhotoEditor.TSkinBrightParam(currentBeautyParam);

			progress = TransforParam2Progress(tempBeautyParam.mSigmaSR, 1);
			progress = (progress < 0 || progress > 100) ? 0 : progress;

			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);

			break;

		case 13:
			updateProgressStartEndTxt(1);
			mSeekbarTitleTv.setText(R.string.str_virtual);
			progress = 50;
			progress = (progress < 0 || progress > 100) ? 50 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 11:
			updateProgressStartEndTxt(2);
			mSeekbarTitleTv.setText(R.string.str_rosy);
			tempBeautyParam = new TPhotoEditor.TSkinBrightParam(currentBeautyParam);

			progress = TransforParam2Progress(tempBeautyParam.mHColor, 11);
			progress = (progress < 0 || progress > 100) ? 0 : progress;

			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 14:
			updateProgressStartEndTxt(1);
			mSeekbarTitleTv.setText(R.string.str_remove_jaundice);
			tempBeautyParam = new TPhotoEditor.TSkinBrightParam(currentBeautyParam);

			progress = TransforParam2Progress(tempBeautyParam.mRemoveHYellow, 14);

			progress = (progress < 0 || progress > 100) ? 0 : progress;

			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 4:
			updateProgressStartEndTxt(2);
			mSeekbarTitleTv.setText(R.string.str_brightness);
			tempPhotofixParam = new TPhotoEditor.TPhotoFixParam(currentPhotoFixParam);
			progress = tempPhotofixParam.mBrightness + 50;
			progress = (progress < 0 || progress > 100) ? 50 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 7:
			updateProgressStartEndTxt(2);
			mSeekbarTitleTv.setText(R.string.str_saturation);
			tempPhotofixParam = new TPhotoEditor.TPhotoFixParam(currentPhotoFixParam);
			progress = tempPhotofixParam.mSaturation + 50;
			progress = (progress < 0 || progress > 100) ? 50 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 5:
			updateProgressStartEndTxt(2);
			mSeekbarTitleTv.setText(R.string.str_contrast);
			tempPhotofixParam = new TPhotoEditor.TPhotoFixParam(currentPhotoFixParam);
			if (tempPhotofixParam.mContrastMin == 0) {
				progress = (int) ((tempPhotofixParam.mContrastMin + 127) / 2.54F);
			} else {
				progress = (tempPhotofixParam.mContrastMin + 64) / 1;
			}

			progress = (progress < 0 || progress > 100) ? 50 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 6:
			updateProgressStartEndTxt(2);
			mSeekbarTitleTv.setText(R.string.str_temperature);
			tempPhotofixParam = new TPhotoEditor.TPhotoFixParam(currentPhotoFixParam);
			progress = 50 - (tempPhotofixParam.mColorBalanceBlue * 2);
			progress = (progress < 0 || progress > 100) ? 50 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		default:
			break;
		}
	}

	@Click(R.id.beauty_btn)
	void beautyBtnClick() {
		if (isLoading || isSavingTempScreen || isDownloading
				|| isAnimRunningBtm || isAnimRunningTop) {
			return;
		}
		if (mCurEffectType == 0) {
			return;
		}

		mCurEffectType = 0;
		showCropViewBg(false);
		updateBottomView();
	}

	@Click(R.id.filter_btn)
	void filterBtnClick() {
		if (isLoading || isSavingTempScreen || isDownloading
				|| isAnimRunningBtm || isAnimRunningTop) {
			return;
		}
		if (mCurEffectType == 1) {
			return;
		}

		mCurEffectType = 1;
		updateBottomView();
	}

	@Click(R.id.heart_btn)
	void heartBtnClick() {
		if (isLoading || isSavingTempScreen || isDownloading
				|| isAnimRunningBtm || isAnimRunningTop) {
			return;
		}
		if (mCurEffectType == 4) {
			return;
		}

		mCurEffectType = 4;
		updateBottomView();
	}

	@Click(R.id.frame_btn)
	void frameBtnClick() {

		if (isLoading || isSavingTempScreen || isDownloading
				|| isAnimRunningBtm || isAnimRunningTop) {
			return;
		}
		if (mCurEffectType == 2) {
			return;
		}

		mCurEffectType = 2;
		updateBottomView();
	}

	@Click(R.id.edit_btn)
	void editBtnClick() {
		if (isLoading || isSavingTempScreen || isDownloading
				|| isAnimRunningBtm || isAnimRunningTop) {
			return;
		}
		if (mCurEffectType == 3) {
			return;
		}

		mCurEffectType = 3;
		updateBottomView();
	}

	private void initTitleBar() {
		RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
		lpTitle.height = titleBarHeight;
		titleBar.setLayoutParams(lpTitle);
		titleBar.setTitle(R.string.str_photo_beauty);
		titleBar.setRightTool(100,
				getResources().getString(R.string.str_title_bar_rbtn_next));
		titleBar.setOnNextBaoListener(new TitleBar.OnNextBaoListener() {

			@Override
			public void onNextBao(View view) {
				if (isDownloadingPhoto || isSavingTempScreen || isLoading
						|| isDownloading || !isBeautifiedImagePrepared
						|| isSeekBarShowed || isMosaicBarShowed
						|| isCropRotateBarShowed || effectIsDoing) {
					return;
				}

				isGoingNext = true;
				addSticker();
			}
		});
		titleBar.setLeftTool(101);
		titleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {

			@Override
			public void onBackBao(View view) {
				if (isDownloadingPhoto || isSavingTempScreen || isLoading
						|| isDownloading) {
					return;
				}

				onBackPressed();
			}
		});
	}
}
