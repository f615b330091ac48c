/*
 * Builds the sticker sub-directory view by inflating R.layout.sticker_sub_dir_content into itself,
 * binding an Indicator and a ViewPager, and then calling initUI. Registration with a private
 * notifier in the constructor and a once-only inflation in onFinishInflate join these steps.
 * updateThumb goes through a main-looper Handler, so it may be called from any thread while the
 * grid update itself runs on the UI thread.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import com.dw.bcamera.widget.Indicator;
import com.sydetor.videoclipper.lmcxm.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SubDirectoryContentLayout_
    extends SubDirectoryContentLayout
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * This main-looper handler is used only by updateThumb.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public SubDirectoryContentLayout_(Context context) {
        super(context);
        init_();
    }

    public static SubDirectoryContentLayout build(Context context) {
        SubDirectoryContentLayout_ instance = new SubDirectoryContentLayout_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // This guards against a second inflation when build and the framework both call
        // onFinishInflate.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.sticker_sub_dir_content, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.indicator = ((Indicator) hasViews.findViewById(R.id.content_indicator));
        this.viewPager = ((ViewPager) hasViews.findViewById(R.id.sub_dir_vp));
        initUI();
    }

    @Override
    void updateThumb(final FixedGridView fgv, final Bitmap bitmap, final int position) {
        // Posting returns at once; fgv and bitmap are held until the post runs, and posts run in
        // call order.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                SubDirectoryContentLayout_.super.updateThumb(fgv, bitmap, position);
            }

        });
    }

}
