/*
 * A sticker list cell that its subclass StickerListItem_ inflates from sticker_list_item and binds
 * to image. identification is a public string that StickerListAdapter fills with the sticker's
 * resId.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.sticker_list_item)
public class StickerListItem extends RelativeLayout {

	public String identification;

	private static final String TAG = StickerListItem.class.getSimpleName();

	/**
	 * image stays null until StickerListItem_.onViewChanged binds it after inflation.
	 */
	@ViewById(R.id.img_list_item)
	public ImageView image;

	public StickerListItem(Context context) {
		super(context);
	}

	public StickerListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickerListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
