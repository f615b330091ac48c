/*
 * Binds SettingActivity's rows, voice toggle, share page and icons once activity_setting is set,
 * then routes clicks. The recommend, feedback and about rows call their own methods, the share
 * page's back view calls hideSharePage, and four share buttons call share with the tapped view.
 * onCreate puts this instance's notifier in place while super.onCreate runs, so the registration
 * in init_ goes to it, and then restores the previous notifier. Setting the layout triggers
 * onViewChanged, which ends with init. Each setContentView overload repeats the binding.
 */
package com.dw.bcamera.setting;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.share.SharePage;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcamera.widget.ToggleButtonH;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingActivity_ extends SettingActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap is limited to super.onCreate, so later activities register with their
        // own notifiers.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // View fields stay null until this call, which fires onViewChanged.
        setContentView(R.layout.activity_setting);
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
        // Fields are looked up by id. A view missing from the layout leaves its field null, and
        // the click wiring below checks for that.
        scrollLayout = ((LinearLayout) hasViews.findViewById(R.id.ll_sv));
        beautyTitle = ((TextView) hasViews.findViewById(R.id.st_beauty_title));
        recommendLayout = ((RelativeLayout) hasViews.findViewById(R.id.st_recommend));
        recommendTitle = ((TextView) hasViews.findViewById(R.id.st_recommend_title));
        aboutLayout = ((RelativeLayout) hasViews.findViewById(R.id.st_about));
        aboutTitle = ((TextView) hasViews.findViewById(R.id.st_about_title));
        feedbackLayout = ((RelativeLayout) hasViews.findViewById(R.id.st_feedback));
        feedbackTitle = ((TextView) hasViews.findViewById(R.id.st_feedback_title));
        titleBar = ((TitleBar) hasViews.findViewById(R.id.title_bar));
        beautyVoiceToggle = ((ToggleButtonH) hasViews.findViewById(R.id.tg_beauty));
        st_sharepage = ((SharePage) hasViews.findViewById(R.id.st_sharepage));
        share_grid = ((LinearLayout) hasViews.findViewById(R.id.share_grid));
        share_back = ((View) hasViews.findViewById(R.id.share_back));
        mDivideIv = ((ImageView) hasViews.findViewById(R.id.divide_iv));
        mUpdateIconIv = ((ImageView) hasViews.findViewById(R.id.iv_update_icon));
        // Each row's listener is attached only when its view exists.
        if (recommendLayout != null) {
            recommendLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    SettingActivity_.this.recommend();
                }
            });
        }
        if (feedbackLayout != null) {
            feedbackLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    SettingActivity_.this.feedback();
                }
            });
        }
        if (aboutLayout != null) {
            aboutLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    SettingActivity_.this.about();
                }
            });
        }
        // The back view inside the share page closes it through hideSharePage.
        if (share_back != null) {
            share_back.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    SettingActivity_.this.hideSharePage();
                }
            });
        }
        // One listener serves all four share buttons and passes share the tapped view itself.
        OnClickListener shareListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                SettingActivity_.this.share(view);
            }
        };
        // These ids are looked up in the whole layout, not only inside share_grid, and missing
        // ones are skipped.
        int[] shareIds = new int[] { R.id.share_wechat, R.id.share_wechat_timeline, R.id.share_qq, R.id.share_sina };
        for (int id : shareIds) {
            View view = hasViews.findViewById(id);
            if (view != null) {
                view.setOnClickListener(shareListener);
            }
        }
        // init runs after every field and listener is in place.
        init();
    }
}
