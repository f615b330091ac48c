// Stand-in for the Weibo SDK (com.sina.weibo.sdk): image of a Weibo post.
package com.sina.weibo.sdk.api;

public class ImageObject {
	public String imagePath;
}
