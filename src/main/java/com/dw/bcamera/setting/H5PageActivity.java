/*
 * Shows the web page whose URL arrives in the "webview_url" intent extra under a title bar. A
 * scaled text strip sits at the bottom. The page loads only when the URL is non-empty and the
 * network is available; otherwise a long toast reports the network error. Any download the page
 * starts is handed to the system as an ACTION_VIEW intent.
 */
package com.dw.bcamera.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcamera.widget.WebViewEx;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_h5)
public class H5PageActivity extends BaseActivity{

    private static final String TAG = H5PageActivity.class.getSimpleName();
    @ViewById(R.id.title_bar)
    TitleBar titleBar;

    @ViewById(R.id.h5page)
    WebViewEx webView;

    @ViewById(R.id.bottomText)
    TextView bottomText;

    /**
     * Filled by AndroidAnnotations from the launching intent. If it is null or empty, no page
     * loads.
     */
    @Extra("webview_url")
    String urlString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the ScaleUtils design base. This onCreate runs before the generated subclass sets
        // the content view, so the scale calls in init already use this base.
        ScaleUtils.scaleInit(this,1280, 720, 320);
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @AfterViews
    void init() {
        initTitleBar();
        // Downloads are not handled in the web view. The URL goes to whatever app handles
        // ACTION_VIEW, and the other download details are ignored.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

        });
        if (!TextUtils.isEmpty(urlString)) {
            // The network check happens once, at start. Without a connection the page stays blank
            // and only the toast is shown.
            boolean hasNetWork = Utils.networkIsAvailable(this);
            if (hasNetWork) {
                webView.loadUrl(urlString);
            } else {
                CommonUtils.showToastLong(this, R.string.err_network);
            }
        }
        // The cast assumes the bottom text sits in a RelativeLayout in activity_h5.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomText.getLayoutParams();
        lp.height = ScaleUtils.scale(96);
        bottomText.setLayoutParams(lp);
        bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(26));
    }

    private void initTitleBar() {
        titleBar.setBackgroundDrawable(null);
        titleBar.setTitle(R.string.download_qbb6_title);
        titleBar.setTitleColor(getResources().getColor(R.color.titlebar_text_color));
        titleBar.setLeftTool(101);
        titleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {

            @Override
            public void onBackBao(View v) {
                // Back on the title bar acts like the system back key.
                onBackPressed();
            }
        });
    }
}
