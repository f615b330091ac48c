package com.dw.bcamera.photoeffect;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.TitleBar;
import com.sydetor.videoclipper.lmcxm.R;
import java.util.List;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements TextureView.SurfaceTextureListener, BPhotoEngine.PhotoEngineListener {

    @ViewById(R.id.title_bar) TitleBar titleBar;

    @AnimationRes(R.anim.bottom_in_effect) Animation animationIn;
    @AnimationRes(R.anim.bottom_out_effect) Animation animationOut;

    private Animation topAnimOut;

    private Animation titleAnimUp;

    @ViewById(R.id.beauty_item_view) RelativeLayout mBeautyView;
    @ViewById(R.id.ll_bottom_btn) LinearLayout mBtnLl;
    @ViewById(R.id.sb_progress)  SeekBar mSeekBar;
    @ViewById(R.id.rl_seekbar_des) RelativeLayout mSeekbarDesRl;
    @ViewById(R.id.rl_crop_rotate_choice)   RelativeLayout mCropRotateChoiceRl;
    @ViewById(R.id.hlv_edit_item) HorizontalListView mHorListViewEdit;
    @ViewById(R.id.hlv_filter)    HorizontalListView mHorListViewFilter;
    @ViewById(R.id.hlv_frame)     HorizontalListView mHorListViewFrame;
    @ViewById(R.id.hlv_heart)     HorizontalListView mHorListViewHeart;
    @ViewById(R.id.tv_title_seekbar)                TextView mSeekbarTitleTv;

    private boolean effectIsDoing;
    private boolean isAnimRunningBtm;
    private boolean isAnimRunningTop;

    boolean isLoading;
    boolean isSavingTempScreen;

    private int curLaunchType;

    int curDownloadIndex;

	private List<ThemeDataNew> frameList;
    private List<ThemeDataNew> filterList;
    private List<ThemeDataNew> heartList;

    private HorizontalListViewAdapter mAdapterFrame;
    private HorizontalListViewAdapter mAdapterFilter;
    private HorizontalListViewAdapter mAdapterHeart;

    private ImageLoader imageLoader;

	private int mCurEffectType = 0;

    private int mCurFrameIndex = 0;

    private ThemeDataNew curFrameData;
    
    private int mCurHeartIndex = 0;

    private ThemeDataNew curFilterData;

    private int mcurFilterDataIndex = 0;
    
    private boolean isSeekBarShowed;

    private int mCurBeautyType = -1;
    private boolean isDownloading = false;

    boolean applyAfterDownloaded = true;

    private List<ThemeDataNew> frameListBack;
    private List<ThemeDataNew> filterListBack;
    private List<ThemeDataNew> heartListBack;
    /**
     * 菜单下方三个按钮UI选择逻辑
     */
    @UiThread
    protected void initBottomUI() {
        setTabBtnState();

        if (imageLoader == null) {
            imageLoader = new ImageLoader(128);
            imageLoader.setImageLoadListener(new ImageLoader.ImageLoadListener() {
                @Override
                public void onImageLoaded(V2ResData data, Bitmap bitmap, int position) {
                    updateThumb(data, bitmap, position);
                }
            });
        }

        // 加载Frame List数据
        if (frameListBack == null || !Utils.equals(frameListBack, frameList)) {
            mAdapterFrame = new HorizontalListViewAdapter(this, frameList, 0);
            mAdapterFrame.setImageLoader(imageLoader);
            mHorListViewFrame.setAdapter(mAdapterFrame);
            mAdapterFrame.setSelectIndex(mCurFrameIndex);
            mHorListViewFrame.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!isLoading && !isSavingTempScreen && mCurFrameIndex != position && !effectIsDoing) {
                        final int indexTemp = position;
                        final ThemeDataNew dataTemp = frameList.get(position);
                        if (dataTemp.isLocal) {
                            applyAfterDownloaded = false;
                            curFrameData = dataTemp;
                            mCurFrameIndex = indexTemp;
                            mCurHeartIndex = 0;

                            showLoading(true);
                            mAdapterFrame.setSelectIndex(position);
                            mAdapterFrame.notifyDataSetChanged();
                            BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
                            checkFrameDisplaySize();
                            resetTextFrameState();
                        } else {
                            if (isDownloading) {
                                showToastShort(R.string.download_not_finished);
                            } else {
                                mAdapterFrame.setSelectIndex(position);
                                mAdapterFrame.notifyDataSetChanged();

                                if (!Utils.networkIsAvailable(BaoPhotoEffectActivity.this)) {
                                    CommonUI.showError(BaoPhotoEffectActivity.this, 200);
                                } else {
                                    curFrameData = dataTemp;
                                    mCurFrameIndex = indexTemp;
                                    mCurHeartIndex = 0;
                                    curDownloadIndex = mCurFrameIndex;
                                    applyAfterDownloaded = true;
                                    DownloadTemplate(dataTemp, indexTemp);
                                }
                            }
                        }
                    }
                }
            });
        }

        // 加载Filter List数据
        if (filterListBack == null || !Utils.equals(filterListBack, filterList)) {
            mAdapterFilter = new HorizontalListViewAdapter(this, filterList, 0);
            mAdapterFilter.setImageLoader(imageLoader);
            mHorListViewFilter.setAdapter(mAdapterFilter);
            mAdapterFilter.setSelectIndex(mcurFilterDataIndex);

            mHorListViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!isLoading && !isSavingTempScreen && !isAnimRunningTop
                            && !isAnimRunningBtm && !effectIsDoing) {
                        if (mcurFilterDataIndex == position) {
                            if (mcurFilterDataIndex != 0) {
                                launchFilterAdjust();
                            }
                        } else {
                            final int indexTemp = position;
                            final ThemeDataNew data = filterList.get(position);

                            if (data.isLocal) {
                                applyAfterDownloaded = false;
                                curFilterData = data;
                                mcurFilterDataIndex = indexTemp;

                                showLoading(true);

                                mAdapterFilter.setSelectIndex(position);
                                mAdapterFilter.notifyDataSetChanged();

                                BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
                                effectIsDoing = true;
                                BPhotoEngine.getInstance(curLaunchType).applyEffect(curFilterData);
                            } else {
                                if (isDownloading) {
                                    showToastShort(R.string.download_not_finished);
                                } else {
                                    mAdapterFilter.setSelectIndex(position);
                                    mAdapterFilter.notifyDataSetChanged();

                                    if (!Utils.networkIsAvailable(BaoPhotoEffectActivity.this)) {
                                        CommonUI.showError(BaoPhotoEffectActivity.this, 200);
                                    } else {
                                        curFilterData = data;
                                        mcurFilterDataIndex = indexTemp;
                                        curDownloadIndex = mcurFilterDataIndex;
                                        applyAfterDownloaded = true;
                                        DownloadTemplate(data, indexTemp);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        // 加载Heart List数据
        if (heartListBack == null || !Utils.equals(heartListBack, heartList)) {
            mAdapterHeart = new HorizontalListViewAdapter(this, heartList, 0);
            mAdapterHeart.setImageLoader(imageLoader);
            mHorListViewHeart.setAdapter(mAdapterHeart);
            mAdapterHeart.setSelectIndex(mCurHeartIndex);
            mHorListViewHeart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!isLoading && !isSavingTempScreen && !isAnimRunningTop && !isAnimRunningBtm && mCurHeartIndex != position && !effectIsDoing) {
                        final int indexTemp = position;
                        final ThemeDataNew data = heartList.get(position);

                        if (data.isLocal) {
                            applyAfterDownloaded = false;
                            curFrameData = data;
                            mCurHeartIndex = indexTemp;
                            mCurFrameIndex = 0;

                            showLoading(true);
                            mAdapterHeart.setSelectIndex(position);
                            mAdapterHeart.notifyDataSetChanged();
                            BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
                            checkFrameDisplaySize();
                            resetTextFrameState();
                        } else {
                            if (isDownloading) {
                                showToastShort(R.string.download_not_finished);
                            } else {
                                mAdapterHeart.setSelectIndex(position);
                                mAdapterHeart.notifyDataSetChanged();

                                if (!Utils.networkIsAvailable(BaoPhotoEffectActivity.this)) {
                                    CommonUI.showError(BaoPhotoEffectActivity.this, 200);
                                } else {
                                    curFrameData = data;
                                    mCurHeartIndex = indexTemp;
                                    mCurFrameIndex = 0;
                                    curDownloadIndex = mCurHeartIndex;

                                    applyAfterDownloaded = true;
                                    DownloadTemplate(data, indexTemp);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 显示调节滤镜参数界面
     */
    private void launchFilterAdjust() {
        if (1 != mCurEffectType) {
            mCurEffectType = 1;
        }
        mCropRotateChoiceRl.setVisibility(View.GONE);
        mHorListViewFrame.setVisibility(View.GONE);
        mHorListViewEdit.setVisibility(View.GONE);
        mBeautyView.setVisibility(View.GONE);

        topAnimOut.setDuration(150);
        mHorListViewFilter.startAnimation(topAnimOut);
        isAnimRunningTop = true;
        mHandler.sendEmptyMessageDelayed(5, 300);

        titleBar.startAnimation(titleAnimUp);
        isAnimRunningBtm = true;
        mBtnLl.startAnimation(animationOut);
        mSeekbarDesRl.startAnimation(animationIn);

        if (!TextUtils.isEmpty(curFilterData.title)) {
            mSeekbarTitleTv.setText(curFilterData.title);
        }

        mCurBeautyType = 8;

        if (mSeekBar != null) {
            mSeekBar.setProgress(curFilterData.filterIntensity);
        }

        updateProgressStartEndTxt(1);
        updateProValueTxt(curFilterData.filterIntensity);

        isSeekBarShowed = true;
    }

    @UiThread
    void refreshAdapter() {
        if (2 == mCurEffectType && mAdapterFrame != null) {
            mAdapterFrame.setData(frameList);
            mAdapterFrame.notifyDataSetChanged();
        } else if (1 == mCurEffectType && mAdapterFilter != null) {
            mAdapterFilter.setData(filterList);
            mAdapterFilter.notifyDataSetChanged();
        } else if (4 == mCurEffectType && mAdapterHeart != null) {
            mAdapterHeart.setData(heartList);
            mAdapterHeart.notifyDataSetChanged();
        }
    }
}
