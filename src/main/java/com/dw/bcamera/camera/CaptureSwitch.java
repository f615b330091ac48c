/*
 * Three-option switch, built from camera_bottom_switch_button, made of left, centre and right text
 * labels. Once the views are bound, initUI gives each label the same scaled 12-unit margin on both
 * sides.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * The fields stay null until the CaptureSwitch_ subclass binds them and then calls initUI.
 */
@EViewGroup(R.layout.camera_bottom_switch_button)
public class CaptureSwitch extends RelativeLayout {
	@ViewById(R.id.right)
	 TextView right ;
	@ViewById(R.id.left)
	 TextView left ;
	@ViewById(R.id.center)
	 TextView center ;
	
	public CaptureSwitch(Context context) {
		super(context);
	}

	public CaptureSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CaptureSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * The same margins on every label keep equal gaps between the three options.
	 */
	@AfterViews
	void initUI() {
		RelativeLayout.LayoutParams lp = (LayoutParams) left.getLayoutParams();
		lp.rightMargin = ScaleUtils.scale(12);
		lp.leftMargin = ScaleUtils.scale(12);
		left.setLayoutParams(lp);
		
		lp = (LayoutParams) center.getLayoutParams();
		lp.leftMargin = ScaleUtils.scale(12);
		lp.rightMargin = ScaleUtils.scale(12);
		center.setLayoutParams(lp);
		
		lp = (LayoutParams) right.getLayoutParams();
		lp.leftMargin = ScaleUtils.scale(12);
		lp.rightMargin = ScaleUtils.scale(12);
		right.setLayoutParams(lp);
	}
}
