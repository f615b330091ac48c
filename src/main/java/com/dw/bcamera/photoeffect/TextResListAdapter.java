/*
 * Supplies strings to a list, one row per string. Each row is a TextResListItem_ whose TextView is
 * looked up once and cached in a Holder kept in the view's tag, so recycled rows skip
 * findViewById. Padding and text size are scaled once in the constructor and applied to every row
 * that has non-empty text.
 */
package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.ArrayList;
import java.util.List;

public class TextResListAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mValuesList = new ArrayList<String>();
	private int textPadding;
	private int textSize;
	
	/**
	 * A null list leaves the adapter with an empty list, so getCount returns 0.
	 */
	public TextResListAdapter(Context context, List<String> values) {
		mContext = context;
		if (values != null) {
			mValuesList = values;
		}
		
		textPadding = ScaleUtils.scale(40);
		textSize = ScaleUtils.scale(26);
	}
	
	/**
	 * Keeps a reference to the given list itself rather than a copy. A null list becomes an empty
	 * one.
	 */
	public void setData(List<String> list) {
		mValuesList = new ArrayList<String>();
		if (list != null) {
			mValuesList = list;
		}
	}
	
	@Override
	public int getCount() {
		return mValuesList != null ? mValuesList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mValuesList != null ? mValuesList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = TextResListItem_.build(mContext);
			holder = new Holder();
			holder.textview = (TextView) convertView.findViewById(R.id.tv_list_item);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		String valueStr = mValuesList.get(position);
		// Rows with null or empty text are left as they were.
		if (!TextUtils.isEmpty(valueStr)) {
			holder.textview.setText(valueStr);
			holder.textview.setPadding(0, textPadding, 0, textPadding);
			holder.textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		
		return convertView;
	}
	
	private static class Holder {
		public TextView textview;
	}
}
