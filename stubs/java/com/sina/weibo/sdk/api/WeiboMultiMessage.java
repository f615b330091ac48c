// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a Weibo post (text and/or image).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
