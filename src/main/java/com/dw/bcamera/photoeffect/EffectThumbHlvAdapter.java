/*
 * A list adapter for photo thumbnails: each row decodes the file at its path into a downsampled
 * bitmap and shows a delete icon on rows flagged in the parallel selection list. The path list and
 * selection list are held as given, and the selection list must be at least as long as the path
 * list. setData swaps both lists and setSelectIndex marks one row's image as selected; neither
 * call refreshes the list itself. Deleting goes through the DeleteListener, except when only one
 * photo remains.
 */
package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dw.bcamera.CommonUI;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.ArrayList;
import java.util.List;

public class EffectThumbHlvAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mPathList;
	private ArrayList<Boolean> isSelectedList;
	private DeleteListener listener;
	private int mh_hori_list_item_hori_padding;
	private int selectIndex;

	public interface DeleteListener {
		public void delete(int position);
	}

	public EffectThumbHlvAdapter(Context context, ArrayList<String> values,
			ArrayList<Boolean> selectedList, DeleteListener listener) {
		mContext = context;
		mPathList = values;
		this.isSelectedList = selectedList;
		this.listener = listener;
		// The dimension resource is read in pixels and then scaled again by ScaleUtils.
		mh_hori_list_item_hori_padding = (int) mContext.getResources()
				.getDimension(R.dimen.mh_hori_list_item_hori_padding);
		mh_hori_list_item_hori_padding = ScaleUtils
				.scale(mh_hori_list_item_hori_padding);
	}

	public void setData(List<String> values, ArrayList<Boolean> selectedList) {
		mPathList = values;
		this.isSelectedList = selectedList;
	}

	@Override
	public int getCount() {
		return mPathList == null ? 0 : mPathList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPathList == null ? null : mPathList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = EffectThumbHlvItem_.build(mContext);
			holder = new Holder();
			holder.delIcon = ((ImageView) convertView
					.findViewById(R.id.ic_delete));
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.thumb_list_item);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		convertView.setPadding(mh_hori_list_item_hori_padding, 0,
				mh_hori_list_item_hori_padding, 0);

		String path = mPathList.get(position);

		if (!TextUtils.isEmpty(path)) {
			// The first pass reads only the image bounds, then picks a sample size from the side
			// that exceeds the target most. Example: 4000x3000 against a 200x200 target gives
			// ratios 20 and 15, so inSampleSize is ceil(20) = 20.
			final BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, ops);
			int srcWidth = ops.outWidth;
			int srcHeight = ops.outHeight;
			int dstWidth = mContext.getResources().getDimensionPixelSize(
					R.dimen.camera_thumb_width);
			// Both target sides come from camera_thumb_width, so the target is square.
			int dstHeight = mContext.getResources().getDimensionPixelSize(
					R.dimen.camera_thumb_width);

			if ((float) srcHeight / dstHeight < (float) srcWidth / dstWidth) {
				ops.inSampleSize = (int) Math.ceil((float) srcWidth
						/ dstWidth);
			} else {
				ops.inSampleSize = (int) Math.ceil((float) srcHeight
						/ dstHeight);
			}

			ops.inJustDecodeBounds = false;
			Bitmap srcBmp = BitmapFactory.decodeFile(path, ops);
			if (srcBmp != null) {
				holder.imageView.setImageBitmap(srcBmp);
			}
		}

		if (isSelectedList.get(position)) {
			holder.delIcon.setVisibility(View.VISIBLE);
		} else {
			holder.delIcon.setVisibility(View.GONE);
		}

		// The listener captures this bind's position; deleting the only remaining photo shows a
		// tip instead.
		holder.delIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPathList.size() == 1) {
					CommonUI.showTipInfo(mContext, R.string.err_only_one_photo);
				} else {
					listener.delete(position);
				}

			}
		});

		// selectIndex starts at 0, so the first row is selected until setSelectIndex is called.
		if (position == selectIndex) {
			holder.imageView.setSelected(true);
		} else {
			holder.imageView.setSelected(false);
		}
		return convertView;
	}

	public void setSelectIndex(int index) {
		selectIndex = index;
	}

	private static class Holder {
		public ImageView imageView;
		public ImageView delIcon;
	}
}
