/*
 * A grid adapter for StickerData entries that inflates sticker_more_grid_item directly and
 * recycles cells through a tag holder. On every bind it decodes the thumbnail from the file at
 * thumbPath, then sets the cell container to a gridItemDim square and the image to a gridThumbDim
 * square.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.dw.bcamera.template.StickerData;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.List;

public class StickerMoreGridAdapter  extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<StickerData> mValuesList;
	
	private int gridItemDim;
	private int gridThumbDim;

	private static class Holder {
		public ImageView imageView;
	}

	public StickerMoreGridAdapter(Context context, List<StickerData> values) {
		mContext = context;
		mValuesList = values;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		gridItemDim = ScaleUtils.scale(160);
		// The thumbnail is 116 design units inside a 160 cell, leaving 160 − 116 = 44 units across
		// for spacing.
		gridThumbDim = ScaleUtils.scale(116);
	}

	public void setData(List<StickerData> data) {
		mValuesList = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;

		if (convertView == null) {
			// Passing parent with attachToRoot false gives the view layout params from the parent
			// without attaching it; the adapter view adds it later.
			convertView = mInflater.inflate(R.layout.sticker_more_grid_item, parent, false);

			holder = new Holder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.gridview_item_image);

			convertView.setTag(holder);
		}
		else {
			holder = (Holder) convertView.getTag();
		}

		// position must be within the list; get throws for an out-of-range index and is not
		// null-guarded.
		StickerData info = mValuesList.get(position);
		if (info != null && info.thumbPath != null) {
			// The full file is decoded on the calling thread on each bind. If decoding returns
			// null (an unreadable or missing file), or the entry or path is null, the recycled
			// image keeps its earlier bitmap.
			Bitmap thumbNew = BitmapFactory.decodeFile(info.thumbPath);
			if (thumbNew != null) {
				holder.imageView.setImageBitmap(thumbNew);
			}
		}
		
		// The container is looked up again on each bind rather than being kept in the holder.
		RelativeLayout stickerMoreGridItemContainer = (RelativeLayout) convertView.findViewById(R.id.container);
		// The cast assumes the container sits in a RelativeLayout; other params would throw
		// ClassCastException. Null params skip the resize.
		LayoutParams lp = (LayoutParams) stickerMoreGridItemContainer.getLayoutParams();
		if (lp != null) {
			lp.width = gridItemDim;
			lp.height = gridItemDim;
			stickerMoreGridItemContainer.setLayoutParams(lp);
		}
		
		LayoutParams imgLayoutParams = (LayoutParams) holder.imageView.getLayoutParams();
		if (imgLayoutParams != null) {
			imgLayoutParams.width = gridThumbDim;
			imgLayoutParams.height = gridThumbDim;
			holder.imageView.setLayoutParams(imgLayoutParams);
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

}
