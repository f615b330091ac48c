/*
 * Row view for the preset text lists. It is bound to the v2res_list_item layout, and textview
 * points at that layout's tv_list_item once the view has been inflated, which TextResListItem_
 * takes care of.
 */
package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.v2res_list_item)
public class TextResListItem extends RelativeLayout {
	private static final String TAG = TextResListItem.class.getSimpleName();
	
	@ViewById(R.id.tv_list_item)
	public TextView textview;
	
	public String identification;
	
	public TextResListItem(Context context) {
		super(context);
	}
	
	public TextResListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TextResListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
