package com.dw.bcamera.photoeffect;
import android.graphics.Rect;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.btime.baopai.resource.model.RemindModUpdateData;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.BTMessageLooper;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.dao.RemindUpdateDao;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.TextContainerLayout;
import com.dw.bcamera.widget.TitleBar;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements TextureView.SurfaceTextureListener,BPhotoEngine.PhotoEngineListener{

    private int mCurEffectType = 0;
    private int mCurFrameIndex = 0;
    private int mcurFilterDataIndex = 0;
    private int mCurHeartIndex = 0;
    private int mCurBeautyType = -1;

    private List<ThemeDataNew> frameList;
    private List<ThemeDataNew> filterList;
    private List<ThemeDataNew> heartList;
    private ThemeDataNew curFilterData, curFrameData;

    private int curLaunchType;

    private int progressType; //1->[0,100],2->[-50,50]
    private int proTvLeft;//进度条当前值显示的textview到屏幕left的间距

    @ViewById(R.id.title_bar)
    TitleBar titleBar;
    @ViewById(R.id.renderView)
    TextureView renderView;
    @ViewById(R.id.ll_bottom_btn)
    LinearLayout mBtnLl;
    @ViewById(R.id.sb_progress)
    SeekBar mSeekBar;
    @ViewById(R.id.tv_progress_start)
    TextView mProStartTv;
    @ViewById(R.id.tv_progress_end)
    TextView mProEndTv;
    @ViewById(R.id.progress_value_tv)
    TextView mProValTv;
    @ViewById(R.id.hlv_edit_item)
    HorizontalListView mHorListViewEdit;
    @ViewById(R.id.beauty_item_view)
    RelativeLayout mBeautyView;
    @ViewById(R.id.rl_progress_value)
    RelativeLayout progressRl;
    @ViewById(R.id.rl_seekbar_des)
    RelativeLayout mSeekbarDesRl;
    @ViewById(R.id.rl_seekbar)
    RelativeLayout mSeekbarRl;
    @ViewById(R.id.tv_title_seekbar)
    TextView mSeekbarTitleTv;
    @ViewById(R.id.rl_rotate)
    RelativeLayout mRotateRl;
    @ViewById(R.id.rl_crop_ratio)
    RelativeLayout mCropRatioRl;
    @ViewById(R.id.rl_mosaic)
    RelativeLayout mMosaicRl;
    @ViewById(R.id.tv_eraser)
    TextView mMosaicEraserTv;
    @ViewById(R.id.tv_pen)
    TextView mMosaicPenTv;
    @ViewById(R.id.iv_circle1)
    ImageView mMosaicCircle1Iv;
    @ViewById(R.id.iv_circle2)
    ImageView mMosaicCircle2Iv;
    @ViewById(R.id.iv_circle3)
    ImageView mMosaicCircle3Iv;
    @ViewById(R.id.rl_crop_rotate_choice)
    RelativeLayout mCropRotateChoiceRl;
    @ViewById(R.id.crop_image_bg)
    RelativeLayout mCropViewBg;
    @ViewById(R.id.crop_view)
    CropView mCropView;
    @ViewById(R.id.layout_text_frame)
    TextContainerLayout mFrameLayout;

    @AnimationRes(R.anim.bottom_in_effect)
    Animation animationIn;
    @AnimationRes(R.anim.bottom_out_effect)
    Animation animationOut;

    private Animation titleAnimUp;  //title向上的动画
    private EditHlvAdapter mAdapterEdit;
    private HorizontalListViewAdapter mAdapterFilter;
    private HorizontalListViewAdapter mAdapterFrame;
    private HorizontalListViewAdapter mAdapterHeart;

    private float moveStep = 0;
    private int screenWidth;

    private boolean isAnimRunningTop, isAnimRunningBtm;

    private boolean isMosaicBarShowed;
    private boolean isPhotoEditorUsing;

    private int mCurMosaicSize = 60;
    private int mCurMosaicType = 0XFF;//马赛克画笔颜色

    private int mCurRotateDegree = 0;
    private int mCurFlipType = 0; //镜像翻转标志
    private int mTempRotateDegree = 0;
    private int mTempFlipType = 0; //镜像翻转标志
    private int mSurfaceWidth, mSurfaceHeight;
    private float mRatio = 1.0f;
    private float mTempRatio = 1.0f;
    private boolean isCropRotateBarShowed;

    private boolean hideTextFrame;
    private int tempImageWidth, tempImageHeight;

    private float mFocusEngineX, mFocusEngineY;
    private Rect mOriRect;
    private boolean isGoingNext;

    private void checkDirExist(){
        File dir = new File(Config.TEMPLATE_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.PHOTO_EDIT_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.NO_MEDIA_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.BAOPAI_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.COMMON_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.MV_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.MUSIC_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.MH_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.FILTER_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.STICKER_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.HEART_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
    }

    @Background
    void requestResourcesUpdate() {
        ArrayList<RemindModUpdateData> needUpdateList = RemindUpdateDao.Instance().queryNeedUpdateList();
        if (needUpdateList == null || needUpdateList.isEmpty()) {
            return;
        }
        for (int i = 0; i < needUpdateList.size(); i++) {
            RemindModUpdateData needUpdateData = needUpdateList.get(i);
            if (needUpdateData == null) {
                continue;
            }
            String need_name = needUpdateData.getName();
            if (TextUtils.isEmpty(need_name)) {
                continue;
            }
            if (need_name.contains("tpl.mh.xy")) {
                BTEngine.singleton().getCommonMgr().loadHeartRes();
            }
            if (need_name.contains("template.mh")) {
                BTEngine.singleton().getCommonMgr().loadMHRes();
            }
            if (need_name.contains("tpl.filter.image")) {
                BTEngine.singleton().getCommonMgr().loadFilterImageRes();
            }
            if (need_name.contains("tpl.text")) {
                BTEngine.singleton().getCommonMgr().loadTextTemplate();
            }
            if (need_name.contains("template.sp")) {
                BTEngine.singleton().getCommonMgr().loadStickerRes();
            }
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/remind-update", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (isMessageOK(msg)) {
                    //后台悄悄拉取最新更新提醒，有更新之后，拉取需要更新的资源列表
                    requestResourcesUpdate();
                } else {
                    CommonUI.showError(BaoPhotoEffectActivity.this, msg.arg1);
                }
            }
        });
        registerMessageReceiver("/v2resource", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                if(isMessageOK(msg)){

                }
            }
        });
    }

    private void refreshHlvUI(int type) {
        switch (type) {
            case 0:
                getFilterTemplateFromDB();
                if (filterList != null && !existNoneFilter(filterList)) {
                    ThemeDataNew data = new ThemeDataNew();
                    data.type = 5;
                    data.isLocal = true;
                    data.isEmpty = true;
                    data.title = getResources().getString(R.string.no_mh);
                    data.thumbId = R.drawable.ic_filter_none;
                    filterList.add(0, data);
                }
                if (mAdapterFilter != null) {
                    mAdapterFilter.setData(filterList);
                    mAdapterFilter.setSelectIndex(mcurFilterDataIndex);
                    mAdapterFilter.notifyDataSetChanged();
                }
                break;
            case 1:
                getMHTemplateFromDB();
                if (frameList != null && !existNoneFilter(frameList)) {
                    ThemeDataNew data = new ThemeDataNew();
                    data.type = 1;
                    data.isLocal = true;
                    data.isEmpty = true;
                    data.title = getResources().getString(R.string.no_mh);
                    data.thumbId = R.drawable.ic_frame_none;
                    frameList.add(0, data);
                }
                if (mAdapterFrame != null) {
                    mAdapterFrame.setData(frameList);
                    mAdapterFrame.setSelectIndex(mCurFrameIndex);
                    mAdapterFrame.notifyDataSetChanged();
                }
                break;
            case 2:
                getHeartTemplateFromDB();
                if(heartList != null && !existNoneFilter(heartList)){
                    ThemeDataNew data = new ThemeDataNew();
                    data.type = 15;
                    data.isLocal = true;
                    data.isEmpty = true;
                    data.title = getResources().getString(R.string.no_mh);
                    data.thumbId = R.drawable.ic_frame_none;
                    heartList.add(0, data);
                }
                if(mAdapterHeart != null){
                    mAdapterHeart.setData(heartList);
                    mAdapterHeart.setSelectIndex(mCurHeartIndex);
                    mAdapterHeart.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    private void remindUpdate() {
        if(curLaunchType == 1) {
            if (BTEngine.singleton().isAuth()) {
                if (Utils.networkIsAvailable(this)) {
                    BTEngine.singleton().getCommonMgr().remindUpdate();
                }
            } else {
                if (Utils.networkIsAvailable(this)) {
                    BTEngine.singleton().doAuth(this);
                    mHandler.sendEmptyMessageDelayed(16, 500);
                }
            }
        }
    }

    private void initProgressView() {
        int label_width = ScaleUtils.scale(60);
        int sb_padding = ScaleUtils.scale(20);
        int valueTvWidth = ScaleUtils.scale(58);
        int valueTvHeight = ScaleUtils.scale(40);
        int marginTvHor = ScaleUtils.scale(10);

        mProStartTv.setText("0");
        mProStartTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(28));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProStartTv.getLayoutParams();
        params.width = label_width;
        params.leftMargin = marginTvHor;
        mProStartTv.setLayoutParams(params);

        mProEndTv.setText("100");
        mProEndTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(28));
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mProEndTv.getLayoutParams();
        params1.width = label_width;
        params1.rightMargin = marginTvHor;
        mProEndTv.setLayoutParams(params1);

        mSeekBar.setPadding(sb_padding,0,sb_padding,0);
        mProValTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(24));
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mProValTv.getLayoutParams();
        params2.width = valueTvWidth;
        params2.height = valueTvHeight;
        mProValTv.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) progressRl.getLayoutParams();
        params3.setMargins(0,0,0,ScaleUtils.scale(15));
        progressRl.setLayoutParams(params3);

        proTvLeft = marginTvHor + label_width + sb_padding - valueTvWidth/2;
        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) mProValTv.getLayoutParams();
        params4.setMargins(proTvLeft,0,0,0);
        mProValTv.setLayoutParams(params4);

        moveStep = (screenWidth - label_width*2-sb_padding*2-marginTvHor*2) / 100.0f;
    }

    private void updateProgressStartEndTxt(int type) {
        progressType = type;
        switch (progressType) {
            case 1:
                if (mProStartTv != null)
                    mProStartTv.setText("0");
                if (mProEndTv != null)
                    mProEndTv.setText("100");
                break;
            case 2:
                if (mProStartTv != null)
                    mProStartTv.setText("-50");
                if (mProEndTv != null)
                    mProEndTv.setText("50");
                break;
            default:
                break;
        }
    }

    private void updateProValueTxt(int progress) {
        String displayVal = getProgressDisplayValue(progress);
        if (!TextUtils.isEmpty(displayVal)) {
            int leftMargin = (int)(progress*moveStep)+proTvLeft;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProValTv.getLayoutParams();
            params.setMargins(leftMargin,0,0,0);
            mProValTv.setLayoutParams(params);
            if (mProValTv != null)
                mProValTv.setText(displayVal);
        }
    }

    private String getProgressDisplayValue(int progress) {
        String str_value = null;
        switch (progressType) {
            case 1:
                str_value = String.valueOf(progress);
                break;
            case 2:
                str_value = String.valueOf(progress - 50);
                break;
            default:
                break;
        }
        return str_value;
    }

    private void initEditItem() {
        mAdapterEdit = new EditHlvAdapter(this);
        mHorListViewEdit.setAdapter(mAdapterEdit);
        mHorListViewEdit.setDivider(null);
        mHorListViewEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isAnimRunningBtm || isAnimRunningTop || isGoingNext)
                    return;
                switch (position) {
                    case 0: //旋转
                        mTempRotateDegree = mCurRotateDegree;
                        mTempFlipType = mCurFlipType;
                        mTempRatio = mRatio;
                        mCropViewBg.setAlpha(1f);
                        if (tempImageWidth == 0 && tempImageHeight == 0) {
                            tempImageWidth = mSurfaceWidth;
                            tempImageHeight = mSurfaceHeight;
                        }
                        if (mFrameLayout.getVisibility() == View.VISIBLE) {
                            hideTextFrame = true;
                            showFrameText(false);
                        }
                        showCropViewBg(true);
                        mCurBeautyType = 2;
                        showCropRatio();
                        mCropView.showHightlightView(true);
                        showEffectCompare(false);
                        initCropView(tempImageWidth,tempImageHeight);
                        isCropRotateBarShowed = true;
                        break;
                    case 1:
                        mCurBeautyType = 4;
                        launchSeekbarView();
                        break;
                    case 2:
                        mCurBeautyType = 5;
                        launchSeekbarView();
                        break;
                    case 3:
                        mCurBeautyType = 7;
                        launchSeekbarView();
                        break;
                    case 4:
                        mCurBeautyType = 6;
                        launchSeekbarView();
                        break;
                    case 5: //马赛克
                        if(isPhotoEditorUsing)
                            return;
                        mCurBeautyType = 12;
                        showMosaicView(true);
                        showEffectCompare(true);
                        ViewGroup.LayoutParams lp = renderView.getLayoutParams();
                        BPhotoEngine.getInstance(curLaunchType).setRenderViewSize(lp.width, lp.height);
                        BPhotoEngine.getInstance(curLaunchType).setPhotoEditorParam();
                        mMosaicCircle1Iv.setSelected(false);
                        mMosaicCircle2Iv.setSelected(true);
                        mMosaicCircle3Iv.setSelected(false);
                        mCurMosaicSize = 60;
                        mMosaicEraserTv.setSelected(false);
                        mMosaicPenTv.setSelected(true);
                        mCurMosaicType = 0XFF;
                        if(curFilterData != null){
                            BPhotoEngine.getInstance(curLaunchType).setFilter(null);
                        }
                        if(curFrameData != null && !curFrameData.isEmpty)
                            cancelThemeEffect();
                        else {
                            BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
                            BPhotoEngine.getInstance(curLaunchType).selectPhotoEditTools(33554435);
                        }
                        break;
                    case 6:
                        if(isPhotoEditorUsing)
                            return;
                        mCurBeautyType = 13;
                        launchSeekbarView();
                        showEffectCompare(true);
                        if(mOriRect != null) {
                            mFocusEngineX = (mOriRect.right + mOriRect.left) / 2;
                            mFocusEngineY = (mOriRect.bottom + mOriRect.top) / 2;
                        } else {
                            int[] output_size = BPhotoEngine.getInstance(curLaunchType).getCurOutputSize();
                            mFocusEngineX = output_size[0] / 2;
                            mFocusEngineY = output_size[1] / 2;
                        }
                        BPhotoEngine.getInstance(curLaunchType).setFocusSize(mFocusEngineX, mFocusEngineY);
                        BPhotoEngine.getInstance(curLaunchType).setPhotoEditorParam();
                        BPhotoEngine.getInstance(curLaunchType).setFilter(null);
                        if(curFrameData != null && !curFrameData.isEmpty){
                            cancelThemeEffect();
                        }else {
                            BPhotoEngine.getInstance(curLaunchType).selectPhotoEditTools(33554436);
                            initFocusCover();
                        }
                        break;
                    default:
                        break;
                }
                mCurEffectType = 3;
            }
        });
    }

    private void showMosaicView(boolean show){
        if(show){
            isMosaicBarShowed = true;
            titleBar.startAnimation(titleAnimUp);
            mBeautyView.setVisibility(View.GONE);
            mHorListViewEdit.setVisibility(View.GONE);
            mSeekbarRl.setVisibility(View.GONE);
            mCropRatioRl.setVisibility(View.GONE);
            mRotateRl.setVisibility(View.GONE);
            mMosaicRl.setVisibility(View.VISIBLE);
            mCropRotateChoiceRl.setVisibility(View.GONE);
            isAnimRunningBtm = true;
            mBtnLl.startAnimation(animationOut);
            mSeekbarDesRl.startAnimation(animationIn);
            mSeekbarTitleTv.setText(R.string.str_mosaic);
        }
    }

}
