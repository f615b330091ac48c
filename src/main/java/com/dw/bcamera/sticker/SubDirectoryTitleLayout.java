/*
 * Builds the title row for a sticker sub-directory: a text label, a left image and a line image
 * inside a container. After binding, initUI scales their margins and the text size through
 * ScaleUtils, and setSubTitle changes the label text.
 */
package com.dw.bcamera.sticker;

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

/**
 * Sticker sub title page
 * 
 */
@EViewGroup(R.layout.sticker_sub_dir_title)
public class SubDirectoryTitleLayout extends RelativeLayout {

	@ViewById(R.id.sub_title)
	TextView subTitle;

	@ViewById(R.id.lineImage)
	ImageView lineImage;

	@ViewById(R.id.left_image)
	ImageView leftImage;
	
	@ViewById(R.id.container)
	RelativeLayout container;

	public SubDirectoryTitleLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SubDirectoryTitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SubDirectoryTitleLayout(Context context) {
		super(context);
	}

	/**
	 * subTitle is bound only after inflation, so calling this earlier has no view to set.
	 */
	public void setSubTitle(String title) {
		subTitle.setText(title);
	}

	/**
	 * Each view's layout params are cast to RelativeLayout.LayoutParams, so each of these views
	 * must sit in a RelativeLayout parent. COMPLEX_UNIT_PX makes the scaled text size count as raw
	 * pixels.
	 */
	@AfterViews
	void initUI() {
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
		lp.topMargin = ScaleUtils.scale(40);
		container.setLayoutParams(lp);
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
		lp1.leftMargin = ScaleUtils.scale(24);
		leftImage.setLayoutParams(lp1);
		
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) subTitle.getLayoutParams();
		lp2.leftMargin = ScaleUtils.scale(16);
		subTitle.setLayoutParams(lp2);
		subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));
		
		RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) lineImage.getLayoutParams();
		lp3.leftMargin = ScaleUtils.scale(16);
		lineImage.setLayoutParams(lp3);

	}
}
