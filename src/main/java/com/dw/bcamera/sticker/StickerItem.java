/*
 * A public-field record that links a sticker's theme data to its engine sticker and the page
 * showing it.
 */
package com.dw.bcamera.sticker;

import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcap.videoengine.TSticker;

public class StickerItem {
	public ThemeDataNew data;
	public TSticker sticker;
	
	public StickerPage ui;
}
