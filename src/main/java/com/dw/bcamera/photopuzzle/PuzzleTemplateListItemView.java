/*
 * A horizontal row of template thumbnails that rebuilds its children from a list of ThemeDataNew,
 * giving each item an equal width, a fixed gap and a height set by its aspect. updateInfo reuses
 * existing child views, inflates new ones or removes extra ones so the child count matches the
 * data. Each child carries a ViewHolder tag that updateThumb, updateProgress and onClick use.
 * setItemsCount and setAvailableWidth must be called before updateInfo, because the item count
 * divides the width. setPosition must be set before clicks, so that a click can turn the row
 * position and item index into a flat template index.
 */
package com.dw.bcamera.photopuzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.widget.RoundProgressBar;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.List;

public class PuzzleTemplateListItemView extends RelativeLayout implements View.OnClickListener
{
	/**
	 * Items per row: it divides the available width in updateInfo and multiplies the row position
	 * in onClick, so it must be nonzero before updateInfo runs.
	 */
	private int mItemsCount;
	private int mAvailableWidth;
	private LayoutInflater mInflater;
	/**
	 * Index of this row within the whole template list; only used to build the flat index passed
	 * to the listener.
	 */
	private int mPosition;
	private onTemplateClickListener mListener;
	
	public interface onTemplateClickListener
	{
		public void onClickTemplate(int position);
	}
	
	public PuzzleTemplateListItemView(Context context)
	{
		super(context);
		mInflater = LayoutInflater.from(context);
	}

	public void setListener(onTemplateClickListener listener)
	{
		mListener = listener;
	}
	
	public void setAvailableWidth(int availableWidth)
	{
		mAvailableWidth = availableWidth;
	}
	
	public void setItemsCount(int itemsCount)
	{
		mItemsCount = itemsCount;
	}
	
	public void setPosition(int position)
	{
		mPosition = position;
	}

	public void updateInfo(List<ThemeDataNew> data)
	{
		int gap = 0;
		// Only 2 or 3 items get a gap dimension; any other count keeps a gap of 0.
		if (mItemsCount == 2)
		{
			gap = (int)getResources().getDimension(R.dimen.puzzle_template_list_item_gap1);
		}
		else if (mItemsCount == 3)
		{
			gap = (int)getResources().getDimension(R.dimen.puzzle_template_list_item_gap2);
		}
		gap = ScaleUtils.scale(gap);
		
		// Each item's width is what remains after the gaps, split evenly, e.g. available 720, gap
		// 20, 3 items: (720 - 40) / 3 = 226.
		int width = (mAvailableWidth - gap * (mItemsCount - 1)) / mItemsCount;
		
		int count = getChildCount();
		// A positive or zero diff means more data than views, so views are reused and then added;
		// a negative diff means the surplus views are removed.
		int diff = data.size() - count;
		
		if (diff >= 0)
		{
			// 修改已存在itemView
			
			for (int i = 0; i < count; i++)
			{
				RelativeLayout itemView = (RelativeLayout)getChildAt(i);
				
				updateItemLayout(itemView, data.get(i), i, width, gap);
			}
			
			for (int i = count; i < data.size(); i++)
			{
				
				addItemLayout(data.get(i), i, width, gap);
			}
		}
		else
		{
			// 修改data.size()个itemView,多余部分删除
			
			for (int i = 0; i < count + diff; i++)
			{
				RelativeLayout itemView = (RelativeLayout)getChildAt(i);
				
				updateItemLayout(itemView, data.get(i), i, width, gap);
			}
			
			// Removes views from the end backwards so that the lower indices still to be removed
			// stay valid.
			for (int i = count - 1; i >= count + diff; i--)
			{
				removeViewAt(i);
			}
		}
		
		
		
	}
	
	/**
	 * The index is the child position in this row and must refer to an existing child; showing the
	 * bitmap also hides the not-local placeholder.
	 */
	public void updateThumb(Bitmap bitmap, int index)
	{
		RelativeLayout itemView = (RelativeLayout)getChildAt(index);
		ViewHolder holder = (ViewHolder)itemView.getTag();
		holder.mThumbIv.setImageBitmap(bitmap);
		holder.mNotLocalIv.setVisibility(View.GONE);
	}
	
	/**
	 * Switches the item from the download icon to the mask and progress ring; the item stays that
	 * way until updateItemLayout resets it.
	 */
	public void updateProgress(int progress, int index)
	{
		RelativeLayout itemView = (RelativeLayout)getChildAt(index);
		ViewHolder holder = (ViewHolder)itemView.getTag();
		holder.mDownIv.setVisibility(View.GONE);
		holder.mMaskLayerIv.setVisibility(View.VISIBLE);
		holder.mProgressBar.setVisibility(View.VISIBLE);
		holder.mProgressBar.setProgress(progress);
	}
	
	// 更新itemView
	private void updateItemLayout(RelativeLayout itemView, ThemeDataNew data, int index, int width, int gap)
	{
		int aspect = data.puzzleAspect;
		RelativeLayout.LayoutParams rlParams = (LayoutParams)itemView.getLayoutParams();
		// Places the item by its left margin, e.g. index 2, width 226, gap 20 gives 492.
		rlParams.leftMargin = (width + gap) * index; 
		rlParams.width = width;
		// Aspect 2 is square and aspect 1 is 3:4 portrait, e.g. 226 * 4 / 3 = 301 with integer
		// division; any other aspect keeps the height the view had before.
		if (aspect == 2)
		{
			rlParams.height = rlParams.width;
		}
		else if (aspect == 1)
		{
			rlParams.height = rlParams.width * 4 / 3;
		}
		
		updateItemLayout(itemView, data, index);
	}
	
	// 添加itemView
	@SuppressLint("InflateParams")
	private void addItemLayout(ThemeDataNew data, int index, int width, int gap)
	{
		// Inflating with a null parent creates the item unattached; addView then attaches it with
		// the params built below.
		RelativeLayout itemView = (RelativeLayout)mInflater.inflate(R.layout.puzzle_template_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.mThumbIv = (ImageView)itemView.findViewById(R.id.template_thumb);
		holder.mDownIv = (ImageView)itemView.findViewById(R.id.template_down);
		holder.mMaskLayerIv = (ImageView)itemView.findViewById(R.id.template_download_mask_layer);
		holder.mNotLocalIv = (ImageView)itemView.findViewById(R.id.template_not_local);
		holder.mProgressBar = (RoundProgressBar)itemView.findViewById(R.id.template_download_progress);
		itemView.setTag(holder);
		itemView.setOnClickListener(this);
		
		// Stays 0 when the aspect is neither 1 nor 2.
		int height = 0;
		int aspect = data.puzzleAspect;
		
		if (aspect == 2)
		{
			height = width;
		}
		else if (aspect == 1)
		{
			height = width * 4 / 3;
		}

		RelativeLayout.LayoutParams rlParams = new LayoutParams(width, height);
		rlParams.leftMargin = (width + gap) * index;
		addView(itemView, rlParams);
		
		updateItemLayout(itemView, data, index);
	}

	/**
	 * Resets an item to its empty state: progress and mask hidden, placeholder shown, thumbnail
	 * cleared. The download icon shows only for non-local data, so thumbnails must be supplied
	 * again through updateThumb after every updateInfo.
	 */
	private void updateItemLayout(RelativeLayout itemView, ThemeDataNew data, int index)
	{
		ViewHolder holder = (ViewHolder)itemView.getTag();
		holder.mIndex = index;
		holder.mProgressBar.setVisibility(View.GONE);
		holder.mMaskLayerIv.setVisibility(View.GONE);
		holder.mNotLocalIv.setVisibility(View.VISIBLE);
		holder.mThumbIv.setImageBitmap(null);
		holder.mDownIv.setVisibility(data.isLocal ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View view)
	{
		if (mListener == null)
		{
			return;
		}

		ViewHolder holder = (ViewHolder)view.getTag();
		if (holder == null)
		{
			return;
		}
		
		// Turns the row position into a flat index, e.g. row 2 with 3 items per row and item 1
		// gives 2 * 3 + 1 = 7.
		int selectIndex = mPosition * mItemsCount + holder.mIndex;
		
		mListener.onClickTemplate(selectIndex);
	}
	
	/**
	 * Caches the item's child views and its index in the row; stored as the item view's tag.
	 */
	private static class ViewHolder
	{
		int mIndex;
		ImageView mThumbIv;
		ImageView mDownIv;
		ImageView mMaskLayerIv;
		RoundProgressBar mProgressBar;
		ImageView mNotLocalIv;
	}
}
