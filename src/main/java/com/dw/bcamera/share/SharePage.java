/*
 * A share panel holding four ShareItem tiles, bound by field name to views in share_page. Once
 * binding is done, init gives each tile its label string and icon drawable, because ShareItem only
 * offers setters and has no content of its own.
 */
package com.dw.bcamera.share;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.share_page)
public class SharePage extends RelativeLayout {

	@ViewById
	ShareItem share_wechat;

	@ViewById
	ShareItem share_wechat_timeline;

	@ViewById
	ShareItem share_qq;

	@ViewById
	ShareItem share_sina;

	public SharePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@AfterViews
	void init() {
		share_wechat.setTitle(R.string.share_wchat);
		share_wechat.setIcon(R.drawable.setting_share_wchat);

		share_wechat_timeline.setTitle(R.string.share_wchat_timeline);
		share_wechat_timeline.setIcon(R.drawable.setting_share_wchat_timeline);

		share_qq.setTitle(R.string.share_qq);
		share_qq.setIcon(R.drawable.setting_share_qq);

		share_sina.setTitle(R.string.share_sina);
		share_sina.setIcon(R.drawable.setting_share_sina);
	}

}
