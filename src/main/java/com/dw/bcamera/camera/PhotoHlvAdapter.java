/*
 * Adapter for a horizontal list of photo thumbnails, one cell per file path, with a parallel list
 * of flags that decides whether each cell shows its delete icon. getView reuses HoriListThumbItem_
 * cells through a tagged holder, decodes each image downsampled toward the thumbnail dimension,
 * and passes delete-icon taps to the DeleteListener by position. isSelectedList needs at least as
 * many entries as the path list, or getView throws. setData replaces both lists without calling
 * notifyDataSetChanged.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoHlvAdapter extends BaseAdapter {

	private List<String> mPathList;
	private Context mContext;
	private ArrayList<Boolean> isSelectedList;
	private DeleteListener listener;
	private int hori_thumb_margin;
	
	public PhotoHlvAdapter(Context ctx, List<String> paths, ArrayList<Boolean> isSelectedList, DeleteListener listener) {
		mContext = ctx;
		mPathList = paths;
		this.isSelectedList = isSelectedList;
		this.listener = listener;
		hori_thumb_margin = ScaleUtils.scale(24);
	}
	
	public void setData(List<String> paths, ArrayList<Boolean> isSelectedList) {
		mPathList = paths;
		this.isSelectedList = isSelectedList;
	}

	public int getCount() {
		// A null path list counts as empty.
		return mPathList == null ? 0 : mPathList.size();
	}

	public Object getItem(int position) {
		return mPathList != null ? mPathList.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	static private class Holder {
		public ImageView imageView;
		public ImageView delIcon;
		public RelativeLayout container;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			
			// build inflates at once, so the findViewById lookups below succeed.
			convertView = HoriListThumbItem_.build(mContext);
			holder = new Holder();
			holder.delIcon = (ImageView) convertView.findViewById(R.id.ic_delete); 
			holder.imageView = (ImageView) convertView.findViewById(R.id.thumb_list_item);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
			
			// Forces the container to a square of 100 scaled units; done only when a cell is
			// created, since reused cells keep it.
			ViewGroup.LayoutParams lp = holder.container.getLayoutParams();
			lp.width = ScaleUtils.scale(100);
			lp.height = ScaleUtils.scale(100);
			holder.container.setLayoutParams(lp);
			
			convertView.setTag(holder);
			
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		convertView.setPadding(hori_thumb_margin, 0, 0, 0);
		
		final String path = mPathList.get(position);
		if (!TextUtils.isEmpty(path)) {
			BitmapFactory.Options ops = new BitmapFactory.Options();
			// First pass reads only the dimensions into outWidth and outHeight; no bitmap is
			// returned.
			ops.inJustDecodeBounds = true;

			Bitmap srcBmp = BitmapFactory.decodeFile(path, ops);
			int sw = ops.outWidth;
			int sh = ops.outHeight;
			int dw = mContext.getResources().getDimensionPixelSize(R.dimen.camera_thumb_width);
			// Both targets read camera_thumb_width, so the target box is square.
			int dh = mContext.getResources().getDimensionPixelSize(R.dimen.camera_thumb_width);

			// Sample by the larger ratio so both sides fit: a 4000x3000 image against a 200 px box
			// gives ratios 20 and 15, so inSampleSize is 20.
			if ((float) sh / dh < (float) sw / dw) {
				ops.inSampleSize = (int) Math.ceil((float) sw / dw);
			} else {
				ops.inSampleSize = (int) Math.ceil((float) sh / dh);
			}
			ops.inJustDecodeBounds = false;
			srcBmp = BitmapFactory.decodeFile(path, ops);
			// On a failed decode a reused cell keeps its previous bitmap.
			if (null != srcBmp) {
				holder.imageView.setImageBitmap(srcBmp);
			}
		}
		
		if (isSelectedList.get(position)) {
			holder.delIcon.setVisibility(View.VISIBLE);
		} else {
			holder.delIcon.setVisibility(View.GONE);
		}
		
		// Set on every bind so a reused cell reports its current position.
		holder.delIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.delete(position);
			}
		});

		return convertView;
	}

	/**
	 * Receives the position whose delete icon was tapped.
	 */
	public interface DeleteListener {
		void delete(int index);
	}
}
