// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): a web page to share.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public WXWebpageObject(String url) {
		webpageUrl = url;
	}

	@Override
	public boolean checkArgs() {
		// No length cap here, unlike WeChat's SDK.
		return webpageUrl != null && webpageUrl.length() > 0;
	}
}
