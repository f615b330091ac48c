/*
 * Builds one bottom tab of the sticker screen by inflating R.layout.sticker_bottom_tab_item_layout
 * into itself, binding its button and line image, and then calling initViewLayout. The constructor
 * registers this view on a private notifier, and the first onFinishInflate inflates and fires it.
 * Code that creates a tab should use build, which calls onFinishInflate itself.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import com.sydetor.videoclipper.lmcxm.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BottomTabItemLayout_
    extends BottomTabItemLayout
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BottomTabItemLayout_(Context context) {
        super(context);
        init_();
    }

    public static BottomTabItemLayout build(Context context) {
        BottomTabItemLayout_ instance = new BottomTabItemLayout_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Inflation happens once even if onFinishInflate is called again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.sticker_bottom_tab_item_layout, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This view's notifier is made current only for the registration, so other views keep
        // registering with their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.button = ((Button) hasViews.findViewById(R.id.item_btn));
        this.lineTextImg = ((ImageView) hasViews.findViewById(R.id.item_line));
        initViewLayout();
    }

}
