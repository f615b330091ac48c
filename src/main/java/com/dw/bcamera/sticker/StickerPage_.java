/*
 * Extends StickerPage to inflate the sticker_page layout into itself, copy its child views into
 * the parent's fields, wire the delete and flip buttons to click(), and then run init(). The
 * constructors register this object as a listener on its own notifier. onFinishInflate inflates
 * the layout once and fires that notifier, which calls onViewChanged. updateStickerImg is moved
 * onto the main thread, and reloadSvg is moved onto a background executor.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StickerPage_
    extends StickerPage
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards the inflation, since build() calls onFinishInflate itself and a second call must not
     * add the layout twice.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls
     * updateStickerImg.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public StickerPage_(Context context) {
        super(context);
        init_();
    }

    public StickerPage_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * An instance made in code gets no framework onFinishInflate call, so build makes that call to
     * inflate and bind the views before returning.
     */
    public static StickerPage build(Context context) {
        StickerPage_ instance = new StickerPage_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Only the first call inflates and notifies; the superclass hook still runs on every call.
     */
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.sticker_page, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static registration goes to whichever notifier is current, so this notifier is
        // swapped in for the call and the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static StickerPage build(Context context, AttributeSet attrs) {
        StickerPage_ instance = new StickerPage_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * A view missing from the layout comes back null, which is why each click listener is attached
     * only if its view exists; init() runs last so it sees every bound field.
     */
    public void onViewChanged(HasViews hasViews) {
        zoomTag = ((ImageView) hasViews.findViewById(R.id.iv_zoom_tag));
        displayLayout = ((RelativeLayout) hasViews.findViewById(R.id.displayLayout));
        deleteTag = ((ImageView) hasViews.findViewById(R.id.iv_delete_tag));
        flipTagV = ((ImageView) hasViews.findViewById(R.id.iv_flip_tag_vert));
        flipTagH = ((ImageView) hasViews.findViewById(R.id.iv_flip_tag_hori));
        stickerBg = ((View) hasViews.findViewById(R.id.stickerBg));
        resizeText = ((AutoResizeTextView) hasViews.findViewById(R.id.resizeText));
        stickerLayout = ((RelativeLayout) hasViews.findViewById(R.id.stickerLayout));
        loadingTitle = ((ImageView) hasViews.findViewById(R.id.loadingTitle));
        zoomCover = ((ImageView) hasViews.findViewById(R.id.zoom_cover));
        stickerImg = ((ImageView) hasViews.findViewById(R.id.iv_tag));
        loadingLayout = ((RelativeLayout) hasViews.findViewById(R.id.loadingLayout));
        loadingPoint = ((ImageView) hasViews.findViewById(R.id.loadingFrames));
        if (deleteTag != null) {
            deleteTag.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    StickerPage_.this.click(view);
                }

            }
            );
        }
        if (flipTagV != null) {
            flipTagV.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    StickerPage_.this.click(view);
                }

            }
            );
        }
        if (flipTagH != null) {
            flipTagH.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    StickerPage_.this.click(view);
                }

            }
            );
        }
        init();
    }

    /**
     * The bitmap is applied later on the main thread, not before this method returns.
     */
    public void updateStickerImg(final Bitmap bm) {
        handler_.post(new Runnable() {


            public void run() {
                StickerPage_.super.updateStickerImg(bm);
            }

        }
        );
    }

    /**
     * The superclass reload runs off the caller's thread; any Throwable it raises goes to the
     * default uncaught-exception handler instead of staying inside the executor.
     */
    public void reloadSvg() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    StickerPage_.super.reloadSvg();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
