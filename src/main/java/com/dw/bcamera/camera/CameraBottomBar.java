/*
 * Bottom bar of the camera screen, built from camera_bottom_bar. It holds the left, right and
 * centre buttons. Once the views are bound, initUI sizes the side buttons and spaces the centre
 * group. setOrientation turns the rotatable buttons to match the device.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dw.bcamera.widget.RotateImageView;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.camera_bottom_bar)
public class CameraBottomBar extends RelativeLayout {

	/**
	 * These fields are filled by the CameraBottomBar_ subclass in onViewChanged, and stay null
	 * until then.
	 */
	@ViewById
	RotateImageView bottomLeftIndicator;
	@ViewById
	RotateImageView bottomCenterFrame;
	@ViewById
	RotateImageView bottomRightIndicator;
	@ViewById(R.id.bottomCenterIndicator)
	RelativeLayout bottomCenterIndicator;
	@ViewById
	RotateImageView bottomCenterRecord;
	@ViewById
	RotateImageView bottomCenterCapture;

	private int btnDimen;
	/**
	 * Unscaled base value, passed through ScaleUtils.scale in initUI.
	 */
	private int center_indicator_margin_bottom = 24;

	public CameraBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Needs the bound views, so it runs only after the view lookup. It makes both side buttons
	 * squares of the same scaled size and gives each an 80-unit margin on its inner side, the left
	 * button's right and the right button's left.
	 */
	@AfterViews
	void initUI() {
		btnDimen = ScaleUtils.scale(90);

		LayoutParams lp = (LayoutParams) bottomCenterIndicator
				.getLayoutParams();
		lp.bottomMargin = ScaleUtils.scale(center_indicator_margin_bottom);
		bottomCenterIndicator.setLayoutParams(lp);

		lp = (LayoutParams) bottomLeftIndicator.getLayoutParams();
		lp.rightMargin = ScaleUtils.scale(80);
		lp.width = btnDimen;
		lp.height = btnDimen;
		bottomLeftIndicator.setLayoutParams(lp);

		lp = (LayoutParams) bottomRightIndicator.getLayoutParams();
		lp.leftMargin = ScaleUtils.scale(80);
		lp.width = btnDimen;
		lp.height = btnDimen;
		bottomRightIndicator.setLayoutParams(lp);
	}

	/**
	 * Only the left, right and record buttons rotate. bottomCenterFrame and bottomCenterCapture
	 * keep their orientation.
	 */
	public void setOrientation(int degree, boolean animation) {
		bottomLeftIndicator.setOrientation(degree, animation);
		bottomRightIndicator.setOrientation(degree, animation);
		bottomCenterRecord.setOrientation(degree, animation);
	}
}
