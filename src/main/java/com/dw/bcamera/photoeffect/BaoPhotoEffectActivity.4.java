package com.dw.bcamera.photoeffect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.RadialGradientView;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcap.base.TRect;
import com.dw.bcap.photoengine.TPhotoEditor;
import com.sydetor.videoclipper.lmcxm.R;
import java.util.List;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

/*
 * Photo effect screen: animation setup, the click handlers for the edit, crop and rotate
 * controls, and the surface size logic.
 */
@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements
        TextureView.SurfaceTextureListener, BPhotoEngine.PhotoEngineListener {
    private Animation aniDown;
    private Animation aniUp;
    private Animation animationFocusHide;
    @AnimationRes(R.anim.bottom_in_effect)
    Animation animationIn;
    @AnimationRes(R.anim.bottom_in_effect1)
    Animation animationIn1;
    @AnimationRes(R.anim.bottom_out_effect)
    Animation animationOut;
    @AnimationRes(R.anim.bottom_out_effect1)
    Animation animationOut1;
    private ThemeDataNew curFilterData;
    private int curLaunchType;
    TPhotoEditor.TSkinBrightParam currentBeautyParam;
    TPhotoEditor.TPhotoFixParam currentPhotoFixParam;
    private List<ThemeDataNew> filterList;
    private boolean isAnimRunningBtm;
    private boolean isAnimRunningTop;
    private boolean isMosaicBarShowed;
    private boolean isPhotoEditorUsing;
    private boolean isSeekBarShowed;
    @ViewById(R.id.beauty_item_view)
    RelativeLayout mBeautyView;
    @ViewById(R.id.ll_bottom_btn)
    LinearLayout mBtnLl;
    HighlightView mCrop;
    @ViewById(R.id.crop_ratio_1v1)
    TextView mCrop1v1Tv;
    @ViewById(R.id.crop_ratio_2v3)
    TextView mCrop2v3Tv;
    @ViewById(R.id.crop_ratio_3v2)
    TextView mCrop3v2Tv;
    @ViewById(R.id.crop_ratio_3v4)
    TextView mCrop3v4Tv;
    @ViewById(R.id.crop_ratio_4v3)
    TextView mCrop4v3Tv;
    @ViewById(R.id.crop_ratio_free)
    TextView mCropFreeTv;
    @ViewById(R.id.crop_image)
    ImageView mCropImageView;
    @ViewById(R.id.rl_crop_ratio)
    RelativeLayout mCropRatioRl;
    @ViewById(R.id.rl_crop_rotate_choice)
    RelativeLayout mCropRotateChoiceRl;
    @ViewById(R.id.crop_view)
    CropView mCropView;
    @ViewById(R.id.crop_image_bg)
    RelativeLayout mCropViewBg;
    private TRect mEngineCropRect;
    @ViewById(R.id.focusView)
    RadialGradientView mFocusView;
    float mFocusX;
    float mFocusY;
    @ViewById(R.id.hlv_filter)
    HorizontalListView mHorListViewFilter;
    @ViewById(R.id.compare_image_bg)
    RelativeLayout mImageViewBgCompare;
    @ViewById(R.id.compare_image)
    ImageView mImageViewCompare;
    @ViewById(R.id.rl_rotate)
    RelativeLayout mRotateRl;
    @ViewById(R.id.rl_seekbar_des)
    RelativeLayout mSeekbarDesRl;
    @ViewById(R.id.rl_seekbar)
    RelativeLayout mSeekbarRl;
    private int mSurfaceHeight;
    private int mSurfaceWidth;
    @ViewById(R.id.onekey_img)
    ImageView oneKeyImg;
    @ViewById(R.id.renderView)
    TextureView renderView;
    @ViewById(R.id.shadowView)
    ImageView shadowView;
    private int surfaceContainerHeight;
    private int surfaceContainerWidth;
    private Animation titleAnimDown;
    private Animation titleAnimUp;
    @ViewById(R.id.title_bar)
    TitleBar titleBar;
    private int mCurEffectType = 0;
    private int mcurFilterDataIndex = 0;
    private int mCurBeautyType = -1;
    TPhotoEditor.TSkinBrightParam tempBeautyParam = new TPhotoEditor.TSkinBrightParam();
    TPhotoEditor.TPhotoFixParam tempPhotofixParam = new TPhotoEditor.TPhotoFixParam();
    private int filterCurrIntensity = -1;

    private class EditSyncTask extends AsyncTask<Object, Object, Integer> {

        @Override
        protected void onPreExecute() {
        }

        private int type;

        public EditSyncTask(int type) {
            this.type = type;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // 3: rotate, 2: crop, 9/10: flip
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
        protected void onPostExecute(Integer result) {
        }

    }

    private boolean resetDisplaySize(int imgW, int imgH) {
        boolean ret = false;
        do {
            if (imgW <= 0 || imgH <= 0) {
                break;
            }

            if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
                if (Float.compare(imgW * 1.0f / imgH, mSurfaceWidth * 1.0f / mSurfaceHeight) == 0) {
                    break;
                }
            }

            ret = true;

            int newSize[] = Utils.getFitInSize(imgW, imgH, surfaceContainerWidth,
                    surfaceContainerHeight);
            mFocusX = newSize[0] / 2;
            mFocusY = newSize[1] / 2;
            if (newSize[0] <= 0 || newSize[1] <= 0) {
                break;
            }

            mSurfaceWidth = newSize[0];
            mSurfaceHeight = newSize[1];

            mEngineCropRect = new TRect(0, 0, mSurfaceWidth, mSurfaceHeight);

            ViewGroup.LayoutParams lp = renderView.getLayoutParams();
            if (lp == null) {
                break;
            }

            lp.width = mSurfaceWidth;
            lp.height = mSurfaceHeight;
            renderView.setLayoutParams(lp);

            lp = shadowView.getLayoutParams();
            lp.width = surfaceContainerWidth;
            lp.height = surfaceContainerHeight;
            shadowView.setLayoutParams(lp);

            lp = mCropViewBg.getLayoutParams();
            lp.width = surfaceContainerWidth;
            lp.height = surfaceContainerHeight;
            mCropViewBg.setLayoutParams(lp);

            lp = mCropImageView.getLayoutParams();
            lp.width = mSurfaceWidth;
            lp.height = mSurfaceHeight;
            mCropImageView.setLayoutParams(lp);

            lp = mCropView.getLayoutParams();
            lp.width = mSurfaceWidth;
            lp.height = mSurfaceHeight;
            mCropView.setLayoutParams(lp);

            lp = mImageViewCompare.getLayoutParams();
            lp.width = mSurfaceWidth;
            lp.height = mSurfaceHeight;
            mImageViewCompare.setLayoutParams(lp);

            lp = mImageViewBgCompare.getLayoutParams();
            lp.width = surfaceContainerWidth;
            lp.height = surfaceContainerHeight;
            mImageViewBgCompare.setLayoutParams(lp);

            BPhotoEngine.getInstance(curLaunchType).setDisplaySize(mSurfaceWidth, mSurfaceHeight);
        } while (false);

        return ret;
    }

    private void initAnimation() {
        animationFocusHide = new AlphaAnimation(1, 0);
        animationFocusHide.setDuration(1000);
        animationFocusHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showFocusCover(false);
            }
        });
        titleAnimUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
        titleAnimUp.setDuration(200);
        titleAnimUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                titleBar.setVisibility(View.INVISIBLE);
            }
        });
        titleAnimDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        titleAnimDown.setDuration(200);
        titleAnimDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                titleBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        aniDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        aniDown.setDuration(200);
        aniDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mCurEffectType == 3 && mCurBeautyType == 2) {
                    mCropRatioRl.setVisibility(View.GONE);
                } else if (mCurEffectType == 3 && mCurBeautyType == 3) {
                    mRotateRl.setVisibility(View.GONE);
                } else {
                    mSeekbarRl.setVisibility(View.GONE);
                }
            }
        });
        aniUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        aniUp.setDuration(200);
        aniUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mCurEffectType == 0) {
                    mBeautyView.setVisibility(View.VISIBLE);
                } else if (mCurEffectType == 1) {
                    mHorListViewFilter.setVisibility(View.VISIBLE);
                } else if (mCurEffectType == 3) {
                    mHorListViewEdit.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimRunningTop = false;
            }
        });
        topAnimOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        topAnimOut.setDuration(200);
        topAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mCurEffectType == 0) {
                    mBeautyView.setVisibility(View.GONE);
                } else if (mCurEffectType == 1) {
                    mHorListViewFilter.setVisibility(View.GONE);
                } else if (mCurEffectType == 3) {
                    mHorListViewEdit.setVisibility(View.GONE);
                }
            }
        });
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBtnLl.setVisibility(View.GONE);
            }
        });

        animationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mSeekbarDesRl.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimRunningBtm = false;
            }
        });
        animationOut1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mCurEffectType == 3 && (mCurBeautyType == 2 ||
                        mCurBeautyType == 3)) {
                    mCropRotateChoiceRl.setVisibility(View.GONE);
                } else {
                    mSeekbarDesRl.setVisibility(View.GONE);
                }

            }
        });

        topAnimIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        topAnimIn.setDuration(200);
        topAnimIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimRunningTop = false;
            }
        });

        animationIn1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mBtnLl.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimRunningBtm = false;
            }
        });

        oneKeyImg.setImageResource(R.drawable.onekey_beauty_anim);
        AnimationDrawable animationDrawable = (AnimationDrawable) oneKeyImg.getDrawable();
        animationDrawable.start();
    }

    @Click({R.id.iv_confirm, R.id.iv_cancel, R.id.iv_cancel_crop, R.id.iv_confirm_crop})
    void confirmClick(View view) {
        switch (view.getId()) {
            case R.id.iv_confirm: {
                cancelEffectAnim();
                if (mCurBeautyType == 8) {
                    if (filterList != null && !filterList.isEmpty()) {
                        filterList.get(mcurFilterDataIndex).filterIntensity = filterCurrIntensity;
                    }
                    setTabBtnState();
                    mCurBeautyType = -1;
                } else if (mCurBeautyType == 0 || mCurBeautyType == 1 ||
                        mCurBeautyType == 11 || mCurBeautyType == 14) {
                    currentBeautyParam = new TPhotoEditor.TSkinBrightParam(tempBeautyParam);
                    mCurBeautyType = -1;
                } else if (mCurBeautyType == 12 || mCurBeautyType == 13) {
                    mHandler.removeMessages(8);
                    mFocusView.clearAnimation();
                    showFocusCover(false);
                    isPhotoEditorUsing = true;
                    BPhotoEngine.getInstance(curLaunchType).applyMosaicFocus();
                    mCurBeautyType = -1;
                } else {
                    currentPhotoFixParam = new TPhotoEditor.TPhotoFixParam(tempPhotofixParam);
                    updateBottomView();
                    mCurBeautyType = -1;
                }
                break;
            }
            case R.id.iv_cancel: {
                cancelEffectAnim();
                if (mCurBeautyType == 8) {
                    BPhotoEngine.getInstance(curLaunchType).changeFilterIntensity(curFilterData.filterIntensity);
                    setTabBtnState();
                    mCurBeautyType = -1;
                } else if (mCurBeautyType == 0 || mCurBeautyType == 1 ||
                        mCurBeautyType == 11 || mCurBeautyType == 14) {
                    if (!beautyParamsEqual(tempBeautyParam, currentBeautyParam)) {
                        BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(currentBeautyParam);
                    }
                    mCurBeautyType = -1;
                } else if (mCurBeautyType == 12 || mCurBeautyType == 13) {
                    mHandler.removeMessages(8);
                    mFocusView.clearAnimation();
                    showFocusCover(false);
                    cancelMosaicFocusEffect();
                } else {
                    BPhotoEngine.getInstance(curLaunchType).applyEditParam(currentPhotoFixParam);
                    updateBottomView();
                    mCurBeautyType = -1;
                }
                break;
            }
            case R.id.iv_cancel_crop: {
                cancelEffectAnim();
                if (mCurEffectType == 3) {
                    if (mCurBeautyType == 2) {
                        mCropView.showHightlightView(false);
                    }
                    rotateCancel();

                    updateBottomView();
                }
                break;
            }
            case R.id.iv_confirm_crop: {
                cancelEffectAnim();
                if (mCurEffectType == 3 && mCurBeautyType == 2) {
                    new EditSyncTask(2).execute(0);
                    BPhotoEngine.getInstance(curLaunchType).clearStickerItems();

                    updateBottomView();
                    mCurBeautyType = -1;
                } else if (mCurEffectType == 3 && mCurBeautyType == 3) {
                    rotateConfirm();

                    BPhotoEngine.getInstance(curLaunchType).clearStickerItems();
                    updateBottomView();
                    BPhotoEngine.getInstance(curLaunchType).setMosiacRect(null);
                }
                mCurBeautyType = -1;
                break;
            }
            default:
                break;
        }
    }

    private void cancelEffectAnim() {
        isSeekBarShowed = false;
        isCropRotateBarShowed = false;
        isMosaicBarShowed = false;
        if (mCurEffectType == 0) {
            mSeekbarRl.setVisibility(View.GONE);
            mBeautyView.setVisibility(View.VISIBLE);
            isAnimRunningBtm = true;
            mSeekbarDesRl.startAnimation(animationOut1);
            mBtnLl.startAnimation(animationIn1);
        } else if (mCurEffectType == 3) {
            if (mCurBeautyType == 2) {
                mCropRatioRl.setVisibility(View.GONE);
                mHorListViewEdit.setVisibility(View.VISIBLE);
                isAnimRunningBtm = true;
                mCropRotateChoiceRl.startAnimation(animationOut1);
            } else if (mCurBeautyType == 3) {
                mRotateRl.setVisibility(View.GONE);
                mHorListViewEdit.setVisibility(View.VISIBLE);
                isAnimRunningBtm = true;
                mCropRotateChoiceRl.startAnimation(animationOut1);
            } else {
                mSeekbarRl.setVisibility(View.GONE);
                mHorListViewEdit.setVisibility(View.VISIBLE);
                isAnimRunningBtm = true;
                mSeekbarDesRl.startAnimation(animationOut1);

            }
            mBtnLl.startAnimation(animationIn1);
        } else if (mCurEffectType == 1) {
            isAnimRunningTop = true;
            aniDown.setDuration(150);
            mSeekbarRl.startAnimation(aniDown);
            mHandler.sendEmptyMessageDelayed(6, 300);
            isAnimRunningBtm = true;
            mSeekbarDesRl.startAnimation(animationOut1);
            mBtnLl.startAnimation(animationIn1);
        }
        titleBar.startAnimation(titleAnimDown);
    }

    @Click({R.id.tv_crop_choice, R.id.tv_rotate_choice})
    void cropRotateClick(View view) {
        switch (view.getId()) {
            case R.id.tv_crop_choice: {
                mCurBeautyType = 2;
                showCropViewBg(true);
                updateCropRotateTxt();
                showRatioView(true);
                mCropView.showHightlightView(true);
                break;
            }
            case R.id.tv_rotate_choice: {
                mCurBeautyType = 3;
                showCropViewBg(true);
                updateCropRotateTxt();
                showRatioView(false);
                mCropView.showHightlightView(false);
                mRectF = new RectF(mCrop.getCropRect());
                break;
            }
        }
    }


    @ViewById(R.id.hlv_edit_item)
    HorizontalListView mHorListViewEdit;
    private Animation topAnimIn, topAnimOut;

    private RectF mRectF;
    private boolean isCropRotateBarShowed;
    private void initCropTv() {
        mCropFreeTv.setSelected(false);
        mCrop1v1Tv.setSelected(false);
        mCrop3v4Tv.setSelected(false);
        mCrop4v3Tv.setSelected(false);
        mCrop2v3Tv.setSelected(false);
        mCrop3v2Tv.setSelected(false);
    }
}
