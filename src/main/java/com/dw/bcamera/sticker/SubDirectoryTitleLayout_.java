/*
 * Extends SubDirectoryTitleLayout to inflate the sticker_sub_dir_title layout into itself, bind
 * the four child views to the parent's fields, and then run initUI. Each constructor registers
 * this object on its own notifier. onFinishInflate inflates once and fires that notifier, which
 * calls onViewChanged, so initUI always runs after the fields are set.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SubDirectoryTitleLayout_
    extends SubDirectoryTitleLayout
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards the inflation, since build() calls onFinishInflate and a later call must not add the
     * layout again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SubDirectoryTitleLayout_(Context context) {
        super(context);
        init_();
    }

    public SubDirectoryTitleLayout_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SubDirectoryTitleLayout_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * An instance made in code gets no framework onFinishInflate call, so each build overload
     * makes that call to inflate and bind before returning.
     */
    public static SubDirectoryTitleLayout build(Context context) {
        SubDirectoryTitleLayout_ instance = new SubDirectoryTitleLayout_(context);
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.sticker_sub_dir_title, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * The static registration goes to whichever notifier is current, so this notifier is swapped
     * in for the call and the previous one is restored.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static SubDirectoryTitleLayout build(Context context, AttributeSet attrs) {
        SubDirectoryTitleLayout_ instance = new SubDirectoryTitleLayout_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SubDirectoryTitleLayout build(Context context, AttributeSet attrs, int defStyle) {
        SubDirectoryTitleLayout_ instance = new SubDirectoryTitleLayout_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Views missing from the layout are bound as null; initUI reads all four and needs each to be
     * present.
     */
    public void onViewChanged(HasViews hasViews) {
        subTitle = ((TextView) hasViews.findViewById(R.id.sub_title));
        lineImage = ((ImageView) hasViews.findViewById(R.id.lineImage));
        leftImage = ((ImageView) hasViews.findViewById(R.id.left_image));
        container = ((RelativeLayout) hasViews.findViewById(R.id.container));
        initUI();
    }

}
