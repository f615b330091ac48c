/*
 * A bottom tab cell that pairs a text button with an underline image from
 * sticker_bottom_tab_item_layout. Text is sized in pixels after binding, and selection is passed
 * down to both children.
 */
package com.dw.bcamera.sticker;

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

@EViewGroup(R.layout.sticker_bottom_tab_item_layout)
public class BottomTabItemLayout extends RelativeLayout {
	
	private static final String TAG = BottomTabItemLayout.class.getSimpleName();
	
	@ViewById(R.id.item_btn)
	Button button;
	
	@ViewById(R.id.item_line)
	ImageView lineTextImg;

	public BottomTabItemLayout(Context context) {
		super(context);
	}
	
	@AfterViews
	void initViewLayout() {
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
	}
	
	public void setText(String text) {
		button.setText(text);
	}
	
	@Override
	public void setSelected(boolean selected) {
		button.setSelected(selected);
		lineTextImg.setSelected(selected);
	}

}
