/*
 * A WebView with JavaScript on that routes its page, progress, title and download callbacks to one
 * BTWebViewListener. Each callback checks for a null listener, so events before it is set, or
 * after onDestory clears it, are dropped. URL loads first go through BTUrl.parser so the listener
 * can take those links before the plain override check.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dw.bcamera.util.BTUrl;

/**
 * WebView that hands its page events to one BTWebViewListener.
 */
public class WebViewEx extends WebView {

	public interface BTWebViewListener {
		void onReceivedTitle(WebViewEx webView, String title);

		void onProgressChanged(WebViewEx webView, int newProgress);

		void onPageStarted(WebViewEx webView, String url, Bitmap favicon);

		void onPageFinished(WebViewEx webView, String url);

		boolean shouldOverrideUrlLoading(WebViewEx webView, String url);

		boolean shouldLoadingBTUrl(WebViewEx webView, BTUrl url);

		void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength);
	}

	private BTWebViewListener mListener;

	public WebViewEx(Context context) {
		super(context);
		init();
	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// With no listener, returning false lets the WebView load the URL itself.
				if (mListener == null) {
					return false;
				}
				BTUrl btUrl = BTUrl.parser(url);
				// A parsed BTUrl the listener accepts ends here with true and the WebView does not
				// load it; otherwise the raw URL goes to the listener's shouldOverrideUrlLoading.
				if (btUrl != null && mListener.shouldLoadingBTUrl(WebViewEx.this, btUrl)) {
					return true;
				}
				return mListener.shouldOverrideUrlLoading(WebViewEx.this, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// super runs first in these callbacks, then the event is forwarded with this view
				// typed as WebViewEx.
				super.onPageStarted(view, url, favicon);
				if (mListener != null) {
					mListener.onPageStarted(WebViewEx.this, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mListener != null) {
					mListener.onPageFinished(WebViewEx.this, url);
				}
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (mListener != null) {
					mListener.onReceivedTitle(WebViewEx.this, title);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (mListener != null) {
					mListener.onProgressChanged(WebViewEx.this, newProgress);
				}
			}
		});
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				if (mListener != null) {
					mListener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
				}
			}
		});
	}

	public void setBTWebViewListener(BTWebViewListener l) {
		mListener = l;
	}

	/** Pauses (false) or resumes (true) the page with its activity. */
	public void toggleWebViewState(boolean resume) {
		if (resume) {
			onResume();
		} else {
			onPause();
		}
	}

	/**
	 * The listener is cleared before loading stops, so callbacks fired during teardown are
	 * skipped; the view must not be used after destroy().
	 */
	public void onDestory() {
		mListener = null;
		stopLoading();
		removeAllViews();
		destroy();
	}
}
