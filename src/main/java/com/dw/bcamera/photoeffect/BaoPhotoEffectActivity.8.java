package com.dw.bcamera.photoeffect;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.DownloadFileThread;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.TFontData;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.MessageDialog;
import com.dw.bcamera.widget.RadialGradientView;
import com.dw.bcap.photoengine.TPhotoEditor;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
		BPhotoEngine.PhotoEngineListener {

	private Animation aniUp;
	TPhotoEditor.TSkinBrightParam autoBeautyParam;
	@ViewById(R.id.bling_cover)
	ImageView blingCover;
	private ThemeDataNew curFilterData;
	private ThemeDataNew curFrameData;
	private int curLaunchType;
	TPhotoEditor.TSkinBrightParam currentBeautyParam;
	private boolean effectIsDoing;
	private List<ThemeDataNew> filterList;
	private List<ThemeDataNew> frameList;
	private List<ThemeDataNew> heartList;
	@ViewById(R.id.btn_beauty)
	Button mBeautyBtn;
	@ViewById(R.id.line_beauty_iv)
	ImageView mBeautyLineIv;
	@ViewById(R.id.beauty_item_view)
	RelativeLayout mBeautyView;
	@ViewById(R.id.ll_bottom_btn)
	LinearLayout mBtnLl;
	@ViewById(R.id.rl_crop_ratio)
	RelativeLayout mCropRatioRl;
	@ViewById(R.id.rl_crop_rotate_choice)
	RelativeLayout mCropRotateChoiceRl;
	@ViewById(R.id.crop_view)
	CropView mCropView;
	@ViewById(R.id.crop_image_bg)
	RelativeLayout mCropViewBg;
	private DownloadFileThread mDownloadThread;
	@ViewById(R.id.btn_edit)
	Button mEditBtn;
	@ViewById(R.id.line_edit_iv)
	ImageView mEditLineIv;
	@ViewById(R.id.btn_filter)
	Button mFilterBtn;
	@ViewById(R.id.line_filter_iv)
	ImageView mFilterLineIv;
	@ViewById(R.id.focusView)
	RadialGradientView mFocusView;
	@ViewById(R.id.btn_frame)
	Button mFrameBtn;
	@ViewById(R.id.line_frame_iv)
	ImageView mFrameLineIv;
	private boolean mFromCamera;
	@ViewById(R.id.btn_heart)
	Button mHeartBtn;
	@ViewById(R.id.line_heart_iv)
	ImageView mHeartLineIv;
	@ViewById(R.id.hlv_edit_item)
	HorizontalListView mHorListViewEdit;
	@ViewById(R.id.hlv_filter)
	HorizontalListView mHorListViewFilter;
	@ViewById(R.id.hlv_frame)
	HorizontalListView mHorListViewFrame;
	@ViewById(R.id.hlv_heart)
	HorizontalListView mHorListViewHeart;
	@ViewById(R.id.compare_image_bg)
	RelativeLayout mImageViewBgCompare;
	@ViewById(R.id.compare_image)
	ImageView mImageViewCompare;
	@ViewById(R.id.rl_mosaic)
	RelativeLayout mMosaicRl;
	private boolean mRenderCreated;
	@ViewById(R.id.rl_rotate)
	RelativeLayout mRotateRl;
	@ViewById(R.id.rl_seekbar_des)
	RelativeLayout mSeekbarDesRl;
	@ViewById(R.id.rl_seekbar)
	RelativeLayout mSeekbarRl;
	private int mcurFilterDataIndex = 0;
	private int mCurHeartIndex = 0;
	private boolean photoSaved = true;
	private boolean isDownloading = false;
	boolean applyAfterDownloaded = true;
	boolean isBlingPlaying = false;
	TPhotoEditor.TSkinBrightParam tempBeautyParam = new TPhotoEditor.TSkinBrightParam();

	int curDownloadIndex;

	private void DownloadTemplate(final ThemeDataNew data, final int position) {
		if (isLoading || isSavingTempScreen) {
			return;
		}
		if (isDownloading) {
			return;
		} else {
			isDownloading = true;
		}

		DownloadFileThread.OnDownloadListener l = new DownloadFileThread.OnDownloadListener() {

			@Override
			public void onDownload(final int result, Bitmap bitmap, String url, final String path) {
				if (result == 0) {
					try {
						File fileZip = new File(path);
						if (mCurEffectType == 2) {
							Utils.unZipFile(fileZip, Config.MH_DIR + "/");
						} else if (mCurEffectType == 1) {
							Utils.unZipFile(fileZip, Config.FILTER_DIR + "/");
						} else if (mCurEffectType == 4) {
							Utils.unZipFile(fileZip, Config.HEART_DIR + "/");
						}
						fileZip.delete();
					} catch (ZipException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							View itemView = null;
							int index = -1;
							if (mCurEffectType == 2) {
								int firstPos = mHorListViewFrame.getFirstVisiblePosition();
								int count = mHorListViewFrame.getChildCount();
								if (position >= firstPos && position < (firstPos + count)) {
									itemView = mHorListViewFrame.getChildAt(mCurFrameIndex - firstPos);
								}
								index = mCurFrameIndex;
							} else if (mCurEffectType == 1) {
								int firstPos = mHorListViewFilter.getFirstVisiblePosition();
								int count = mHorListViewFilter.getChildCount();
								if (position >= firstPos && position < (firstPos + count)) {
									itemView = mHorListViewFilter.getChildAt(mcurFilterDataIndex - firstPos);
								}
								index = mcurFilterDataIndex;
							} else if (mCurEffectType == 4) {
								int firstPos = mHorListViewHeart.getFirstVisiblePosition();
								int count = mHorListViewHeart.getChildCount();
								if (position >= firstPos && position < (firstPos + count)) {
									itemView = mHorListViewHeart.getChildAt(mCurHeartIndex - firstPos);
								}
								index = mCurHeartIndex;
							}
							if (itemView != null) {
								HoriListItem item = (HoriListItem) itemView;
								item.showProgress(false);
							}

							showLoading(true);

							if (!TextUtils.isEmpty(path)) {
								if (mCurEffectType == 2) {
									mergeLocalMH(path, data.resId);
									Map<String, String> map = new HashMap<String, String>();
									map.put("MH_downlaod", data.title);
									Flurry.logEvent("MH_Event", map);
								} else if (mCurEffectType == 1) {
									mergeLocalFilter(path, data.resId);
									Map<String, String> map = new HashMap<String, String>();
									map.put("Filter_download", data.title);
									Flurry.logEvent("Filter_Event", map);
								} else if (mCurEffectType == 4) {
									mergeLocalHeart(path, data.resId);
									Map<String, String> map = new HashMap<String, String>();
									map.put("Heart_download", data.title);
									Flurry.logEvent("Heart_Event", map);
								}
							}
							if (applyAfterDownloaded) {
								applyEffect(index);
							}
							refreshAdapter();
						}
					});

				} else {
					refreshAdapter();

					CommonUI.showError(BaoPhotoEffectActivity.this, result);
				}
				isDownloading = false;
			}

			@Override
			public void onProgress(final String url, String path, final int currsize, final int totalSize) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						View itemView = null;
						ThemeDataNew currentDownloadingData = null;
						if (mCurEffectType == 2) {
							int firstPos = mHorListViewFrame.getFirstVisiblePosition();
							int count = mHorListViewFrame.getChildCount();
							if (position >= firstPos && position < (firstPos + count)) {
								itemView = mHorListViewFrame.getChildAt(curDownloadIndex - firstPos);
							}
							if (frameList != null && position >= 0 && position < frameList.size()) {
								currentDownloadingData = frameList.get(position);
							}
						} else if (mCurEffectType == 1) {
							int firstPos = mHorListViewFilter.getFirstVisiblePosition();
							int lastPos = mHorListViewFilter.getLastVisiblePosition();
							if (position >= firstPos && position < (firstPos + lastPos)) {
								itemView = mHorListViewFilter.getChildAt(curDownloadIndex - firstPos);
							}
							if (filterList != null) {
								currentDownloadingData = filterList.get(position);
							}
						} else if (mCurEffectType == 4) {
							int firstPos = mHorListViewHeart.getFirstVisiblePosition();
							int lastPos = mHorListViewHeart.getLastVisiblePosition();
							if (position >= firstPos && position < (firstPos + lastPos)) {
								itemView = mHorListViewHeart.getChildAt(curDownloadIndex - firstPos);
							}
							if (heartList != null) {
								currentDownloadingData = heartList.get(position);
							}
						}
						if (itemView != null) {
							final HoriListItem item = (HoriListItem) itemView;
							if (item.downloadIcon.getVisibility() == View.VISIBLE) {
								item.setDownloaded(true);
							}
							if (currentDownloadingData != null) {
								String identify = currentDownloadingData.identification;
								if (item.identification.equals(identify)) {
									int progress = (int) (currsize * 1.0f / totalSize * 100);
									item.showProgress(true);
									item.setProgress(progress);
								} else {
									item.showProgress(false);
								}
							}
						}
					}
				});
			}
		};
		mDownloadThread = new DownloadFileThread(data.url, getDownLoadFileName(data), false, l);
		mDownloadThread.start();
	}

	private void DownloadFont(final TFontData font) {

	}

	private int mCurEffectType = 0;
	private int mCurFrameIndex = 0;

	private void setTabBtnState() {
		mBeautyBtn.setSelected(mCurEffectType == 0);
		mBeautyLineIv.setSelected(mCurEffectType == 0);

		mFilterBtn.setSelected(mCurEffectType == 1);
		mFilterLineIv.setSelected(mCurEffectType == 1);

		mHeartBtn.setSelected(mCurEffectType == 4);
		mHeartLineIv.setSelected(mCurEffectType == 4);

		mFrameBtn.setSelected(mCurEffectType == 2);
		mFrameLineIv.setSelected(mCurEffectType == 2);

		mEditBtn.setSelected(mCurEffectType == 3);
		mEditLineIv.setSelected(mCurEffectType == 3);
	}

	private void updateBottomView() {
		mBtnLl.setVisibility(View.VISIBLE);
		mSeekbarRl.setVisibility(View.GONE);
		setTabBtnState();

		switch (mCurEffectType) {
		case 0:
			// beauty
			mBeautyView.setVisibility(View.VISIBLE);
			mHorListViewFilter.setVisibility(View.GONE);
			mHorListViewFrame.setVisibility(View.GONE);
			mHorListViewHeart.setVisibility(View.GONE);
			mHorListViewEdit.setVisibility(View.GONE);
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.GONE);
			mMosaicRl.setVisibility(View.GONE);
			mCropRotateChoiceRl.setVisibility(View.GONE);
			showPanZoomTips(false);

			break;
		case 1:
			// filter
			refreshHlvUI(0);
			mBeautyView.setVisibility(View.GONE);
			mHorListViewFilter.setVisibility(View.VISIBLE);
			mHorListViewFrame.setVisibility(View.GONE);
			mHorListViewHeart.setVisibility(View.GONE);
			mHorListViewEdit.setVisibility(View.GONE);
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.GONE);
			mMosaicRl.setVisibility(View.GONE);
			mSeekbarDesRl.setVisibility(View.GONE);
			mCropRotateChoiceRl.setVisibility(View.GONE);
			showPanZoomTips(false);
			break;
		case 2:
			// frame
			refreshHlvUI(1);
			mBeautyView.setVisibility(View.GONE);
			mHorListViewFilter.setVisibility(View.GONE);
			mHorListViewFrame.setVisibility(View.VISIBLE);
			mHorListViewHeart.setVisibility(View.GONE);
			mHorListViewEdit.setVisibility(View.GONE);
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.GONE);
			mMosaicRl.setVisibility(View.GONE);
			mSeekbarDesRl.setVisibility(View.GONE);
			mCropRotateChoiceRl.setVisibility(View.GONE);
			showPanZoomTips(true);
			break;
		case 3:
			// edit
			mBeautyView.setVisibility(View.GONE);
			mHorListViewFilter.setVisibility(View.GONE);
			mHorListViewFrame.setVisibility(View.GONE);
			mHorListViewHeart.setVisibility(View.GONE);
			mHorListViewEdit.setVisibility(View.VISIBLE);
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.GONE);
			mMosaicRl.setVisibility(View.GONE);
			mCropRotateChoiceRl.setVisibility(View.GONE);
			showPanZoomTips(false);
			break;
		case 4:
			// heart
			refreshHlvUI(2);
			mBeautyView.setVisibility(View.GONE);
			mHorListViewFilter.setVisibility(View.GONE);
			mHorListViewFrame.setVisibility(View.GONE);
			mHorListViewHeart.setVisibility(View.VISIBLE);
			mHorListViewEdit.setVisibility(View.GONE);
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.GONE);
			mMosaicRl.setVisibility(View.GONE);
			mSeekbarDesRl.setVisibility(View.GONE);
			mCropRotateChoiceRl.setVisibility(View.GONE);
			showPanZoomTips(false);
			break;
		}
	}

	@UiThread
	void showCropViewBg(boolean show) {
		mCropViewBg.setVisibility(show ? View.VISIBLE : View.GONE);
		mCropView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@UiThread
	void showFocusCover(boolean show) {
		if (mFocusView != null) {
			if (show && mFocusView.getVisibility() != View.VISIBLE) {
				mFocusView.setVisibility(View.VISIBLE);
			} else if (!show && mFocusView.getVisibility() == View.VISIBLE) {
				mFocusView.setVisibility(View.GONE);
			}
		}
	}

	@UiThread
	void showCompareImageViewCover(boolean show) {
		if (mImageViewBgCompare != null)
			mImageViewBgCompare.setVisibility(show ? View.VISIBLE : View.GONE);
		if (mImageViewCompare != null)
			mImageViewCompare.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	void applyEffect(int index) {
		if (mCurEffectType == 2) {
			curFrameData = frameList.get(index);
			BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
			checkFrameDisplaySize();
			resetTextFrameState();
		} else if (1 == mCurEffectType) {
			curFilterData = filterList.get(index);
			BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
			effectIsDoing = true;
			BPhotoEngine.getInstance(curLaunchType).applyEffect(curFilterData);
		} else if (4 == mCurEffectType) {
			curFrameData = heartList.get(index);
			BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
			checkFrameDisplaySize();
			resetTextFrameState();
		}
	}

	private Animation topAnimIn;

	private Animation animationFocusHide;

	private void releaseEngine() {
		BPhotoEngine.getInstance(curLaunchType).unInitDisplayContext();
		mRenderCreated = false;
	}

	private void showQuitDlg() {
		MessageDialog msgDialog = new MessageDialog(this, 0);
		msgDialog.setTitle(getResources().getString(R.string.str_prompt));
		msgDialog.setMessage(getResources().getString(R.string.str_sure_to_giveup_change));
		msgDialog.setPositive(getResources().getString(R.string.ok));
		msgDialog.setNegative(getResources().getString(R.string.cancel));
		msgDialog.setOnBtnListener(new MessageDialog.MessageListener() {

			@Override
			public void onPositive(String code) {
				Utils.deleteTempPhoto();
				photoSaved = true;
				onBackPressed();
			}

			@Override
			public void onNegative() {

			}

			@Override
			public void onCancel() {

			}
		});
		msgDialog.show();
	}

	boolean oneKeyBeautyClicked;
	boolean isSavingTempScreen;
	boolean isLoading;

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 3:
			if (blingCover != null) {
				blingCover.setVisibility(View.GONE);
			}
			isBlingPlaying = false;
			break;
		case 7:
			showPanZoomTips(false);
			break;
		case 8:
			mFocusView.startAnimation(animationFocusHide);
			break;
		case 2:
			if (oneKeyBeautyClicked) {
				if (!mFromCamera) {
					BPhotoEngine.getInstance(curLaunchType).applyOneKeyBeauty();
					showBlingEffect();
					currentBeautyParam = new TPhotoEditor.TSkinBrightParam(autoBeautyParam);
					setEffectCompareEnable(true);
				}
			} else {
				tempBeautyParam = new TPhotoEditor.TSkinBrightParam(currentBeautyParam);
				BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(tempBeautyParam);
			}
			break;
		case 1000:
			BPhotoEngine.getInstance(curLaunchType).moveDisplayArea(0, 0);
			break;
		case 16:
			// wait until authorized, polling while the network is available
			if (BTEngine.singleton().isAuth()) {
				mHandler.removeMessages(16);
				BTEngine.singleton().getCommonMgr().remindUpdate();
				break;
			}
			if (!Utils.networkIsAvailable(this)) {
				mHandler.removeMessages(16);
				break;
			}
			mHandler.sendEmptyMessageDelayed(16, 500L);
			break;
		case 5:
			if (mSeekbarRl != null) {
				topAnimIn.setDuration(150);
				mSeekbarRl.setVisibility(View.VISIBLE);
				mSeekbarRl.startAnimation(topAnimIn);
			}
			break;
		case 6:
			if (mHorListViewFilter != null) {
				aniUp.setDuration(150);
				mHorListViewFilter.startAnimation(aniUp);
				mHorListViewFilter.setVisibility(View.VISIBLE);
			}
			break;
		case 9:
			showDownloadLoading(false);
			break;
		case 257:
			showToastShort(R.string.str_crop_is_minimum);
			break;
		default:
			break;
		}
	}

}
