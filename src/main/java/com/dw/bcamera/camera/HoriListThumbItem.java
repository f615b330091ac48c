/*
 * Declares a thumbnail cell for a horizontal list. It is a RelativeLayout whose layout is named by
 * @EViewGroup, and whose two ImageView fields, the thumbnail and a delete icon, are bound by
 * @ViewById to ids in that layout; the constructors only pass their arguments through.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.horizontal_list_thumb_item)
public class HoriListThumbItem extends RelativeLayout {

	private static final String TAG = HoriListThumbItem.class.getSimpleName();
	
	@ViewById(R.id.thumb_list_item)
	public ImageView image;
	
	@ViewById(R.id.ic_delete)
	public ImageView deleteIcon;
	
	public HoriListThumbItem(Context context) {
		super(context);
	}

	public HoriListThumbItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HoriListThumbItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
