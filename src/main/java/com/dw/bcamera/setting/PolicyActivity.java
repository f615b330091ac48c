/*
 * Shows the policy page in a WebViewEx. Its listener sends every link the page follows back to the
 * same policy page and shows the progress view until loading reaches 100. After each page
 * finishes, the title bar's left tool switches between a close action, when the web view can go
 * back, and a back action. Both of these only finish the screen. The back key steps back through
 * web history first and finishes only when there is none. The web view's state is toggled on pause
 * and resume and released on destroy.
 */
package com.dw.bcamera.setting;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.util.BTUrl;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcamera.widget.WebViewEx;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

/**
 * A plain activity that sets its own content view and looks up its views, unlike the annotated
 * screens.
 */
public class PolicyActivity extends BaseActivity {

    private TitleBar mTitleBar;
    private WebViewEx mWebView;
    private View mProgress;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy);
        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        ViewGroup.LayoutParams lp = mTitleBar.getLayoutParams();
        lp.height = ScaleUtils.scale(88);
        mTitleBar.setLayoutParams(lp);
        mTitleBar.setTitle(R.string.str_title_bar_title_disclaimer);

        mWebView = (WebViewEx) findViewById(R.id.webview);
        mWebView.setBTWebViewListener(new WebViewEx.BTWebViewListener() {

            @Override
            public void onReceivedTitle(WebViewEx webView, String title) {
            }

            @Override
            public void onProgressChanged(WebViewEx webView, int newProgress) {
                // Progress is hidden only at exactly 100, and intermediate values are ignored.
                if (newProgress == 100) {
                    mProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebViewEx webView, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebViewEx webView, String url) {
                // Rechecks web history after each load so the left tool matches whether back would
                // move inside the page.
                updateTitleBar(webView.canGoBack());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebViewEx webView, String url) {
                // Every navigation is redirected back to the policy page
                webView.loadUrl("http://static.example/baopai/cnt0/html/0/0/policy.html");
                // Returning true stops the web view's own navigation, and the progress view is
                // shown again for the reload.
                mProgress.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean shouldLoadingBTUrl(WebViewEx webView, BTUrl url) {
                // Returning false tells WebViewEx not to load BTUrl links.
                return false;
            }

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
            }
        });
        mWebView.loadUrl("http://static.example/baopai/cnt0/html/0/0/policy.html");
        if (mWebView != null) {
            // Sets the first left tool right after the first load is requested, before any page
            // has finished.
            updateTitleBar(mWebView.canGoBack());
        }
        // The progress view is looked up after the listener is attached, so listener callbacks
        // depend on it being set by the time they run.
        mProgress = findViewById(R.id.progress);
    }

    /**
     * With history, left tool 103 is relabelled "close" and its cancel listener finishes the
     * screen. Without history, tool 101's back listener also finishes it.
     */
    private void updateTitleBar(boolean isBack) {
        if (isBack) {
            TextView backTv = (TextView) mTitleBar
                    .setLeftTool(103);
            if (backTv != null) {
                backTv.setText(R.string.str_close);
            }
            mTitleBar.setOnCancelBaoListener(new TitleBar.OnCancelBaoListener() {

                @Override
                public void onCancelBao(View v) {
                    finish();
                }
            });
        } else {
            mTitleBar.setLeftTool(101);
            mTitleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {

                @Override
                public void onBackBao(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It moves back in web history when possible and
        // otherwise finishes. Other keys go to the base class.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onRegisterMessageReceiver() {
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The web view is released after the base teardown, through WebViewEx's onDestory.
        if (mWebView != null) {
            mWebView.onDestory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Passes false on resume and true on pause, keeping the web view's state tied to the
            // activity's lifecycle.
            mWebView.toggleWebViewState(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.toggleWebViewState(true);
        }
    }
}
