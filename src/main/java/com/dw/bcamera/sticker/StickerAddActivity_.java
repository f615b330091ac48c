/*
 * Sets up the sticker screen's activity. It loads a dimension and a loading animation, sets the
 * activity_sticker layout, binds 26 child views, attaches three click handlers and then calls
 * initUI. Seven UI-updating methods are rerouted onto the main thread through a Handler, and
 * loadCurrentTabStickers runs on a BackgroundExecutor. Each setContentView notifies this
 * activity's own notifier, so view binding follows every content change. onCreate registers the
 * listener before the first setContentView.
 */
package com.dw.bcamera.sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.TitleBar;
import com.sydetor.videoclipper.lmcxm.R;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StickerAddActivity_
    extends StickerAddActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * The handler is bound to the main looper, so the posted methods below run on the UI thread
     * whichever thread calls them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is current through init_ and super.onCreate, so the
        // registration in init_ lands on it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last, after init_ has filled its fields, and its notification runs
        // onViewChanged.
        setContentView(R.layout.activity_sticker);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // This is read once at creation; getDimension returns pixels for the current display.
        this.sticker_thumb_dim = resources_.getDimension(R.dimen.sticker_thumb_dim);
        this.mLoadingAnim = AnimationUtils.loadAnimation(this, R.anim.video_save_load_anim);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each of the three setContentView forms rebinds the views, rewires the clicks and reruns
        // initUI.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is a cast of findViewById, so a view of another type under that id throws
        // ClassCastException here.
        this.renderView = ((TextureView) hasViews.findViewById(R.id.renderView));
        this.mProgress = ((View) hasViews.findViewById(R.id.loadAnimView));
        this.mProgressIv = ((ImageView) hasViews.findViewById(R.id.progressIv));
        this.mProgressTv = ((TextView) hasViews.findViewById(R.id.progress_text));
        this.mBottomLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_bottom));
        this.bottomTabLayout = ((LinearLayout) hasViews.findViewById(R.id.ll_bottom_btn));
        this.mBtmTopLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_top));
        this.stickerBottomListview = ((HorizontalListView) hasViews.findViewById(R.id.hlv_sticker));
        this.mThumbHlv = ((HorizontalListView) hasViews.findViewById(R.id.hlv_thumbs));
        this.stickerMoreRl = ((RelativeLayout) hasViews.findViewById(R.id.ll_sticker_library));
        this.moreTv = ((TextView) hasViews.findViewById(R.id.tv_more));
        this.mTitleBar = ((TitleBar) hasViews.findViewById(R.id.title_bar));
        this.bottomTabHsv = ((HorizontalScrollView) hasViews.findViewById(R.id.hsv_bottom_tab));
        this.imageView = ((ImageView) hasViews.findViewById(R.id.imageView));
        this.gridMoreTitleBar = ((TitleBar) hasViews.findViewById(R.id.grid_more_title_bar));
        this.mStickerAddPage = ((StickerAddPage) hasViews.findViewById(R.id.sticker_add_page));
        this.displayContainer = ((RelativeLayout) hasViews.findViewById(R.id.displayContainer));
        this.moreGridView = ((GridView) hasViews.findViewById(R.id.gridMore));
        this.moreListView = ((ListView) hasViews.findViewById(R.id.listMore));
        this.moreLayout = ((RelativeLayout) hasViews.findViewById(R.id.moreLayout));
        this.mFrameTextAddPage = ((RelativeLayout) hasViews.findViewById(R.id.layout_text_frame));
        this.mConfirmIv = ((ImageView) hasViews.findViewById(R.id.iv_confirm));
        this.mTextTipIv = ((ImageView) hasViews.findViewById(R.id.iv_text_tip));
        this.mStickerCover = ((RelativeLayout) hasViews.findViewById(R.id.layout_sticker_cover));
        this.mTextTipLayout = ((RelativeLayout) hasViews.findViewById(R.id.layout_text_tip_cover));
        this.mStickerContainer = ((RelativeLayout) hasViews.findViewById(R.id.sticker_container));
        {
            // A handler is attached only if its view exists, so a layout without the id leaves
            // that click unwired instead of failing.
            View view = hasViews.findViewById(R.id.gridMoreLayout);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        StickerAddActivity_.this.moreLayoutClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.sticker_add_page);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The same sticker_add_page view is also held in mStickerAddPage; its
                        // clicks hand the view to performClick.
                        StickerAddActivity_.this.performClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.iv_confirm);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        StickerAddActivity_.this.coverConfirm();
                    }

                });
            }
        }
        // initUI is called after every field above is assigned; a field is null only where its id
        // is missing.
        initUI();
    }

    @Override
    void showImageViewCover(final boolean show) {
        // The call returns at once and the body runs later on the main thread, even when called
        // from it, so the change is not visible when the call returns.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                StickerAddActivity_.super.showImageViewCover(show);
            }

        });
    }

    @Override
    void updateImageView(final Bitmap bm) {
        // The bitmap reference is captured and used only when the post runs, so it must stay valid
        // until then.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                StickerAddActivity_.super.updateImageView(bm);
            }

        });
    }

    @Override
    void refreshHlvAdapter() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                StickerAddActivity_.super.refreshHlvAdapter();
            }

        });
    }

    @Override
    void initHorizontalList() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                StickerAddActivity_.super.initHorizontalList();
            }

        });
    }

    @Override
    void updateStickerList() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                StickerAddActivity_.super.updateStickerList();
            }

        });
    }

    @Override
    void showLoading(final boolean visible) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                StickerAddActivity_.super.showLoading(visible);
            }

        });
    }

    @Override
    void updateThumb(final V2ResData data, final Bitmap bitmap, final int position) {
        // The arguments are captured for the posted call; posts made without delay run in the
        // order they were made.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                StickerAddActivity_.super.updateThumb(data, bitmap, position);
            }

        });
    }

    @Override
    void loadCurrentTabStickers() {
        // Runs the superclass method on a BackgroundExecutor thread with no delay, and returns
        // before loading starts or ends.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    StickerAddActivity_.super.loadCurrentTabStickers();
                } catch (final Throwable e) {
                    // Any Throwable from loading is handed, with the worker thread, to the
                    // process's default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
