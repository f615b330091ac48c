/*
 * Gives H5PageActivity its page URL from an intent extra and binds its title bar, web view and
 * bottom text before calling init. Extras are read in init_ before super.onCreate, so urlString is
 * already set when the layout is applied and init runs. setIntent reads the extras again. As in
 * the other screens, this instance's notifier is put in place only while super.onCreate runs, and
 * the previous one is restored afterwards.
 */
package com.dw.bcamera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.dw.bcamera.widget.TitleBar;
import com.dw.bcamera.widget.WebViewEx;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class H5PageActivity_ extends H5PageActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Key under which callers pass the URL; injectExtras_ reads the same key.
     */
    public static final String URL_STRING_EXTRA = "webview_url";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which binds the views and calls init.
        setContentView(R.layout.activity_h5);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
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
        titleBar = ((TitleBar) hasViews.findViewById(R.id.title_bar));
        webView = ((WebViewEx) hasViews.findViewById(R.id.h5page));
        bottomText = ((TextView) hasViews.findViewById(R.id.bottomText));
        // init comes after the three fields are bound.
        init();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Missing extras or a missing key leave urlString unchanged.
        if (extras_ != null) {
            if (extras_.containsKey(URL_STRING_EXTRA)) {
                urlString = extras_.getString(URL_STRING_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reads the extras again, so a new intent can change the URL.
        injectExtras_();
    }
}
