/*
 * A tab item made of a button and an underline image, bound from heart_tab_item_layout by
 * annotations. initViewLayout scales the button text once the views are bound.
 */
package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("unused")
@EViewGroup(R.layout.heart_tab_item_layout)
public class HeartTabItemLayout extends RelativeLayout {
	private final static String TAG = HeartTabItemLayout.class.getSimpleName();
	
	@ViewById(R.id.item_btn)
	Button button;
	@ViewById(R.id.item_line)
	ImageView lineTextImg;
	
	public HeartTabItemLayout(Context context) {
		super(context);
	}
	
	@AfterViews
	void initViewLayout() {
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(30));
	}
	
	public void setText(String text) {
		button.setText(text);
	}
	
	/**
	 * Passes the selected state to the button and underline only; super is not called, so the
	 * layout itself keeps its own state.
	 */
	@Override
	public void setSelected(boolean flag) {
		button.setSelected(flag);
		lineTextImg.setSelected(flag);
	}
	
}
