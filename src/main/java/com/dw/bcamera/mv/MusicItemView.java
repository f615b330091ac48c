/*
 * A selectable row in the local music list showing a two-digit line number, the track title with
 * an optional new-download icon, and an animated selection marker. The constructor scales the row
 * height, text sizes and margins through ScaleUtils. setInfo fills the row for a position, and
 * setItemChoosed toggles selection, which starts or stops the marker animation.
 */
package com.dw.bcamera.mv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.template.TMusicData;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

public class MusicItemView extends LinearLayout {
	private AnimationDrawable animationDrawable;
	private TextView lineTv;
	private TextView nameTv;
	private ImageView selectIv;
	private RelativeLayout rl;

	@SuppressLint("InflateParams")
	public MusicItemView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.music_local_list_item, this, true);

		rl = (RelativeLayout) view.findViewById(R.id.rl_local_music_item);
		RelativeLayout.LayoutParams rl_llp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
		rl_llp.height = ScaleUtils.scale(88);

		lineTv = (TextView) view.findViewById(R.id.line_num_tv);
		lineTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));
		RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) lineTv.getLayoutParams();
		llp.setMargins(ScaleUtils.scale(24), 0, 0, 0);
		lineTv.setLayoutParams(llp);

		nameTv = (TextView) view.findViewById(R.id.name_tv);
		nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nameTv.getLayoutParams();
		lp.setMargins(ScaleUtils.scale(24), 0, 0, 0);
		nameTv.setLayoutParams(lp);
		nameTv.setCompoundDrawablePadding(ScaleUtils.scale(12));

		selectIv = (ImageView) findViewById(R.id.select_iv);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectIv.getLayoutParams();
		params.setMargins(0, 0, ScaleUtils.scale(24), 0);
		selectIv.setLayoutParams(params);
	}

	/**
	 * Sets only the title; the line number and new-download icon keep whatever an earlier bind
	 * left.
	 */
	public void setInfo(TMusicData musicData) {
		nameTv.setText(musicData.title);
	}

	public void setInfo(int position, TMusicData musicData) {
		nameTv.setText(musicData.title);
		if (musicData.isNewDownload) {
			nameTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mv_music_new_download, 0, 0, 0);
		} else {
			nameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// Two consecutive positions share a number: positions 0 and 1 give 1, 2 and 3 give 2, and
		// 18 gives 10.
		int num = (position + 2) / 2;

		String lineNum = "";
		// Single digits get a leading zero, so 7 shows as 07.
		if (num < 10) {
			lineNum = "0" + String.valueOf(num);
		} else {
			lineNum = String.valueOf(num);
		}
		if (!TextUtils.isEmpty(lineNum)) {
			lineTv.setText(lineNum);
		}

	}

	/**
	 * The select_iv drawable must be an AnimationDrawable or the cast throws. Selecting marks both
	 * texts selected, starts the animation and shows the marker; deselecting hides the marker
	 * first and then stops the animation.
	 */
	public void setItemChoosed(boolean isBool) {
		lineTv.setSelected(isBool);
		nameTv.setSelected(isBool);
		if (isBool) {
			animationDrawable = (AnimationDrawable) selectIv.getDrawable();
			animationDrawable.start();
			selectIv.setVisibility(View.VISIBLE);
		} else {
			selectIv.setVisibility(View.GONE);
			animationDrawable = (AnimationDrawable) selectIv.getDrawable();
			animationDrawable.stop();
		}
	}
}
