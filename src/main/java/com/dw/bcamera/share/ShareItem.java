/*
 * A share option tile: its annotation-processed subclass inflates share_item into this layout and
 * binds the image and title fields, then initViewDimen resizes them. Callers fill the tile through
 * setTitle and setIcon after binding.
 */
package com.dw.bcamera.share;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.share_item)
public class ShareItem extends RelativeLayout {
	
	@ViewById(R.id.share_item_img)
	ImageView image;
	
	@ViewById(R.id.share_item_txt)
	TextView title;

	public ShareItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setTitle(int titleId) {
		title.setText(titleId);
	}

	public void setIcon(int iconId) {
		image.setImageResource(iconId);
	}
	
	@AfterViews
	void initViewDimen() {
		// ScaleUtils.scale returns pixels, so the size is applied with COMPLEX_UNIT_PX rather than
		// as sp.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(28));
		RelativeLayout.LayoutParams imgLp = (LayoutParams) image.getLayoutParams();
		imgLp.width = ScaleUtils.scale(80);
		// The height copies the scaled width, so the icon stays a square of scale(80) on both
		// sides.
		imgLp.height = imgLp.width;
		image.setLayoutParams(imgLp);
	}

}
