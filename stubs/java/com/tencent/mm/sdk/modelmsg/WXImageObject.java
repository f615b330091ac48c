// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): an image to share.
package com.tencent.mm.sdk.modelmsg;

import java.io.File;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;

	@Override
	public boolean checkArgs() {
		return imagePath != null && new File(imagePath).exists();
	}
}
