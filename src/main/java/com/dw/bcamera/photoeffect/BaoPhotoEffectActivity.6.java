package com.dw.bcamera.photoeffect;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.TextContainer;
import com.dw.bcamera.widget.TextContainerLayout;
import com.dw.bcamera.widget.TextLayout;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.videoengine.TAspectInfo;
import com.dw.bcap.videoengine.TTemplateFrame;
import com.dw.bcap.videoengine.TTheme;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;
import java.util.ArrayList;
import java.util.List;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements
        TextureView.SurfaceTextureListener, BPhotoEngine.PhotoEngineListener {

    @ViewById(R.id.rl_bottom)
    RelativeLayout mBottomLayout;

    @ViewById(R.id.btn_edit)
    Button mEditBtn;
    @ViewById(R.id.btn_beauty)
    Button mBeautyBtn;

    @ViewById(R.id.beauty_item_view)
    RelativeLayout mBeautyView;

    @ViewById(R.id.onekey_beauty_layout)
    RelativeLayout oneKeyBeautyLayout;

    @ViewById(R.id.tv_onekey_beauty)
    TextView tv_onekey_beauty;

    @ViewById(R.id.whitening_tv)
    TextView whitening_tv;

    @ViewById(R.id.smooth_tv)
    TextView smooth_tv;

    @ViewById(R.id.rosy_tv)
    TextView rosy_tv;

    @ViewById(R.id.jaundice_tv)
    TextView jaundice_tv;
    
    @ViewById(R.id.btn_frame)
    Button mFrameBtn;

    @ViewById(R.id.btn_filter)
    Button mFilterBtn;

    @ViewById(R.id.btn_heart)
    Button mHeartBtn;

    // 编辑操作区
    @ViewById(R.id.rl_top)
    RelativeLayout mBtmTopLayout;

    @ViewById(R.id.hlv_edit_item)
    HorizontalListView mHorListViewEdit;

    @ViewById(R.id.rl_seekbar)
    RelativeLayout mSeekbarRl;

    @ViewById(R.id.tv_title_seekbar)
    TextView mSeekbarTitleTv;

    @ViewById(R.id.rl_crop_ratio)
    RelativeLayout mCropRatioRl;

    @ViewById(R.id.tv_reset_ratio)
    TextView tv_reset_ratio;

    @ViewById(R.id.crop_ratio_free)
    TextView crop_ratio_free;

    @ViewById(R.id.crop_ratio_1v1)
    TextView crop_ratio_1v1;

    @ViewById(R.id.crop_ratio_3v4)
    TextView crop_ratio_3v4;

    @ViewById(R.id.crop_ratio_4v3)
    TextView crop_ratio_4v3;

    @ViewById(R.id.crop_ratio_2v3)
    TextView crop_ratio_2v3;

    @ViewById(R.id.crop_ratio_3v2)
    TextView crop_ratio_3v2;

    @ViewById(R.id.rl_rotate)
    RelativeLayout mRotateRl;

    @ViewById(R.id.rotate_flip_up_down)
    TextView mRotateFlipUp;

    @ViewById(R.id.rotate_flip_left_right)
    TextView mRotateFlipLeft;

    @ViewById(R.id.rotate_degree)
    TextView mRotate90;

    @ViewById(R.id.rl_mosaic)
    RelativeLayout mMosaicRl;

    @ViewById(R.id.tv_mosaic_thin)
    TextView mMosaicThinTv;

    @ViewById(R.id.layout_line)
    RelativeLayout mMosaicLineLayout;

    @ViewById(R.id.iv_circle1)
    ImageView mMosaicCircle1Iv;

    @ViewById(R.id.iv_circle2)
    ImageView mMosaicCircle2Iv;

    @ViewById(R.id.iv_circle3)
    ImageView mMosaicCircle3Iv;

    @ViewById(R.id.tv_mosaic_thick)
    TextView mMosaicThickTv;

    @ViewById(R.id.layout_right)
    LinearLayout mMosaicLayoutRight;

    @ViewById(R.id.iv_mosaic_line)
    ImageView mMosaicLineIv;

    @ViewById(R.id.iv_divider_ratio)
    ImageView mDivideIv;

    @ViewById(R.id.tv_pen)
    TextView mMosaicPenTv;

    @ViewById(R.id.tv_eraser)
    TextView mMosaicEraserTv;

    // 编辑选项
    @ViewById(R.id.tv_crop_choice)
    TextView mCropTv;

    @ViewById(R.id.tv_rotate_choice)
    TextView mRotateTv;

    @ViewById(R.id.panZoomTip)
    RelativeLayout panZoomLayout;

    @ViewById(R.id.img_tips)
    ImageView imgTips;

    @ViewById(R.id.tips_text)
    TextView txtTips;

    @ViewById(R.id.effect_compare)
    ImageView effectCompare;

    @ViewById(R.id.displayContainer)
    RelativeLayout displayContainer;

    @ViewById(R.id.layout_text_frame)
    TextContainerLayout mFrameLayout;

    private int mCurEffectType = 0;
    private int mCurFrameIndex = 0, mcurFilterDataIndex = 0;
    
	private int screenWidth;
	private int editBarHeight, bottomButtonHeight, textSize, displayAreaMargin;
    private int curLaunchType;
    boolean isSavingTempScreen;
    private boolean resetTempScreen = true;
    private List<ThemeDataNew> frameList;
    private ThemeDataNew curFrameData;

    private float mWindowRatioWidth = 1.0f;
    private float mWindowRatioHeight = 1.0f;

    private void initViewLayout() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtmTopLayout
                .getLayoutParams();
        params.height = editBarHeight;
        mBtmTopLayout.setLayoutParams(params);
        
        params = (LinearLayout.LayoutParams) mBottomLayout.getLayoutParams();
        params.height = bottomButtonHeight;
        mBottomLayout.setLayoutParams(params);

        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) mBeautyView.getLayoutParams();
        relParams.height = editBarHeight;
        mBeautyView.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mHorListViewEdit.getLayoutParams();
        relParams.height = editBarHeight;
        mHorListViewEdit.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mSeekbarRl.getLayoutParams();
        relParams.height = editBarHeight;
        mSeekbarRl.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mCropRatioRl.getLayoutParams();
        relParams.height = editBarHeight;
        mCropRatioRl.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mRotateRl.getLayoutParams();
        relParams.height = editBarHeight;
        mRotateRl.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mMosaicRl.getLayoutParams();
        relParams.height = editBarHeight;
        mMosaicRl.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mDivideIv.getLayoutParams();
        relParams.width = ScaleUtils.scale(2);
        mDivideIv.setLayoutParams(relParams);
        
        relParams = (RelativeLayout.LayoutParams) oneKeyBeautyLayout.getLayoutParams();
        relParams.width = ScaleUtils.scale(150);
        oneKeyBeautyLayout.setLayoutParams(relParams);
        
        RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) effectCompare.getLayoutParams();
        lpp.width = ScaleUtils.scale(128);
        lpp.height = ScaleUtils.scale(48);
        lpp.rightMargin = ScaleUtils.scale(24);
        lpp.bottomMargin = editBarHeight + bottomButtonHeight;
        effectCompare.setLayoutParams(lpp);

        lpp = (RelativeLayout.LayoutParams) displayContainer.getLayoutParams();
        lpp.leftMargin = displayAreaMargin;
        lpp.topMargin = displayAreaMargin;
        lpp.rightMargin = displayAreaMargin;
        lpp.bottomMargin = displayAreaMargin;
        displayContainer.setLayoutParams(lpp);

        int mBtnBottomPadding = ScaleUtils.scale(36);
        mBeautyBtn.setPadding(mBtnBottomPadding, 0, mBtnBottomPadding, 0);
        mFilterBtn.setPadding(mBtnBottomPadding, 0, mBtnBottomPadding, 0);
        mHeartBtn.setPadding(mBtnBottomPadding, 0, mBtnBottomPadding, 0);
        mFrameBtn.setPadding(mBtnBottomPadding, 0, mBtnBottomPadding, 0);
        mEditBtn.setPadding(mBtnBottomPadding, 0, mBtnBottomPadding, 0);
        
        tv_onekey_beauty.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        whitening_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        smooth_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        rosy_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        jaundice_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        RelativeLayout.LayoutParams lpp2 = (RelativeLayout.LayoutParams) tv_onekey_beauty.getLayoutParams();
        lpp2.setMargins(0, ScaleUtils.scale(6), 0, 0);
        tv_onekey_beauty.setLayoutParams(lpp2);
        
        whitening_tv.setCompoundDrawablePadding(ScaleUtils.scale(6));
        smooth_tv.setCompoundDrawablePadding(ScaleUtils.scale(6));
        rosy_tv.setCompoundDrawablePadding(ScaleUtils.scale(6));
        jaundice_tv.setCompoundDrawablePadding(ScaleUtils.scale(6));
        
		mBeautyBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mFilterBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mHeartBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mFrameBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mEditBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mSeekbarTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		
        tv_reset_ratio.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_free.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_1v1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_3v4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_4v3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_2v3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_3v2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mRotateFlipUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mRotateFlipLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mRotate90.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        
		mCropTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mRotateTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		
		initMosaicView();
		
        lpp = (RelativeLayout.LayoutParams) panZoomLayout.getLayoutParams();
        lpp.width = ScaleUtils.scale(360);
        lpp.height = ScaleUtils.scale(288);
        panZoomLayout.setLayoutParams(lpp);
        
        lpp = (RelativeLayout.LayoutParams) imgTips.getLayoutParams();
        lpp.width = ScaleUtils.scale(144);
        lpp.height = ScaleUtils.scale(144);
        lpp.topMargin = ScaleUtils.scale(30);
        imgTips.setLayoutParams(lpp);
        
        lpp = (RelativeLayout.LayoutParams) txtTips.getLayoutParams();
        lpp.topMargin = ScaleUtils.scale(32);
        txtTips.setLayoutParams(lpp);
		txtTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
    }

    /**
     * 显示移动缩放提示
     */
    @UiThread
    void showPanZoomTips(boolean show) {
    }
    
    private void initMosaicView() {
		mMosaicThinTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mMosaicThickTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mMosaicEraserTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mMosaicPenTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		int size = ScaleUtils.scale(24);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMosaicLineLayout.getLayoutParams();
		params.width = (int)(screenWidth*0.33);
		params.setMargins(size, 0, size, 0);
		mMosaicLineLayout.setLayoutParams(params);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMosaicCircle1Iv.getLayoutParams();
		lp.width = size*2;
		mMosaicCircle1Iv.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) mMosaicCircle2Iv.getLayoutParams();
		lp.width = size*2;
		mMosaicCircle2Iv.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) mMosaicCircle3Iv.getLayoutParams();
		lp.width = size*2;
		mMosaicCircle3Iv.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) mMosaicLineIv.getLayoutParams();
		lp.height = ScaleUtils.scale(2);
		lp.setMargins(size, 0, size, 0);
		mMosaicLineIv.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) mMosaicLayoutRight.getLayoutParams();
		lp.setMargins(size*2, 0, 0, 0);
		mMosaicLayoutRight.setLayoutParams(lp);
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mMosaicEraserTv.getLayoutParams();
		params1.width = ScaleUtils.scale(100);
		mMosaicEraserTv.setLayoutParams(params1);
		params1 = (LinearLayout.LayoutParams) mMosaicPenTv.getLayoutParams();
		params1.width = ScaleUtils.scale(100);
		mMosaicPenTv.setLayoutParams(params1);
		
		mMosaicCircle2Iv.setSelected(true);
		mMosaicPenTv.setSelected(true);
	}

    private List<TextLayout> textFrameList = new ArrayList<>();

    private void addSticker() {
        isSavingTempScreen = true;
        boolean noeffect = false;
        if (mCurEffectType == 0) {
            noeffect = mCurFrameIndex == 0 ? true : false;
        }else if(mCurEffectType == 1){
            noeffect = mcurFilterDataIndex == 0 ? true : false;
        }
        //移除textBg
        mFrameLayout.removeTextBg();
        BPhotoEngine.getInstance(curLaunchType).setTextBmp(mFrameLayout.getTextBmps());
        textFrameList.clear();
        if (mFrameLayout != null) {
            int textFrameCount = mFrameLayout.getChildCount();
            for (int i = 0; i < textFrameCount; i++) {
                TextLayout container = (TextLayout) mFrameLayout.getChildAt(i);
                if (container.getChildCount() > 0) {
                    for (int j = 0; j < container.getChildCount(); j++) {
                        View view = container.getChildAt(j);
                        if (view instanceof TextContainer) {
                            view.setClickable(false);
                        }
                    }
                }
                textFrameList.add(container);
            }
        }
        BPhotoEngine.getInstance(curLaunchType).setTextFrameList(textFrameList);
        BPhotoEngine.getInstance(curLaunchType).setWindowRatio(mWindowRatioWidth,
                mWindowRatioHeight);
        BPhotoEngine.getInstance(curLaunchType).saveTemp4Sticker(noeffect, resetTempScreen);
    }

    /**
     * 等确定具体的比例之后，刷新预览图窗口的大小
     *
     * @param new_ori_rect 相对具体的比例的位置，但是包含了窗口 的大小
     */
    private int[] getCropThemeAspect(TRect new_ori_rect) {
        int width = (new_ori_rect.right - new_ori_rect.left);
        int height = (new_ori_rect.bottom - new_ori_rect.top);
        int aspWidth = 0, aspHeight = 0;

        TTheme theme = curFrameData.theme;
        if (theme != null) {
            List<TTemplateFrame> frameList = theme.frameList;
            List<TAspectInfo> aspectList = null;
            if (frameList != null) {
                TTemplateFrame borderFrame = null;
                for (TTemplateFrame frame : frameList) {
                    if (frame.type == 6) {
                        borderFrame = frame;
                        break;
                    }
                }
                if (borderFrame != null) {
                    aspectList = borderFrame.aspectList;
                }
            }
            if (aspectList != null && !aspectList.isEmpty()) {
                if (aspectList.size() == 1) {
                    mCurInfo = aspectList.get(0);//默认取第一个比例
                    aspWidth = mCurInfo.aspectWidth;
                    aspHeight = mCurInfo.aspectHeight;
                } else {
                    for (int i = 0; i < aspectList.size(); i++) {
                        TAspectInfo info = aspectList.get(i);
                        int w = info.aspectWidth;
                        int h = info.aspectHeight;
                        if (width >= height) {
                            if (w > h) {
                                aspWidth = w;
                                aspHeight = h;
                                mCurInfo = info;
                                break;
                            }
                        } else {//height larger
                            if (w < h) {
                                aspWidth = w;
                                aspHeight = h;
                                mCurInfo = info;
                                break;
                            }
                        }
                    }
                }
            }
        }
        /**
         * 以windowList为主情况下：
         * 比例变换一定是window的比例的更改
         */
        float windowRatioW = aspWidth;
        float windowRatioH = aspHeight;
        //预览图窗口尺寸
        mWindowRatioWidth = 1.0f;
        mWindowRatioHeight = 1.0f;
        mHasWindow = false;
        mCurWindow = null;
        if (mCurInfo != null && mCurInfo.windowList != null && !mCurInfo.windowList.isEmpty()) {
            mCurWindow = mCurInfo.windowList.get(0);
            TRectF windowRect = mCurWindow.rect;
            windowRatioW = (windowRect.right - windowRect.left) * aspWidth;
            windowRatioH = (windowRect.bottom - windowRect.top) * aspHeight;
            mWindowRatioWidth = (float) (windowRect.right - windowRect.left);
            mWindowRatioHeight = (float) (windowRect.bottom - windowRect.top);
            mHasWindow = true;
        }

        if (windowRatioW > 0 && windowRatioH > 0) {
            if (width / windowRatioW > height / windowRatioH) {
                mOriWindowHeight = height;
                mOriWindowWidth = (int) (height * windowRatioW / windowRatioH);
                mWindowRect = new Rect(new_ori_rect.left + (width - mOriWindowWidth) / 2,
                        new_ori_rect.top,
                        new_ori_rect.left + (mOriWindowWidth + width) / 2,
                        new_ori_rect.bottom);
            } else if (width / windowRatioW < height / windowRatioH) {
                mOriWindowWidth = width;
                mOriWindowHeight = (int) (width * windowRatioH / windowRatioW);
                mWindowRect = new Rect(new_ori_rect.left,
                        new_ori_rect.top + (height - mOriWindowHeight) / 2,
                        new_ori_rect.right,
                        new_ori_rect.top + (mOriWindowHeight + height) / 2);
            } else {
                mOriWindowWidth = width;
                mOriWindowHeight = height;
                mWindowRect = new Rect(new_ori_rect.left, new_ori_rect.top, new_ori_rect.right, new_ori_rect.bottom);
            }
        }
        int[] frameSize = new int[]{aspWidth, aspHeight};
        return frameSize;
    }
    
	@UiThread
	void updateThumb(final V2ResData data, Bitmap bitmap, final int position) {
		if (data instanceof ThemeDataNew) {
			ThemeDataNew themeData = (ThemeDataNew)data;
			if (themeData.isImageFilter == 1) { //滤镜
				if (mHorListViewFilter != null) { 
					View view = null;
					int first = mHorListViewFilter.getFirstVisiblePosition();
					int count = mHorListViewFilter.getChildCount();
					if (position >= first && position < first + count) {
						view = mHorListViewFilter.getChildAt(position - first);
					}
					if (view != null) {
						HoriListItem item = (HoriListItem)view;
						item.image.setImageBitmap(bitmap);
					}
				}
			}
			if (themeData.type == 1) {//相框
				if (mHorListViewFrame != null) { 
					View view = null;
					int first = mHorListViewFrame.getFirstVisiblePosition();
					int count = mHorListViewFrame.getChildCount();
					if (position >= first && position < first + count) {
						view = mHorListViewFrame.getChildAt(position - first);
					}
					if (view != null) {
						HoriListItem item = (HoriListItem)view;
						item.image.setImageBitmap(bitmap);
					}
				}
			} else if (themeData.type == 15) {//爱心
				if (mHorListViewHeart != null) { 
					View view = null;
					int first = mHorListViewHeart.getFirstVisiblePosition();
					int count = mHorListViewHeart.getChildCount();
					if (position >= first && position < first + count) {
						view = mHorListViewHeart.getChildAt(position - first);
					}
					if (view != null) {
						HoriListItem item = (HoriListItem)view;
						item.image.setImageBitmap(bitmap);
					}
				}
			}
		}
	}
}
