/*
 * Supplies the rows of a horizontal strip of theme items, drawn as frame-style cards for types 1
 * and 15 and as titled square filter tiles for other types, each built as an item view and reused
 * through a cached holder. The selected position is drawn larger, with less outer padding, an
 * extra selection overlay and optionally a cover layout. Callers set the list, the selected index
 * and optionally an ImageLoader, and these are read only when getView runs. Each thumbnail comes
 * from the item's resource id or from the loader, which returns a cached bitmap or null.
 */
package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.widget.RoundProgressBar;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.List;

public class HorizontalListViewAdapter extends BaseAdapter {
	/**
	 * Read only for the selected row, where true makes the cover layout visible.
	 */
	private boolean showCoverWhenSelected = true;
	
	private Context mContext;
	/**
	 * Both paddings are scaled once here, and the selected row moves scale(4) of its outer
	 * horizontal padding into inner container padding.
	 */
	private int hlv_item_hori_padding;
	private int hlv_item_select_padding;
	private List<ThemeDataNew> mValuesList;
	/**
	 * Starts at 0, so the first item is drawn as selected until setSelectIndex is called.
	 */
	private int selectIndex;
	/**
	 * Used only in the adjust-icon check, which passes only when this is 0.
	 */
	private int curType;
	
	public HorizontalListViewAdapter(Context context, List<ThemeDataNew> values, int type) {
		super();
		
		curType = type;
		mContext = context;
		mValuesList = values;
		
		hlv_item_hori_padding = ScaleUtils.scale(12);
		hlv_item_select_padding = ScaleUtils.scale(4);
	}
	
	/**
	 * Only the list reference is replaced; getCount and getView read it on each call, so rows
	 * change only when the list view binds them again.
	 */
	public void setData(List<ThemeDataNew> list) {
		mValuesList = list;
	}
	
	public void setShowCoverWhenSelected(boolean bShowCoverWhenSelected) {
		showCoverWhenSelected = bShowCoverWhenSelected;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row has its child views looked up once and kept as its tag, and a recycled row
		// reuses that holder.
		if (convertView == null) {
			convertView = HoriListItem_.build(mContext);
			holder = new Holder();
			holder.container = (RelativeLayout) convertView.findViewById(R.id.img_container);
			holder.textView = (TextView) convertView.findViewById(R.id.text_list_item);
			holder.imageView = (ImageView) convertView.findViewById(R.id.img_list_item);
			holder.imageViewOut1 = (ImageView) convertView.findViewById(R.id.img_item_out1);
			holder.imageViewOut2 = (ImageView) convertView.findViewById(R.id.img_item_out2);
			holder.progress = (RoundProgressBar) convertView.findViewById(R.id.progress);
			holder.coverLayout = (LinearLayout) convertView.findViewById(R.id.layout_adjust_cover);
			holder.adjImageView = (ImageView) convertView.findViewById(R.id.iv_adjust);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// The text size is set on every bind: scale(25) when deviceDPILevel is 2, otherwise
		// scale(22).
		if (ScaleUtils.deviceDPILevel == 2) {
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(25));
		} else {
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(22));
		}
		// A null entry skips all binding, so a recycled row keeps what its previous item set.
		ThemeDataNew data = mValuesList.get(position);
		if (data != null) {
			// The container's LayoutParams are changed in place and set back below so that the new
			// size is laid out.
			LayoutParams lp = (LayoutParams) holder.container.getLayoutParams();
			// types 1 and 15 use the frame-style item, all others the filter-style item
			if (data.type == 1 || data.type == 15) {
				// The default icon is set first so it stays when no thumbnail is found further
				// down.
				holder.imageView.setImageResource(R.drawable.ic_frame_default);
				holder.imageViewOut1.setImageResource(R.drawable.bg_frame_item);
				
				// A selected frame is 125x164 with top margin 10, against 117x156 with margin 14,
				// so it grows 4 on every side, and its row width stays the same, 117+2*12 =
				// 125+2*(12-4) = 141 before scaling, so its neighbours do not shift.
				if (position == selectIndex) {
					lp.width = ScaleUtils.scale(125);
					lp.height = ScaleUtils.scale(164);
					lp.topMargin = ScaleUtils.scale(10);
					holder.container.setPadding(hlv_item_select_padding, hlv_item_select_padding, hlv_item_select_padding, hlv_item_select_padding);
					
					holder.imageViewOut2.setImageResource(R.drawable.bg_frame_item_sel);
					holder.imageViewOut2.setVisibility(ImageView.VISIBLE);
					convertView.setPadding(hlv_item_hori_padding - hlv_item_select_padding,
							0, hlv_item_hori_padding - hlv_item_select_padding, 0);
				} else {
					lp.width = ScaleUtils.scale(117);
					lp.height = ScaleUtils.scale(156);
					lp.topMargin = ScaleUtils.scale(14);
					holder.container.setPadding(0, 0, 0, 0);
					
					holder.imageViewOut2.setVisibility(ImageView.GONE);
					convertView.setPadding(hlv_item_hori_padding, 0, hlv_item_hori_padding, 0);
				}
			} else {
				holder.imageView.setImageResource(R.drawable.ic_filter_none);
				holder.imageViewOut1.setImageResource(R.drawable.bg_filter_item);
				
				// Filter tiles use the same scheme: 112 grows to 120 while the row stays 112+24 =
				// 120+16 = 136 wide before scaling.
				if (position == selectIndex) {
					lp.width = ScaleUtils.scale(120);
					lp.height = ScaleUtils.scale(120);
					lp.topMargin = ScaleUtils.scale(10);
					holder.container.setPadding(hlv_item_select_padding, hlv_item_select_padding, hlv_item_select_padding, hlv_item_select_padding);
					
					holder.imageViewOut2.setImageResource(R.drawable.bg_filter_item_sel);
					holder.imageViewOut2.setVisibility(ImageView.VISIBLE);
					convertView.setPadding(hlv_item_hori_padding - hlv_item_select_padding,
							0, hlv_item_hori_padding - hlv_item_select_padding, 0);
				} else {
					lp.width = ScaleUtils.scale(112);
					lp.height = ScaleUtils.scale(112);
					lp.topMargin = ScaleUtils.scale(14);
					holder.container.setPadding(0, 0, 0, 0);
					
					holder.imageViewOut2.setVisibility(ImageView.GONE);
					convertView.setPadding(hlv_item_hori_padding, 0, hlv_item_hori_padding, 0);
				}
			}
			holder.container.setLayoutParams(lp);
			// lp now holds the title's params; for frame types the title is hidden and its params
			// are set back unchanged.
			lp = (LayoutParams) holder.textView.getLayoutParams();
			if (data.type == 1 || data.type == 15) {
				holder.textView.setVisibility(View.GONE);
			} else {
				holder.textView.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(data.title)) {
					holder.textView.setText(data.title);
				}
				if (position == selectIndex) {
					lp.topMargin = ScaleUtils.scale(10);
					holder.textView.setSelected(true);
				} else {
					lp.topMargin = ScaleUtils.scale(14);
					holder.textView.setSelected(false);
				}
			}
			holder.textView.setLayoutParams(lp);
			// A resource id above 0 takes priority; otherwise the loader is asked, and a null
			// result leaves the default icon in place.
			if (data.thumbId > 0) {
				holder.imageView.setImageResource(data.thumbId);
			} else if (imageLoader != null) {
				Bitmap imageBitmap = imageLoader.getThumb(data, position);
				if (imageBitmap != null) {
					holder.imageView.setImageBitmap(imageBitmap);
				}
			}
			HoriListItem listItem = (HoriListItem) convertView;
			if (data.isLocal) {
				listItem.setDownloaded(true);
			} else {
				listItem.setDownloaded(false);
			}
			// Recycled rows take this item's identification, and their progress is reset to 0 on
			// every bind.
			listItem.identification = data.identification;
			listItem.progress.setProgress(0);
			if (position == selectIndex) {
				if (showCoverWhenSelected) {
					holder.coverLayout.setVisibility(LinearLayout.VISIBLE);
				}
				// The adjust icon needs a selected, non-empty item with a filter, type 5 and
				// isImageFilter of 1, in an adapter created with type 0.
				if (!data.isEmpty && data.filter != null &&
						data.type == 5 &&
						data.isImageFilter == 1 &&
						curType == 0) {
					holder.adjImageView.setVisibility(View.VISIBLE);
				} else {
					holder.adjImageView.setVisibility(View.GONE);
				}
			} else {
				holder.coverLayout.setVisibility(LinearLayout.GONE);
			}
		}
		
		return convertView;
	}
	
	public void setSelectIndex(int index) {
		selectIndex = index;
	}
	
	public int getSelectIndex() {
		return selectIndex;
	}
	
	@Override
	public int getCount() {
		return mValuesList == null ? 0 : mValuesList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mValuesList != null ? mValuesList.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not follow an item when the list changes.
		return position;
	}
	
	/**
	 * Holds a row's child views so findViewById runs only when the row is first built.
	 */
	private static class Holder {
		public TextView textView;
		public ImageView imageView;
		public ImageView imageViewOut1;
		public ImageView imageViewOut2;
		public RoundProgressBar progress;
		public RelativeLayout container;
		public LinearLayout coverLayout;
		public ImageView adjImageView;
	}
	
	private ImageLoader imageLoader;
	
	/**
	 * With no loader, items whose thumbId is not above 0 keep the default icon.
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
}
