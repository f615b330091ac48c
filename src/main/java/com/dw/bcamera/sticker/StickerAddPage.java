/*
 * An empty RelativeLayout subclass that only forwards the three standard view constructors, so it
 * can be created from code or from XML.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class StickerAddPage extends RelativeLayout {

	public StickerAddPage(Context context) {
		super(context);
		
	}

	public StickerAddPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public StickerAddPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

}
