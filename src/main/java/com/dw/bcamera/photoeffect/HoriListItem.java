package com.dw.bcamera.photoeffect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dw.bcamera.widget.RoundProgressBar;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * One template in a horizontal template list (filters, frames, hearts, MV): its thumb, a download
 * mark while the template is not on the device, and a round progress while it downloads.
 */
@EViewGroup(R.layout.hori_list_item)
public class HoriListItem extends RelativeLayout {

	@ViewById(R.id.img_list_item)
	public ImageView image;

	@ViewById(R.id.ic_download)
	public ImageView downloadIcon;

	@ViewById(R.id.progress)
	public RoundProgressBar progress;

	public String identification;

	public HoriListItem(Context context) {
		super(context);
	}

	public HoriListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HoriListItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setDownloaded(boolean downloaded) {
		downloadIcon.setVisibility(downloaded ? View.GONE : View.VISIBLE);
	}

	public void showProgress(boolean show) {
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setProgress(int value) {
		progress.setProgress(value);
	}
}
