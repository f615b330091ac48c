/*
 * Subclass of BaoPhotoEffectActivity that fills the base class's resource, animation and view
 * fields for the photo effect screen, wires its buttons and seek bar to base handler methods, and
 * moves a set of base methods onto a fixed thread. During onCreate, init_ reads dimensions and
 * animations and registers this object with a private view notifier. The later setContentView call
 * fires that notifier, and onViewChanged then looks up every view, attaches listeners and finally
 * calls init(). UI methods post the base body to a main-looper Handler. Loading and download
 * methods run the base body on BackgroundExecutor and route any Throwable to the default
 * uncaught-exception handler.
 */
package com.dw.bcamera.photoeffect;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.RadialGradientView;
import com.dw.bcamera.widget.TextContainerLayout;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcap.videoengine.TFrame;
import com.sydetor.videoclipper.lmcxm.R;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Implements HasViews so the notifier can hand this activity to onViewChanged as the source of
 * findViewById, and OnViewChangedListener so it receives that callback once the content view
 * exists.
 */
public final class BaoPhotoEffectActivity_
    extends BaoPhotoEffectActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * One notifier per activity instance; it holds the listeners registered in init_ and is fired
     * by every setContentView overload below.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Handler bound to the main looper, whatever thread constructs the activity. Every UI-wrapping
     * override posts to it, so those calls return at once and their bodies run later on the main
     * thread in the order they were posted.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps the shared current notifier for this instance's one, so the
        // registerOnViewChangedListener call inside init_ lands on onViewChangedNotifier_ rather
        // than on whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the dimension and animation fields are already set
        // when the base onCreate body runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the notifier that was current on entry, so registrations made later by other
        // objects do not attach to this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout here triggers onViewChanged, so the view fields it assigns are only
        // filled after super.onCreate has returned, not while it runs.
        setContentView(R.layout.activity_photo_effect);
    }

    /**
     * Reads pixel sizes and animations from resources and registers this activity as a view-change
     * listener; it must run while this instance's notifier is the current one, which onCreate
     * arranges.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getDimension returns a float already scaled to pixels for the current display density,
        // not the raw dp value from the resource file.
        this.mh_hori_list_item_space = resources_.getDimension(R.dimen.mh_hori_list_item_space);
        this.mh_thumb_dim = resources_.getDimension(R.dimen.mh_thumb_dim);
        this.pef_edit_right_margin = resources_.getDimension(R.dimen.pef_edit_right_margin);
        this.pef_edit_bottom_margin = resources_.getDimension(R.dimen.pef_edit_bottom_margin);
        this.pef_edit_border = resources_.getDimension(R.dimen.pef_edit_border);
        // Each animation is loaded once here and kept in a field, so repeated show and hide
        // transitions reuse the same Animation objects.
        this.animationIn = AnimationUtils.loadAnimation(this, R.anim.bottom_in_effect);
        this.animationOut = AnimationUtils.loadAnimation(this, R.anim.bottom_out_effect);
        this.animationIn1 = AnimationUtils.loadAnimation(this, R.anim.bottom_in_effect1);
        this.animationOut1 = AnimationUtils.loadAnimation(this, R.anim.bottom_out_effect1);
        // Animation used by the loading indicator; it is ready before any view exists, so it can
        // be started as soon as onViewChanged has bound mProgressIv.
        this.mLoadingAnim = AnimationUtils.loadAnimation(this, R.anim.photo_edit_load_anim);
    }

    /**
     * Each setContentView overload calls the notifier after the base inflation, so whichever form
     * is used, the view fields are bound against the new hierarchy.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        // Same as above for a plain view; without this notification, onViewChanged would not run
        // and the view fields would stay unbound.
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null when the layout lacks an id, and casting null succeeds, so any
        // of these fields can be null for a layout without that id rather than failing here.
        this.mHorListViewFilter = ((HorizontalListView) hasViews.findViewById(R.id.hlv_filter));
        this.mHorListViewFrame = ((HorizontalListView) hasViews.findViewById(R.id.hlv_frame));
        this.mHorListViewEdit = ((HorizontalListView) hasViews.findViewById(R.id.hlv_edit_item));
        this.mHorListViewHeart = ((HorizontalListView) hasViews.findViewById(R.id.hlv_heart));
        this.mBeautyBtn = ((Button) hasViews.findViewById(R.id.btn_beauty));
        this.mFilterBtn = ((Button) hasViews.findViewById(R.id.btn_filter));
        this.mEditBtn = ((Button) hasViews.findViewById(R.id.btn_edit));
        this.mFrameBtn = ((Button) hasViews.findViewById(R.id.btn_frame));
        this.mHeartBtn = ((Button) hasViews.findViewById(R.id.btn_heart));
        this.mBeautyLineIv = ((ImageView) hasViews.findViewById(R.id.line_beauty_iv));
        this.mFilterLineIv = ((ImageView) hasViews.findViewById(R.id.line_filter_iv));
        this.mEditLineIv = ((ImageView) hasViews.findViewById(R.id.line_edit_iv));
        this.mFrameLineIv = ((ImageView) hasViews.findViewById(R.id.line_frame_iv));
        this.mHeartLineIv = ((ImageView) hasViews.findViewById(R.id.line_heart_iv));
        this.mBtmTopLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_top));
        this.mBottomLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_bottom));
        this.displayContainer = ((RelativeLayout) hasViews.findViewById(R.id.displayContainer));
        this.renderView = ((TextureView) hasViews.findViewById(R.id.renderView));
        this.mBeautyView = ((RelativeLayout) hasViews.findViewById(R.id.beauty_item_view));
        this.mFrameLayout = ((TextContainerLayout) hasViews.findViewById(R.id.layout_text_frame));
        this.effectCompare = ((ImageView) hasViews.findViewById(R.id.effect_compare));
        this.mImageViewBgCompare = ((RelativeLayout) hasViews.findViewById(R.id.compare_image_bg));
        this.mImageViewCompare = ((ImageView) hasViews.findViewById(R.id.compare_image));
        this.titleBar = ((TitleBar) hasViews.findViewById(R.id.title_bar));
        this.whitening_tv = ((TextView) hasViews.findViewById(R.id.whitening_tv));
        this.rosy_tv = ((TextView) hasViews.findViewById(R.id.rosy_tv));
        this.smooth_tv = ((TextView) hasViews.findViewById(R.id.smooth_tv));
        this.shadowView = ((ImageView) hasViews.findViewById(R.id.shadowView));
        this.mRotate90 = ((TextView) hasViews.findViewById(R.id.rotate_degree));
        this.mRotateFlipLeft = ((TextView) hasViews.findViewById(R.id.rotate_flip_left_right));
        this.mRotateFlipUp = ((TextView) hasViews.findViewById(R.id.rotate_flip_up_down));
        // The crop ratio ids are looked up again further down into the mCrop*Tv fields, so each
        // ratio view is reachable through two fields that refer to the same object.
        this.crop_ratio_1v1 = ((TextView) hasViews.findViewById(R.id.crop_ratio_1v1));
        this.crop_ratio_free = ((TextView) hasViews.findViewById(R.id.crop_ratio_free));
        this.crop_ratio_3v4 = ((TextView) hasViews.findViewById(R.id.crop_ratio_3v4));
        this.crop_ratio_4v3 = ((TextView) hasViews.findViewById(R.id.crop_ratio_4v3));
        this.crop_ratio_3v2 = ((TextView) hasViews.findViewById(R.id.crop_ratio_3v2));
        this.cancleImg = ((ImageView) hasViews.findViewById(R.id.iv_cancel_crop));
        this.confirmImg = ((ImageView) hasViews.findViewById(R.id.iv_confirm_crop));
        this.crop_ratio_2v3 = ((TextView) hasViews.findViewById(R.id.crop_ratio_2v3));
        this.mSeekbarDesRl = ((RelativeLayout) hasViews.findViewById(R.id.rl_seekbar_des));
        this.mSeekbarRl = ((RelativeLayout) hasViews.findViewById(R.id.rl_seekbar));
        this.mSeekbarTitleTv = ((TextView) hasViews.findViewById(R.id.tv_title_seekbar));
        this.mSeekBar = ((SeekBar) hasViews.findViewById(R.id.sb_progress));
        this.mProStartTv = ((TextView) hasViews.findViewById(R.id.tv_progress_start));
        this.mProEndTv = ((TextView) hasViews.findViewById(R.id.tv_progress_end));
        this.progressRl = ((RelativeLayout) hasViews.findViewById(R.id.rl_progress_value));
        this.mProValTv = ((TextView) hasViews.findViewById(R.id.progress_value_tv));
        this.txtTips = ((TextView) hasViews.findViewById(R.id.tips_text));
        this.mBtnLl = ((LinearLayout) hasViews.findViewById(R.id.ll_bottom_btn));
        // CropView is the crop overlay type from this package; it is cast like the widget types,
        // so the layout element with this id must be a CropView.
        this.mCropView = ((CropView) hasViews.findViewById(R.id.crop_view));
        this.mCropImageView = ((ImageView) hasViews.findViewById(R.id.crop_image));
        this.mCropViewBg = ((RelativeLayout) hasViews.findViewById(R.id.crop_image_bg));
        this.mCancelIv = ((ImageView) hasViews.findViewById(R.id.iv_cancel));
        this.mConfirmIv = ((ImageView) hasViews.findViewById(R.id.iv_confirm));
        this.mCropTv = ((TextView) hasViews.findViewById(R.id.tv_crop_choice));
        this.mCropRatioRl = ((RelativeLayout) hasViews.findViewById(R.id.rl_crop_ratio));
        this.mCropRotateChoiceRl = ((RelativeLayout) hasViews.findViewById(R.id.rl_crop_rotate_choice));
        this.mDivideIv = ((ImageView) hasViews.findViewById(R.id.iv_divider_ratio));
        this.mDivideLine = ((ImageView) hasViews.findViewById(R.id.iv_divider_line));
        // Second lookup of crop_ratio_1v1; in one hierarchy findViewById returns the same view as
        // the earlier crop_ratio_1v1 field.
        this.mCrop1v1Tv = ((TextView) hasViews.findViewById(R.id.crop_ratio_1v1));
        this.mCropFreeTv = ((TextView) hasViews.findViewById(R.id.crop_ratio_free));
        this.mCrop3v4Tv = ((TextView) hasViews.findViewById(R.id.crop_ratio_3v4));
        this.mCrop4v3Tv = ((TextView) hasViews.findViewById(R.id.crop_ratio_4v3));
        this.mCrop3v2Tv = ((TextView) hasViews.findViewById(R.id.crop_ratio_3v2));
        this.mCrop2v3Tv = ((TextView) hasViews.findViewById(R.id.crop_ratio_2v3));
        this.mRotateTv = ((TextView) hasViews.findViewById(R.id.tv_rotate_choice));
        this.mRotateRl = ((RelativeLayout) hasViews.findViewById(R.id.rl_rotate));
        this.tv_reset_ratio = ((TextView) hasViews.findViewById(R.id.tv_reset_ratio));
        this.imgTips = ((ImageView) hasViews.findViewById(R.id.img_tips));
        this.mMosaicRl = ((RelativeLayout) hasViews.findViewById(R.id.rl_mosaic));
        this.mMosaicThickTv = ((TextView) hasViews.findViewById(R.id.tv_mosaic_thick));
        this.mMosaicThinTv = ((TextView) hasViews.findViewById(R.id.tv_mosaic_thin));
        this.mMosaicLineLayout = ((RelativeLayout) hasViews.findViewById(R.id.layout_line));
        this.mMosaicLineIv = ((ImageView) hasViews.findViewById(R.id.iv_mosaic_line));
        this.mMosaicLayoutRight = ((LinearLayout) hasViews.findViewById(R.id.layout_right));
        this.mMosaicCircle1Iv = ((ImageView) hasViews.findViewById(R.id.iv_circle1));
        this.mMosaicCircle2Iv = ((ImageView) hasViews.findViewById(R.id.iv_circle2));
        this.mMosaicCircle3Iv = ((ImageView) hasViews.findViewById(R.id.iv_circle3));
        this.mMosaicPenTv = ((TextView) hasViews.findViewById(R.id.tv_pen));
        this.mMosaicEraserTv = ((TextView) hasViews.findViewById(R.id.tv_eraser));
        this.mProgressIv = ((ImageView) hasViews.findViewById(R.id.progressIv));
        this.mProgress = ((View) hasViews.findViewById(R.id.loadAnimView));
        this.mProgressTv = ((TextView) hasViews.findViewById(R.id.progress_text));
        this.oneKeyBeautyLayout = ((RelativeLayout) hasViews.findViewById(R.id.onekey_beauty_layout));
        this.oneKeyImg = ((ImageView) hasViews.findViewById(R.id.onekey_img));
        this.tv_onekey_beauty = ((TextView) hasViews.findViewById(R.id.tv_onekey_beauty));
        this.jaundice_tv = ((TextView) hasViews.findViewById(R.id.jaundice_tv));
        this.blingCover = ((ImageView) hasViews.findViewById(R.id.bling_cover));
        this.panZoomLayout = ((RelativeLayout) hasViews.findViewById(R.id.panZoomTip));
        // RadialGradientView bound as the focus overlay; showFocusCover below changes its state
        // only on the main thread.
        this.mFocusView = ((RadialGradientView) hasViews.findViewById(R.id.focusView));
        {
            // Each listener block checks for null, so a layout missing an id just skips wiring
            // that control instead of throwing.
            View view = hasViews.findViewById(R.id.iv_confirm);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Confirm, cancel and the two crop confirm and cancel icons all call
                        // confirmClick with the clicked view, so one handler serves four controls
                        // and gets the view to tell them apart.
                        BaoPhotoEffectActivity_.this.confirmClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.iv_cancel);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The cancel icon goes to confirmClick as well, not to a separate cancel
                        // method, with the cancel view passed as the argument.
                        BaoPhotoEffectActivity_.this.confirmClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.iv_cancel_crop);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.confirmClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.iv_confirm_crop);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.confirmClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.tv_crop_choice);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The crop and rotate tab labels share cropRotateClick, which receives
                        // whichever tab was tapped.
                        BaoPhotoEffectActivity_.this.cropRotateClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.tv_rotate_choice);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.cropRotateClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.crop_ratio_free);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // All six aspect ratio labels (free, 1v1, 3v4, 4v3, 2v3, 3v2) route to
                        // cropRatioClick with their own view as the argument.
                        BaoPhotoEffectActivity_.this.cropRatioClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.crop_ratio_1v1);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.cropRatioClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.crop_ratio_3v4);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.cropRatioClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.crop_ratio_4v3);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.cropRatioClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.crop_ratio_2v3);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.cropRatioClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.crop_ratio_3v2);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.cropRatioClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.rotate_flip_up_down);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The two flip labels and the 90 degree rotate label share
                        // rotateItemClick, passing the tapped view.
                        BaoPhotoEffectActivity_.this.rotateItemClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.rotate_flip_left_right);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.rotateItemClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.rotate_degree);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.rotateItemClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.tv_reset_ratio);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Reset takes no view argument, unlike the other crop handlers.
                        BaoPhotoEffectActivity_.this.resetCropRatio();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_beauty);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The beauty tab button calls the no-argument beautyBtnClick overload,
                        // while the beauty sub-items below call the overload that takes a view.
                        BaoPhotoEffectActivity_.this.beautyBtnClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_filter);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Each bottom tab button (filter, heart, frame, edit) has its own
                        // no-argument handler.
                        BaoPhotoEffectActivity_.this.filterBtnClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_heart);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.heartBtnClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_frame);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.frameBtnClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_edit);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.editBtnClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.whitening_tv);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Whitening, smooth, rosy, one-key beauty and jaundice all call
                        // beautyBtnClick(view), so that one method receives each of the five
                        // beauty option views.
                        BaoPhotoEffectActivity_.this.beautyBtnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.smooth_tv);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.beautyBtnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.rosy_tv);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.beautyBtnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.onekey_beauty_layout);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.beautyBtnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.jaundice_tv);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.beautyBtnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.iv_circle1);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The three circle icons share mosaicIvClick, passing the tapped circle
                        // view.
                        BaoPhotoEffectActivity_.this.mosaicIvClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.iv_circle2);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.mosaicIvClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.iv_circle3);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.mosaicIvClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.tv_pen);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Pen and eraser labels share mosaicTvClick, passing the tapped label.
                        BaoPhotoEffectActivity_.this.mosaicTvClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.tv_eraser);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaoPhotoEffectActivity_.this.mosaicTvClick(view);
                    }

                });
            }
        }
        {
            // The seek bar is looked up again by id rather than read from mSeekBar; both refer to
            // the same view.
            final SeekBar view = ((SeekBar) hasViews.findViewById(R.id.sb_progress));
            if (view != null) {
                view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser flag is dropped, so progress set from code reaches
                        // onProgressChangeOnSeekBar exactly like a user drag.
                        BaoPhotoEffectActivity_.this.onProgressChangeOnSeekBar(seekBar, progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Touch start and stop are forwarded unchanged to the base methods of the
                        // same names.
                        BaoPhotoEffectActivity_.this.onStartTrackingTouch(seekBar);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        BaoPhotoEffectActivity_.this.onStopTrackingTouch(seekBar);
                    }

                });
            }
        }
        // init() runs last, after every view field and listener above is in place, so it can use
        // all of them; it runs again each time setContentView is called.
        init();
    }

    /**
     * Dispatches results by request code after the base handling: code 2 goes to AddStickerResult
     * and code 1 to textEditResult, each with the result code and data. Any other request code
     * gets only the base handling, so a new code needs its own case here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                BaoPhotoEffectActivity_.this.AddStickerResult(resultCode, data);
                break;
            case 1:
                BaoPhotoEffectActivity_.this.textEditResult(resultCode, data);
                break;
        }
    }

    @Override
    void updateCropImageView(final Bitmap bm) {
        // Runs the base body later on the main thread. Even a main-thread caller returns before
        // the crop image changes, and the bitmap is the same reference captured at call time.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.updateCropImageView(bm);
            }

        });
    }

    @Override
    void showPanZoomTips(final boolean show) {
        // Queued on the main thread; two calls in a row apply in order, so the last show value
        // wins.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showPanZoomTips(show);
            }

        });
    }

    @Override
    void updateThumb(final V2ResData data, final Bitmap bitmap, final int position) {
        // The template data, bitmap and list position are captured at call time and applied later
        // on the main thread, so thumbnails produced by background work can update the list
        // without touching views from that thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.updateThumb(data, bitmap, position);
            }

        });
    }

    @Override
    protected void initBottomUI() {
        // Bottom UI setup is queued, so code placed after a call to initBottomUI must not expect
        // the bottom views to be ready yet.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.initBottomUI();
            }

        });
    }

    @Override
    void refreshAdapter() {
        // Adapter refresh is queued on the main thread, where list adapters must be notified.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.refreshAdapter();
            }

        });
    }

    @Override
    void showCropViewBg(final boolean show) {
        // The crop background visibility changes only when the main thread processes the post, not
        // at the moment of the call.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showCropViewBg(show);
            }

        });
    }

    @Override
    void showFocusCover(final boolean show) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showFocusCover(show);
            }

        });
    }

    @Override
    void showCompareImageViewCover(final boolean show) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showCompareImageViewCover(show);
            }

        });
    }

    @Override
    void notifyError(final int errType, final boolean exit) {
        // Error reporting is posted too, so an error raised on a worker thread reaches the UI; the
        // error type and exit flag pass through unchanged.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.notifyError(errType, exit);
            }

        });
    }

    @Override
    void showLoading(final boolean b) {
        // Show and hide requests for the loading view are queued, so show(true) followed by
        // show(false) from another thread ends hidden.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showLoading(b);
            }

        });
    }

    @Override
    void showDownloadLoading(final boolean show) {
        // Same posting rule for the download progress view.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showDownloadLoading(show);
            }

        });
    }

    @Override
    protected void showRenderView() {
        // Revealing the render view is deferred to the main thread, after any earlier posted calls
        // such as updateRenderViewSize.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showRenderView();
            }

        });
    }

    @Override
    protected void showBlingEffect() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showBlingEffect();
            }

        });
    }

    @Override
    protected void rotateAndScaleCropImageView(final int duration, final float fromDegree, final float toDegree, final float fromScale, final float toScale) {
        // All five animation parameters are captured at call time, so later changes by the caller
        // do not affect the posted animation.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.rotateAndScaleCropImageView(duration, fromDegree, toDegree, fromScale, toScale);
            }

        });
    }

    @Override
    protected void resetCropViewSize(final int surWidth, final int surHeight) {
        // Surface width and height are captured and applied to the crop view on the main thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.resetCropViewSize(surWidth, surHeight);
            }

        });
    }

    @Override
    protected void updateCropHighLightView(final int reSizeType) {
        // The resize type is passed through unchanged to the base highlight update.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.updateCropHighLightView(reSizeType);
            }

        });
    }

    @Override
    void updateRenderViewSize(final int surfaceW, final int surfaceH) {
        // The render view is resized on the main thread using the surface size captured at call
        // time.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.updateRenderViewSize(surfaceW, surfaceH);
            }

        });
    }

    @Override
    void showHightLightView(final boolean show) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showHightLightView(show);
            }

        });
    }

    @Override
    void flipCropViewBg() {
        // The flip of the crop background is queued like the rotate and scale animation, so they
        // run in call order.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.flipCropViewBg();
            }

        });
    }

    @Override
    void showEffectCompare(final boolean show) {
        // Compare visibility and its enabled state are set through separate posted calls and
        // applied in the order they were made.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showEffectCompare(show);
            }

        });
    }

    @Override
    void setEffectCompareEnable(final boolean enabled) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.setEffectCompareEnable(enabled);
            }

        });
    }

    @Override
    void initEngineParams() {
        // Engine parameter setup is also posted to the main thread, not run on the calling thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.initEngineParams();
            }

        });
    }

    @Override
    protected void addTextFrame(final TFrame tFrame) {
        // The TFrame reference is captured and handed to the base method on the main thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.addTextFrame(tFrame);
            }

        });
    }

    @Override
    protected void showFrameText(final boolean show) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showFrameText(show);
            }

        });
    }

    @Override
    void showNoNetworkView(final boolean showNoNetwork) {
        // No-network view toggling is queued like the other visibility changes.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BaoPhotoEffectActivity_.super.showNoNetworkView(showNoNetwork);
            }

        });
    }

    @Override
    protected void loadTemplate() {
        // Runs the base template loading on the background executor; the call returns at once, and
        // any UI work it needs goes through the posted methods above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    BaoPhotoEffectActivity_.super.loadTemplate();
                } catch (final Throwable e) {
                    // Any Throwable, including Errors, is handed to the default uncaught-exception
                    // handler for the worker thread, so a failure is reported as a thread crash
                    // instead of disappearing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void prepareBeautifiedImage() {
        // Runs the base beautification on the background executor, off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    BaoPhotoEffectActivity_.super.prepareBeautifiedImage();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void downloadPhoto() {
        // Photo download runs on the background executor; progress or failure shown on screen
        // reaches the UI only through the posted methods.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    BaoPhotoEffectActivity_.super.downloadPhoto();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void loadLocalTemplate() {
        // Local template loading runs on the background executor, with the same failure routing as
        // the other background methods.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    BaoPhotoEffectActivity_.super.loadLocalTemplate();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void requestResourcesUpdate() {
        // The resource update request runs on the background executor; failures reach the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    BaoPhotoEffectActivity_.super.requestResourcesUpdate();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
