/*
 * A thumbnail cell with an image and a delete icon, laid out from horizontal_thumb_item_effect.
 * The two public fields are filled only by the subclass EffectThumbHlvItem_ once it inflates the
 * layout; constructing this class directly leaves them null.
 */
package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("unused")
@EViewGroup(R.layout.horizontal_thumb_item_effect)
public class EffectThumbHlvItem extends RelativeLayout {
	private static final String TAG = EffectThumbHlvItem.class.getSimpleName();

	@ViewById(R.id.thumb_list_item)
    public ImageView image;
	@ViewById(R.id.ic_delete)
	public ImageView deleteIcon;

	

	public EffectThumbHlvItem(Context context) {
		super(context);
	}

	public EffectThumbHlvItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EffectThumbHlvItem(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
