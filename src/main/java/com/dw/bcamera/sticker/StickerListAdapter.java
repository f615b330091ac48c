/*
 * A horizontal-style list adapter for sticker thumbnails. Each cell is a StickerListItem_ built in
 * code and recycled through a tag holder. Every bind resets the cell's padding, loads the
 * thumbnail from the ImageLoader, sets the inner container to a fixed square and writes the
 * entry's resId into the item's identification field. All sizes are design units converted once
 * through ScaleUtils.scale in the constructor.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.dw.bcamera.photoeffect.ImageLoader;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.List;

public class StickerListAdapter extends BaseAdapter {
	public static final int MAX_DISPLAY_CNT = Integer.MAX_VALUE;

	private Context mContext;
	private List<ThemeDataNew> mValuesList;

	private ImageLoader imageLoader;

	private int thumbPadding;
	private int sticker_thumb_dim;

	private int sticker_item_hori_padding;
	private int sticker_item_vert_padding;

	private static class Holder {
		public ImageView imageView;
	}

	/**
	 * The list reference is kept, not copied, so later changes to the caller's list appear on the
	 * next bind.
	 */
	public StickerListAdapter(Context context, List<ThemeDataNew> values) {
		mContext = context;
		mValuesList = values;

		sticker_item_hori_padding = ScaleUtils.scale(9);

		sticker_item_vert_padding = ScaleUtils.scale(20);

		sticker_thumb_dim = ScaleUtils.scale(144);

		thumbPadding = ScaleUtils.scale(10);
	}

	public void setData(List<ThemeDataNew> data) {
		mValuesList = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;

		if (convertView == null) {
			convertView = StickerListItem_.build(mContext);
			// The holder is put in the tag before its imageView is filled; this works because the
			// tag holds that same object.
			convertView.setTag(holder = new Holder());
			holder.imageView = (ImageView) convertView.findViewById(R.id.img_list_item);
		} else {
			holder = (Holder) convertView.getTag();
		}


		// Padding is set on every bind because a recycled view can move between the first position
		// and the others. Without the else branch, a view reused at a later position would keep
		// its wide left padding. In design units the first cell gets 9 + 49 = 58 on the left
		// against 9 on the right, with 20 above and below.
		if (position != 0) {
			convertView.setPadding(sticker_item_hori_padding, sticker_item_vert_padding,
					                sticker_item_hori_padding, sticker_item_vert_padding);
		} else {
			// the first item gets extra space on its left
			int left_padding = sticker_item_hori_padding + ScaleUtils.scale(49);
			convertView.setPadding(left_padding, sticker_item_vert_padding,
					                sticker_item_hori_padding, sticker_item_vert_padding);
		}

		// position must be within the list; get throws for an out-of-range index.
		ThemeDataNew sticker = mValuesList.get(position);
		// For a null entry none of the steps below run, so a recycled view keeps its earlier
		// image, container size and identification. Otherwise identification is set to the resId
		// as text.
		if (sticker != null) {
			if (imageLoader != null) {
				holder.imageView.setImageBitmap(imageLoader.getThumb(sticker, position));
			}

			// The cast holds because every view this adapter creates comes from
			// StickerListItem_.build.
			RelativeLayout layout = (RelativeLayout) ((StickerListItem) convertView)
					.findViewById(R.id.container);

			// A padding of 10 inside the 144 square leaves 144 − 2 × 10 = 124 design units on each
			// side for the thumbnail.
			layout.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
			RelativeLayout.LayoutParams stickerLayoutParams = (LayoutParams) layout
					.getLayoutParams();
			// The params can be null when the container has none yet, so the square size is only
			// set when they exist.
			if (stickerLayoutParams != null) {
				stickerLayoutParams.width = sticker_thumb_dim;
				stickerLayoutParams.height = sticker_thumb_dim;
				layout.setLayoutParams(stickerLayoutParams);
			}

			((StickerListItem) convertView).identification = "" + sticker.resId;

		}

		return convertView;
	}

	@Override
	public int getCount() {
		if (mValuesList != null) {
			return mValuesList.size();
		}

		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this returns null instead of throwing when no list is set.
		return mValuesList != null ? mValuesList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

}
