/*
 * A subclass of EffectThumbHlvItem that inflates horizontal_thumb_item_effect into itself and
 * binds the image and deleteIcon fields. Each constructor registers the instance with its own
 * view-change notifier. onFinishInflate inflates the layout once and fires that notifier, which
 * calls onViewChanged to look up the fields. The build factories run the constructor and then
 * onFinishInflate, since a view created in code does not receive that call from an inflater.
 */
package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EffectThumbHlvItem_
    extends EffectThumbHlvItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice when onFinishInflate runs more than once.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EffectThumbHlvItem_(Context context) {
        super(context);
        init_();
    }

    public EffectThumbHlvItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public EffectThumbHlvItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static EffectThumbHlvItem build(Context context) {
        EffectThumbHlvItem_ instance = new EffectThumbHlvItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.horizontal_thumb_item_effect, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so registration lands on it, then restores the
        // previous notifier so other views are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static EffectThumbHlvItem build(Context context, AttributeSet attrs) {
        EffectThumbHlvItem_ instance = new EffectThumbHlvItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static EffectThumbHlvItem build(Context context, AttributeSet attrs, int defStyle) {
        EffectThumbHlvItem_ instance = new EffectThumbHlvItem_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        image = (ImageView) hasViews.findViewById(R.id.thumb_list_item);
        deleteIcon = (ImageView) hasViews.findViewById(R.id.ic_delete);
    }

}
