/*
 * Subclass of HoriListThumbItem that carries out the inflation and view binding the annotations
 * ask for. Each constructor calls init_ to register the instance on its own notifier. build
 * creates an instance and calls onFinishInflate, which inflates the layout into this view once and
 * then notifies, so onViewChanged fills image and deleteIcon by id. An instance made in code with
 * a bare constructor has no children and null fields until onFinishInflate runs.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HoriListThumbItem_ extends HoriListThumbItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate, so later calls skip inflation and notification and go
     * straight to the superclass.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public HoriListThumbItem_(Context context) {
        super(context);
        init_();
    }

    public HoriListThumbItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public HoriListThumbItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static HoriListThumbItem build(Context context) {
        HoriListThumbItem_ instance = new HoriListThumbItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.horizontal_list_thumb_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }


    private void init_() {
        // Swap in this view's notifier only long enough to register, then restore the previous
        // one, so the listener lands on onViewChangedNotifier_ and any enclosing notifier stays
        // current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static HoriListThumbItem build(Context context, AttributeSet attrs) {
        HoriListThumbItem_ instance = new HoriListThumbItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static HoriListThumbItem build(Context context, AttributeSet attrs, int defStyle) {
        HoriListThumbItem_ instance = new HoriListThumbItem_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups search the freshly inflated children; an id absent from the layout leaves its
        // field null.
        image = ((ImageView) hasViews.findViewById(R.id.thumb_list_item));
        deleteIcon = ((ImageView) hasViews.findViewById(R.id.ic_delete));
    }

}
