/*
 * A list row that inflates music_divide_list_item into itself and shows one title string. setInfo
 * updates that title and does nothing when the layout had no title_tv view.
 */
package com.dw.bcamera.mv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydetor.videoclipper.lmcxm.R;

public class MusicDividerView extends LinearLayout {
	private TextView titleTv;

	@SuppressLint("InflateParams")
	public MusicDividerView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the returned view is this container, so later lookups search the
		// inflated children.
		View view = inflater.inflate(R.layout.music_divide_list_item, this, true);
		titleTv = (TextView) view.findViewById(R.id.title_tv);
	}

	public void setInfo(String title) {
		if (titleTv != null) {
			titleTv.setText(title);
		}
	}
}
