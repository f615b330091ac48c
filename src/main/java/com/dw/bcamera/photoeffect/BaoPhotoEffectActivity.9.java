package com.dw.bcamera.photoeffect;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.DownloadFileThread;
import com.dw.bcamera.engine.QbbMgr;
import com.dw.bcamera.mediapicker.IImageList;
import com.dw.bcamera.sticker.StickerAddActivity_;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.widget.RadialGradientView;
import com.dw.bcamera.widget.TextContainer;
import com.dw.bcamera.widget.TextContainerLayout;
import com.dw.bcamera.widget.TextLayout;
import com.dw.bcap.photoengine.TPhotoEditor;
import com.dw.bcap.videoengine.TFrame;
import com.dw.common.BTLog;
import com.dw.common.CommonUtils;
import com.sydetor.videoclipper.lmcxm.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SeekBarTouchStart;
import org.androidannotations.annotations.SeekBarTouchStop;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
        BPhotoEngine.PhotoEngineListener {

    private static final String TAG = BaoPhotoEffectActivity.class.getSimpleName();

    private int curLaunchType;
    private boolean mFromCamera;

    private int mCurBeautyType = -1;

    private boolean mRenderCreated;
    private boolean removeThemeEffect;

    private int mSmoothCenter;
    private int mWhiteningCenter;

    TPhotoEditor.TSkinBrightParam autoBeautyParam;

    TPhotoEditor.TPhotoFixParam currentPhotoFixParam;
    TPhotoEditor.TSkinBrightParam currentBeautyParam;
    boolean oneKeyBeautyClicked = false;
    private boolean effectIsDoing = false;

    @ViewById(R.id.shadowView)
    ImageView shadowView;

    private boolean isBeautifiedImagePrepared = false;

    @ViewById(R.id.layout_text_frame)
    TextContainerLayout mFrameLayout;
    private List<TextLayout> textFrameList = new ArrayList<>();
    private ThemeDataNew curFilterData;
    private ThemeDataNew curFrameData;
    private List<ThemeDataNew> frameList;
    private List<ThemeDataNew> heartList;
    private List<ThemeDataNew> filterList;
    private List<ThemeDataNew> frameListBack;
    private List<ThemeDataNew> heartListBack;
    private List<ThemeDataNew> filterListBack;
    boolean applyAfterDownloaded = true;

    boolean isSavingTempScreen;

    ReceiveBroadCast receiveBroadCast = null;

    public class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            photoSaved = true;
            resetPosition();
        }
    }

    @ViewById(R.id.renderView)
    TextureView renderView;

    boolean isBlingPlaying = false;
    @ViewById(R.id.bling_cover)
    ImageView blingCover;
    MediaPlayer blingSoundPlayer;

    @AnimationRes(R.anim.photo_edit_load_anim)
    Animation mLoadingAnim;
    @ViewById(R.id.loadAnimView)
    View mProgress;
    @ViewById(R.id.progressIv)
    ImageView mProgressIv;
    @ViewById(R.id.progress_text)
    TextView mProgressTv;
    @ViewById(R.id.progress_value_tv)
    TextView mProValTv;
    /**
     * the engine start to process only when the texture view size changed.
     */
    private boolean needEngineProcess;

    @ViewById(R.id.focusView)
    RadialGradientView mFocusView;

    @ViewById(R.id.rl_crop_rotate_choice)
    RelativeLayout mCropRotateChoiceRl;
    @ViewById(R.id.crop_view)
    CropView mCropView;

    private ImageLoader imageLoader;

    private DownloadFileThread mDownloadThread;
    private IImageList mImageList;
    private String mPhotoFile;
    private long mPhotoTime;
    private boolean isDownloadingPhoto;
    long startLoadingTime;

    @OnActivityResult(2)
    void AddStickerResult(int resultCode, Intent data) {
        BTLog.e(TAG, "AddStickerResult");
        if (textFrameList != null && !textFrameList.isEmpty()) {
            for (TextLayout container : textFrameList) {

                if (container.getChildCount() > 0) {
                    for (int j = 0; j < container.getChildCount(); j++) {
                        View v = container.getChildAt(j);
                        if (v instanceof TextContainer) {
                            v.setClickable(true);
                        }
                    }
                }
                if (container.getParent() != null) {
                    ViewGroup vg = (ViewGroup) container.getParent();
                    vg.removeView(container);
                }
                mFrameLayout.addView(container);
            }
            showFrameText(true);
        }
        if (curLaunchType != -1) {
            Intent it = new Intent();
            if (resultCode == RESULT_OK) {
                it.putExtra("saved_path", QbbMgr.getInstance().mSavedPathList);
                it.putExtra("ext_info", QbbMgr.getInstance().extraInfo);
                setResult(resultCode, it);
                releaseEngine();
                finish();
            }
        }
    }

    @OnActivityResult(1)
    void textEditResult(int resultCode, Intent data) {
        BTLog.i(TAG, "heart text edit Result");
        if (resultCode == RESULT_OK) {
            String mInputHeartStr = data.getStringExtra("text_edit_result");
            mFrameLayout.updateTextContent(mInputHeartStr);
        }
    }

    @UiThread
    void notifyError(int errType, boolean exit) {
        Toast.makeText(BaoPhotoEffectActivity.this, "error = " + errType, Toast.LENGTH_LONG).show();
        if (exit) {
            finish();
        }
    }

    @UiThread
    void showLoading(boolean b) {
    }

    private boolean isAnimRunningBtm;
    private boolean isAnimRunningTop;

    private boolean checkIfNeedRollUp() {
        boolean needRollup = false;
        if (isSeekBarShowed) {
            needRollup = true;
            cancelEffectAnim();
            if (mCurBeautyType == 8) {
                BPhotoEngine.getInstance(curLaunchType).changeFilterIntensity(curFilterData.filterIntensity);
            } else if (mCurBeautyType == 0 || mCurBeautyType == 1
                    || mCurBeautyType == 11) {
                BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(currentBeautyParam);
            } else if (mCurBeautyType == 13) {
                cancelMosaicFocusEffect();
            } else {
                BPhotoEngine.getInstance(curLaunchType).applyEditParam(currentPhotoFixParam);
            }
        }
        if (isCropRotateBarShowed) {
            needRollup = true;
            cancelEffectAnim();
            if (mCurEffectType == 3) {
                if (mCurBeautyType == 2) {
                    mCropView.showHightlightView(false);
                }
                rotateCancel();
            }
        }
        if (isMosaicBarShowed) {
            needRollup = true;
            cancelEffectAnim();
            if (mCurEffectType == 3 && mCurBeautyType == 12) {
                cancelMosaicFocusEffect();
            }
        }
        return needRollup;
    }

    private boolean mBackPressed;
    private boolean isPhotoEditorUsing;

    @Override
    public void onBackPressed() {
        BTLog.e(TAG, "life-cycle onBackPressed");
        if (!isBeautifiedImagePrepared || checkIfNeedRollUp() || isSavingTempScreen) {
            return;
        }
        if (!photoSaved) {
            showQuitDlg();
        } else {
            if (blingSoundPlayer != null) {
                try {
                    blingSoundPlayer.stop();
                    blingSoundPlayer.release();
                    blingSoundPlayer = null;
                } catch (IllegalStateException e) {
                }
            }
            if (mDownloadThread != null) {
                mDownloadThread.cancel();
                mDownloadThread = null;
            }
            showLoading(false);
            BPhotoEngine.getInstance(curLaunchType).clearStickerItems();
            mBackPressed = true;
            if (curLaunchType != -1) {
                Intent it = new Intent();
                it.putExtra("ext_info", QbbMgr.getInstance().extraInfo);
                setResult(RESULT_CANCELED, it);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        BTLog.e(TAG, "life-cycle onPause");

        applyAfterDownloaded = false;
        filterListBack = filterList;
        frameListBack = frameList;
        heartListBack = heartList;

        if (!mBackPressed) {
            shadowView.setImageBitmap(renderView.getBitmap());
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        BTLog.e(TAG, "life-cycle onResume");
        isGoingNext = false;

        loadTemplate();
        remindUpdate();
        BPhotoEngine.getInstance(curLaunchType).setPhotoEngineListener(BaoPhotoEffectActivity.this);
        super.onResume();
    }

    @Override
    public void onStop() {
        BTLog.e(TAG, "life-cycle onStop");
        if (!mBackPressed) {
            shadowView.setVisibility(View.VISIBLE);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        BTLog.e(TAG, "life-cycle onDestroy");
        BTEngine.singleton().getConfig().setPickDate(0L);
        if (mImageList != null) {
            mImageList.close();
        }
        if (mFrameLayout != null) {
            mFrameLayout.removeAllViews();
        }
        if (receiveBroadCast != null) {
            unregisterReceiver(receiveBroadCast);
            receiveBroadCast = null;
        }
        if (imageLoader != null) {
            imageLoader.release();
        }
        resetPosition();
        super.onDestroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureAvailable");
        if (!mRenderCreated) {
            BPhotoEngine.getInstance(curLaunchType).initDisplayContext(surface);
            mRenderCreated = true;
        } else {
            BPhotoEngine.getInstance(curLaunchType).resumeRender(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureSizeChanged");
        if (needEngineProcess) {
            needEngineProcess = false;
            BPhotoEngine.getInstance(curLaunchType).setDisplaySize(width, height);
            BPhotoEngine.getInstance(curLaunchType).applyEffect(curFrameData);
        }
        if (removeThemeEffect) {
            removeThemeEffect = false;
            if (mCurBeautyType == 13) {
                initFocusCover();
            }
            BPhotoEngine.getInstance(curLaunchType).setDisplaySize(width, height);
            BPhotoEngine.getInstance(curLaunchType).cancelTheme(mCurBeautyType);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureDestroyed");
        if (mRenderCreated) {
            if (!mBackPressed) {
                BPhotoEngine.getInstance(curLaunchType).pauseRender();
            } else {
                releaseEngine();
            }
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureUpdated");
        shadowView.setVisibility(View.GONE);
    }

    private boolean mIsCroping;
    private boolean isCroped;
    private int mCurEffectType = 0;
    private boolean isSeekBarShowed;
    private boolean isCropRotateBarShowed;
    private boolean isMosaicBarShowed;
    private boolean photoSaved = true;
    private float mScaleChanged = 1.0f;
    private boolean isGoingNext;

    @UiThread
    void showDownloadLoading(final boolean show) {
        if (mProgress != null) {
            if (show) {
                isDownloadingPhoto = true;
                startLoadingTime = System.currentTimeMillis();
                if (mProgress.getVisibility() == View.GONE || mProgress.getVisibility() == View.INVISIBLE) {
                    mProgress.setVisibility(View.VISIBLE);
                    if (mProgressTv != null) {
                        mProgressTv.setText(R.string.str_photo_is_downloading);
                    }
                    if (mLoadingAnim != null && mProgressIv != null) {
                        mProgressIv.startAnimation(mLoadingAnim);
                    }
                }
            } else {
                // keep the indicator visible for at least one second
                if (System.currentTimeMillis() - startLoadingTime < 1000) {
                    mHandler.removeMessages(9);
                    mHandler.sendEmptyMessageDelayed(9, 50);
                } else {
                    if (mProgressIv != null) {
                        mProgressIv.clearAnimation();
                    }
                    if (mProgress.getVisibility() == View.VISIBLE) {
                        mProgress.setVisibility(View.GONE);
                    }
                    isDownloadingPhoto = false;
                }
            }
        }
    }

    private void registerBroadcast() {
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_photo_saved");
        registerReceiver(receiveBroadCast, filter);
    }

    private void resetPosition() {
        BTEngine.singleton().getConfig().setCurTextTab(0);

        BTEngine.singleton().getConfig().getPositionMap().clear();
        BTEngine.singleton().getConfig().getListTopMap().clear();
    }

    @Override
    public void callback(int callbackType, Object data) {
        TFrame mTFrame = null;
        BTLog.e(TAG, "PhotoEffect callback msg = " + callbackType);
        switch (callbackType) {
            case 3:
                effectIsDoing = false;
                if (data != null) {
                    mTFrame = (TFrame) data;
                    addTextFrame(mTFrame);
                } else {
                    addTextFrame(null);
                }
                showCropViewBg(false);
                setEffectCompareEnable(true);
                isPhotoEditorUsing = false;
                mScaleChanged = 1.0f;
                if (mIsCroping) {
                    mIsCroping = false;
                    isCroped = true;
                    showHightLightView(false);
                    showEffectCompare(true);
                    mCurBeautyType = -1;
                }
                showRenderView();
                break;
            case 4:
                effectIsDoing = false;
                showCropViewBg(false);
                setEffectCompareEnable(true);
                break;
            case 16:
               {
                    Intent it = new Intent(BaoPhotoEffectActivity.this, StickerAddActivity_.class);
                    it.putExtra("filename", mPhotoFile);
                    it.putExtra("launch_type", curLaunchType);
                    it.putExtra("filedate", mPhotoTime);
                    try {
                        startActivityForResult(it, 2);
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("Entrance_Type", "Entrance_STT");
                        Flurry.logEvent("Entr_Event", parameters);
                    } catch (ActivityNotFoundException ex) {

                    }
                    isSavingTempScreen = false;
                }
                break;
            case 18:
                if (mCropRotateChoiceRl.getVisibility() != View.VISIBLE) {
                    showCropViewBg(false);
                }
                break;
            case 19:
                showCropViewBg(false);
                setEffectCompareEnable(true);
                break;
            case 21:
                if (data != null) {
                    isPhotoEditorUsing = false;
                    isBeautifiedImagePrepared = true;
                    autoBeautyParam = new TPhotoEditor.TSkinBrightParam((TPhotoEditor.TSkinBrightParam) data);
                    mWhiteningCenter = autoBeautyParam.mRad;
                    mSmoothCenter = autoBeautyParam.mSigmaSR;
                    if (mFromCamera) {
                        BPhotoEngine.getInstance(curLaunchType).applyOneKeyBeauty();
                        oneKeyBeautyClicked = true;
                        showBlingEffect();
                        currentBeautyParam = new TPhotoEditor.TSkinBrightParam(autoBeautyParam);
                        setEffectCompareEnable(true);
                    }
                }
                break;
            case 23:
                if (data != null) {
                    currentPhotoFixParam = new TPhotoEditor.TPhotoFixParam((TPhotoEditor.TPhotoFixParam) data);
                    currentBeautyParam = BPhotoEngine.getInstance(curLaunchType).getCurBeautyParam();
                }
                break;
            case 32:
                isPhotoEditorUsing = false;
                break;
            case 33:
                showFrameText(false);
                showRenderView();
                break;
            case 51:
                if (mFromCamera && data != null) {
                    try {
                        String bPath = (String) data;
                        if (!TextUtils.isEmpty(bPath)) {
                            CommonUtils.scanFileAsync(this, bPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 54:
                BPhotoEngine.getInstance(curLaunchType).setPhotoEditTools(33554434);
                BPhotoEngine.getInstance(curLaunchType).setCurBeautyParam(currentBeautyParam);
                BPhotoEngine.getInstance(curLaunchType).setCurFixParam(currentPhotoFixParam);
                if (curFilterData != null && !curFilterData.isEmpty) {
                    BPhotoEngine.getInstance(curLaunchType).setFilter(curFilterData);
                }
                if(curFrameData != null && !curFrameData.isEmpty) {
                    BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(true);
                    checkFrameDisplaySize();
                } else {
                    BPhotoEngine.getInstance(curLaunchType).applyEditBeauty();
                }
                break;
            case 55:
                if (mFocusView != null) {
                    showFocusCover(true);
                    mHandler.sendEmptyMessageDelayed(8, 800);
                }
                break;
            default:
                break;
        }
    }

    @UiThread
    protected void showRenderView() {
        renderView.setVisibility(View.VISIBLE);
    }

    @UiThread
    protected void showBlingEffect() {
        isBlingPlaying = true;
        if (blingCover != null) {
            blingCover.setVisibility(View.VISIBLE);
            blingCover.setImageResource(R.drawable.photo_effect_bling);
            AnimationDrawable animationDrawable = (AnimationDrawable) blingCover.getDrawable();
            animationDrawable.start();
        }
        if (BTEngine.singleton().getConfig().isBeautyVoiceShow()) {
            if (blingSoundPlayer == null) {
                blingSoundPlayer = MediaPlayer.create(this, R.raw.beautifysound);
            }
            if (blingSoundPlayer != null) {
                try {
                    blingSoundPlayer.start();
                } catch (IllegalStateException e) {
                }
            }
        }
        mHandler.sendEmptyMessageDelayed(3, 1000);
    }

    @Click({R.id.whitening_tv, R.id.smooth_tv, R.id.rosy_tv, R.id.onekey_beauty_layout, R.id.jaundice_tv})
    void beautyBtnClick(View v) {
        if (isAnimRunningBtm || isAnimRunningTop || isDownloadingPhoto) {
            return;
        }
        switch (v.getId()) {
            case R.id.whitening_tv:
                mCurBeautyType = 0;
                launchSeekbarView();
                break;
            case R.id.smooth_tv:
                mCurBeautyType = 1;
                launchSeekbarView();
                break;
            case R.id.rosy_tv:
                mCurBeautyType = 11;
                launchSeekbarView();
                break;
            case R.id.jaundice_tv:
                mCurBeautyType = 14;
                launchSeekbarView();
                break;
            case R.id.onekey_beauty_layout:
                oneKeyBeautyClicked = true;
                if(!isBlingPlaying && isBeautifiedImagePrepared) {
                    int jaundiceValue = 0;
                    if(currentBeautyParam != null) {
                        jaundiceValue = currentBeautyParam.mRemoveHYellow;
                        BPhotoEngine.getInstance(curLaunchType).setJaundiceValue(jaundiceValue);
                    }
                    BPhotoEngine.getInstance(curLaunchType).applyOneKeyBeauty();
                    showBlingEffect();
                    currentBeautyParam = new TPhotoEditor.TSkinBrightParam(autoBeautyParam);
                    if(jaundiceValue != 0) {
                        currentBeautyParam.mRemoveHYellow = jaundiceValue;
                        currentBeautyParam.mRemoveLYellow = jaundiceValue;
                    }
                    showCropViewBg(false);
                    setEffectCompareEnable(true);
                }
                break;
            default:
                launchSeekbarView();
                break;
        }
    }

    /**
     * Maps a seek bar progress (0-100) to a beauty parameter value; for whitening and
     * smoothing the middle position maps to the auto-beauty value.
     */
    private int TransforPro2Param(int pro, int type) {
        int val = 0;
        switch (type) {
            case 0:
                if (pro <= 50) {
                    val = mWhiteningCenter * pro / 50;
                } else {
                    val = (pro - 50) * (100 - mWhiteningCenter) / 50 + mWhiteningCenter;
                }
                break;
            case 1:
                if (pro <= 50) {
                    val = mSmoothCenter * pro / 50;
                } else {
                    val = (pro - 50) * (100 - mSmoothCenter) / 50 + mSmoothCenter;
                }
                break;
            case 11:
                val = pro * 2 - 100;
                break;

            case 14:
                val = pro;
                break;
            default:
                break;
        }
        return val;
    }

    @SeekBarTouchStart(R.id.photofx_progress)
    void onStartTrackingTouch(SeekBar seekBar) {
        if (mProValTv != null && mProValTv.getVisibility() != View.VISIBLE) {
            mProValTv.setVisibility(View.VISIBLE);
        }
    }

    @SeekBarTouchStop(R.id.photofx_progress)
    void onStopTrackingTouch(SeekBar seekBar) {
        if (mProValTv != null) {
            mProValTv.setVisibility(View.GONE);
        }
    }
}
