/*
 * Top bar of the camera screen, built from camera_top_bar. It holds left and right buttons, a grid
 * toggle and a centre title. Once the views are bound, initUI gives the three buttons the same
 * scaled square size with their own side margins and scales the title text. setOrientation rotates
 * the buttons but not the title.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.dw.bcamera.widget.RotateImageView;
import com.dw.bcamera.widget.RotateTextView;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.camera_top_bar)
public class CameraTopBar extends RelativeLayout {
	@ViewById
	RotateImageView topLeftIndicator;
	@ViewById
	RotateTextView topCenterTitle;
	@ViewById
	RotateImageView topRightIndicator;
	@ViewById
	RotateImageView topRightGrid;
	
	public CameraTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Runs after the annotated fields are bound. Each button becomes an 82-unit square. The left
	 * button gets a 20-unit left margin, the right button a 24-unit right margin and the grid
	 * button an 8-unit right margin.
	 */
	@AfterViews
	void initUI() {
		RelativeLayout.LayoutParams lp = (LayoutParams) topLeftIndicator.getLayoutParams();
		lp.width = ScaleUtils.scale(82);
		lp.height = lp.width;
		lp.setMargins(ScaleUtils.scale(20), 0, 0, 0);
		topLeftIndicator.setLayoutParams(lp);
		
		lp = (LayoutParams) topRightIndicator.getLayoutParams();
		lp.width = ScaleUtils.scale(82);
		lp.height = lp.width;
		lp.setMargins(0, 0, ScaleUtils.scale(24), 0);
		topRightIndicator.setLayoutParams(lp);
		
		lp = (LayoutParams) topRightGrid.getLayoutParams();
		lp.width = ScaleUtils.scale(82);
		lp.height = lp.width;
		lp.setMargins(0, 0, ScaleUtils.scale(8), 0);
		topRightGrid.setLayoutParams(lp);
		
		lp = (LayoutParams) topCenterTitle.getLayoutParams();
		topCenterTitle.setLayoutParams(lp);
		// Uses the pixel unit so the scaled value is taken as-is, with no further density scaling.
		topCenterTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));
	}
	
	/**
	 * Setting a title also makes the title view visible.
	 */
	public void setTitle(String title) {
		topCenterTitle.setVisibility(VISIBLE);
		topCenterTitle.setText(title);
	}
	
	public void setTitle(int id) {
		setTitle(this.getResources().getString(id));
	}
	
	/**
	 * The title keeps its orientation, and only the three buttons rotate.
	 */
	public void setOrientation(int degree, boolean animation) {
		topLeftIndicator.setOrientation(degree, animation);
		topRightIndicator.setOrientation(degree, animation);
		topRightGrid.setOrientation(degree, animation);
	}
}
