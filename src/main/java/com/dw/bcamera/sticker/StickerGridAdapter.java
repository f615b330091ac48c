/*
 * A grid adapter that shows one thumbnail per ThemeDataNew entry. Cells are built with
 * StickerMoreGridItemLayout_.build, which inflates and sizes each cell, and are recycled through a
 * tag holder. Thumbnails come from an ImageLoader set separately, keyed by entry and position.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dw.bcamera.photoeffect.ImageLoader;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.List;

public class StickerGridAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<ThemeDataNew> mValuesList;

	private ImageLoader imageLoader;
	
	private int gridItemDim;
	private int gridThumbDim;
	
	private static class Holder {
		public ImageView imageView;
	}

	/**
	 * The list reference is stored as given, so changes made to it later show up the next time the
	 * grid redraws.
	 */
	public StickerGridAdapter(Context context, List<ThemeDataNew> values) {
		mContext = context;
		mValuesList = values;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		gridItemDim = ScaleUtils.scale(160);
		gridThumbDim = ScaleUtils.scale(132);
	}

	public void setData(List<ThemeDataNew> data) {
		mValuesList = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;

		if (convertView == null) {
			// build inflates sticker_more_grid_item and sets the 160 and 132 sizes itself, so this
			// adapter does no sizing of its own.
			convertView = StickerMoreGridItemLayout_.build(mContext);

			holder = new Holder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.gridview_item_image);

			// The holder kept in the tag saves the findViewById lookup when the view is recycled.
			convertView.setTag(holder);
		}
		else {
			holder = (Holder) convertView.getTag();
		}

		ThemeDataNew data = mValuesList.get(position);
		// If the entry is null or no loader is set yet, the image is left untouched, so a recycled
		// cell keeps its earlier bitmap.
		if (data != null && imageLoader != null) {
			holder.imageView.setImageBitmap(imageLoader.getThumb(data, position));
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return mValuesList == null ? 0 : mValuesList.size();
	}

	@Override
	public Object getItem(int position) {
		return mValuesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * This can be set after construction; cells bound before that show no new thumbnail until they
	 * are bound again.
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
}
