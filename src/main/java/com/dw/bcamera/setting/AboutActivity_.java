package com.dw.bcamera.setting;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.widget.TitleBar;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutActivity_ extends AboutActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is replaced around super.onCreate only, so other activities' registrations
        // are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Views exist only from this call on; onViewChanged runs from inside it.
        setContentView(R.layout.activity_about);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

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
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        logo = ((ImageView) hasViews.findViewById(R.id.iv_icon_logo));
        mVersionTv = ((TextView) hasViews.findViewById(R.id.tv_current_version));
        disclaimer = ((TextView) hasViews.findViewById(R.id.tv_disclaimer));
        copyRight = ((TextView) hasViews.findViewById(R.id.copyRight));
        mUpdateView = ((RelativeLayout) hasViews.findViewById(R.id.view_update));
        mUpdateIconIv = ((ImageView) hasViews.findViewById(R.id.iv_update_icon));
        mUpdateTV = ((TextView) hasViews.findViewById(R.id.tv_update));
        // mUpdateTV and tvUpdate are both bound to the single view with the tv_update id.
        tvUpdate = ((TextView) hasViews.findViewById(R.id.tv_update));
        titleBar = ((TitleBar) hasViews.findViewById(R.id.title_bar));
        // No click is wired when the layout has no disclaimer view.
        if (disclaimer != null) {
            disclaimer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    AboutActivity_.this.policyClick();
                }
            });
        }
        // init runs after every field and the click listener are set.
        init();
    }
}
