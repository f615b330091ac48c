/*
 * A download row for one music track that shows the track title and a status label. The label
 * reads as downloaded, as a download button, or as a percentage beside a progress bar. setInfo
 * sets the whole row from a TMusicData, while setProgress and setDownloaded switch the status
 * during a download. The progress bar is hidden by setInfo and setDownloaded and shown only by
 * setProgress.
 */
package com.dw.bcamera.mv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dw.bcamera.template.TMusicData;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

public class MusicDownItemView extends LinearLayout {
	private Context mContext;
	private TextView nameTv;
	private TextView lineNum;
	private TextView downloadTv;
	private ProgressBar downloadPb;
	private Drawable downloadBg;

	@SuppressLint("InflateParams")
	public MusicDownItemView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.music_down_list_item, this, true);

		nameTv = (TextView) view.findViewById(R.id.name_tv);
		nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));

		lineNum = (TextView) view.findViewById(R.id.line_number);
		lineNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));

		downloadTv = (TextView) view.findViewById(R.id.download_tv);
		downloadPb = (ProgressBar) view.findViewById(R.id.download_pb);

		// Loaded once so setInfo and setDownloaded can reapply the same button background.
		downloadBg = getResources().getDrawable(R.drawable.bg_music_download_corner);
	}

	@SuppressLint("NewApi")
	public void setInfo(TMusicData musicData) {
		if (musicData != null) {
			nameTv.setText(musicData.title);
			downloadPb.setVisibility(View.GONE);
			// Local tracks get no background and the downloaded color; others get the button
			// background and black text.
			if (musicData.isLocal) {
				downloadTv.setBackground(null);
				downloadTv.setText(getResources().getString(R.string.str_divide_downloaded));
				downloadTv.setTextColor(mContext.getResources().getColor(R.color.textcolor_music_downloaded));
			} else {
				downloadTv.setBackground(downloadBg);

				downloadTv.setText(getResources().getString(R.string.download));
				downloadTv.setTextColor(mContext.getResources().getColor(R.color.black_color));
			}
		}
	}

	/**
	 * Unlike setInfo, this leaves the text color as last set, so after setProgress the label keeps
	 * the progress color.
	 */
	@SuppressLint("NewApi")
	public void setDownloaded(boolean isLocal) {
		downloadPb.setVisibility(View.GONE);
		if (isLocal) {
			downloadTv.setText(getResources().getString(R.string.str_divide_downloaded));
			downloadTv.setBackgroundColor(0);
		} else {
			downloadTv.setText(getResources().getString(R.string.download));
			downloadTv.setBackground(downloadBg);
		}
	}

	/**
	 * Example: 45 fills the bar to 45 and labels it 45%.
	 */
	public void setProgress(int progress) {
		downloadPb.setVisibility(View.VISIBLE);
		downloadPb.setProgress(progress);
		downloadTv.setText(String.valueOf(progress) + "%");
		downloadTv.setTextColor(mContext.getResources().getColor(R.color.textcolor_music_download_progress));
	}

}
