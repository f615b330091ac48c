/*
 * A grid cell for the "more stickers" grid. After its subclass binds itemImage and container,
 * initUI sets the container to a 160-unit square and the image to a 132-unit square, so the cell
 * sizes itself when it is built.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.sticker_more_grid_item)
public class StickerMoreGridItemLayout extends RelativeLayout {

	@ViewById(R.id.gridview_item_image)
	public ImageView itemImage;
	
	@ViewById(R.id.container)
	RelativeLayout container;
	
	private int gridItemDim;
	private int gridThumbDim;

	public StickerMoreGridItemLayout(Context context) {
		super(context);
	}

	public StickerMoreGridItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickerMoreGridItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@AfterViews
	void initUI() {
		gridItemDim = ScaleUtils.scale(160);
		gridThumbDim = ScaleUtils.scale(132);
		
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		// Null params mean the container has no layout params yet, and then its size is left as
		// the XML gives it.
		if (lp != null) {
			lp.width = gridItemDim;
			lp.height = gridItemDim;
			container.setLayoutParams(lp);
		}
		
		// The cast assumes itemImage sits in a RelativeLayout; null params leave the image size as
		// the XML gives it.
		LayoutParams imgLayoutParams = (LayoutParams) itemImage.getLayoutParams();
		if (imgLayoutParams != null) {
			imgLayoutParams.width = gridThumbDim;
			imgLayoutParams.height = gridThumbDim;
			itemImage.setLayoutParams(imgLayoutParams);
		}
		
	}

}
