package com.dw.bcamera.util;

import android.net.Uri;

/**
 * A link into the app itself met by a web page (WebViewEx.BTWebViewListener.shouldLoadingBTUrl):
 * an url of the app's own scheme.
 */
public class BTUrl {

	private static final String SCHEME = "bcamera";

	private BTUrl() {
	}

	/** the BTUrl of url, null when url is an ordinary web address */
	public static BTUrl parser(String url) {
		if (url == null || !SCHEME.equalsIgnoreCase(Uri.parse(url).getScheme())) {
			return null;
		}
		return new BTUrl();
	}
}
