/*
 * A list adapter for the edit tool strip, where each item shows a title from the edit string array
 * with the icon at the same index of edit_res above it. The constructor resolves the icon ids and
 * fixes one item width that every row uses. getView reuses rows through a holder and reapplies
 * width, text size and icon on each call.
 */
package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

public class EditHlvAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private String[] editTitles;
	private int[] resIds;

	private int width;

	public EditHlvAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		editTitles = mContext.getResources().getStringArray(R.array.edit);
		TypedArray ar = mContext.getResources().obtainTypedArray(
				R.array.edit_res);
		// edit_res must have at least as many entries as edit, since getView reads resIds by the
		// same position; entries that are not resources become 0, which shows no icon.
		int len = ar.length();
		resIds = new int[len];
		for (int i = 0; i < len; i++) {
			resIds[i] = ar.getResourceId(i, 0);
		}
		ar.recycle();

		// Up to five tools share the screen width equally, so 1080 px over 4 tools gives 270 each;
		// more tools get a fixed scaled width of 130.
		if (editTitles.length <= 5) {
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			width = wm.getDefaultDisplay().getWidth() / editTitles.length;
		} else {
			width = ScaleUtils.scale(130);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.edit_list_item, null);
			holder = new Holder();
			holder.textView = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.textView.getLayoutParams();
		params.width = width;
		holder.textView.setLayoutParams(params);
		holder.textView.setText(editTitles[position]);
		// Devices at DPI level 2 get the larger scaled text size of 25 instead of 22.
		if (ScaleUtils.deviceDPILevel == 2) {
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ScaleUtils.scale(25));
		} else {
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ScaleUtils.scale(22));
		}

		holder.textView.setCompoundDrawablesWithIntrinsicBounds(0,
				resIds[position], 0, 0);
		holder.textView.setCompoundDrawablePadding(ScaleUtils.scale(6));
		return convertView;
	}

	@Override
	public int getCount() {
		return editTitles == null ? 0 : editTitles.length;
	}

	@Override
	public Object getItem(int position) {
		return editTitles != null ? editTitles[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class Holder {
		public TextView textView;
	}
}
