/*
 * Builds the About screen. It sizes its views through ScaleUtils, shows the installed version, and
 * lets the user open the disclaimer page or start a version check. Tapping the update row sends a
 * check through the engine's common manager and stores the returned request id. The
 * "/version-update" receiver later matches that id and shows one of three things: an error, an
 * up-to-date tip, or a dialog offering the new build. The update badge is set first from
 * Utils.hasNewVersion and then again from each check result.
 */
package com.dw.bcamera.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.btime.baopai.common.model.AppVersionRes;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.BTMessageLooper;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.MessageDialog;
import com.dw.bcamera.widget.TitleBar;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

    @ViewById(R.id.iv_icon_logo)
    ImageView logo;

    @ViewById(R.id.tv_current_version)
    TextView mVersionTv;

    @ViewById(R.id.tv_disclaimer)
    TextView disclaimer;

    @ViewById(R.id.copyRight)
    TextView copyRight;
    
    @ViewById(R.id.view_update)
    RelativeLayout mUpdateView;

    @ViewById(R.id.iv_update_icon)
    ImageView mUpdateIconIv;

    @ViewById(R.id.tv_update)
    TextView mUpdateTV;
    
    @ViewById(R.id.tv_update)
    TextView tvUpdate;

    @ViewById(R.id.title_bar)
    TitleBar titleBar;

    /**
     * Id of the last version check this screen sent. It stays 0 until the update row is tapped,
     * and the receiver compares against it to ignore replies meant for other requests.
     */
    private long mRequestId = 0;

    @Override
    protected void handleMessage(Message msg) {
    }

    @AfterViews
    protected void init(){
        // Each size below is a design value passed through ScaleUtils.scale and applied in pixels,
        // so text sizes use COMPLEX_UNIT_PX rather than sp.
        initTitleBar();
        ViewGroup.LayoutParams lp = mUpdateView.getLayoutParams();
        lp.height = ScaleUtils.scale(96);
        mUpdateView.setLayoutParams(lp);
        tvUpdate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
        // The logo is kept square: its height copies the scaled width of 160.
        lp = logo.getLayoutParams();
        lp.width = ScaleUtils.scale(160);
        lp.height = lp.width;
        logo.setLayoutParams(lp);
        mVersionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
        // The version name gets a "V" prefix and is formatted into the str_cur_version resource.
        mVersionTv.setText(getResources().getString(R.string.str_cur_version, "V"+BTEngine.singleton().getConfig().getVersionName()));
        disclaimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(32));
        copyRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(28));

        mUpdateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Flurry.logEvent("Check version");
                CommonUI.showTipInfo(AboutActivity.this,
                        R.string.str_settings_update_info_1);
                // The checking tip appears at once, and the result arrives later through the
                // "/version-update" message. Each tap replaces mRequestId, so only the newest
                // request's reply is handled.
                mRequestId = BTEngine.singleton().getCommonMgr()
                        .checkAppVersion("baopai.android",
                                BTEngine.singleton().getConfig().getVersionCode());
            }
        });
        // The badge starts from the locally stored Utils.hasNewVersion answer, before any network
        // check on this screen.
        if (Utils.hasNewVersion(this)) {
            setUpdateIconVisible(true);
        } else {
            setUpdateIconVisible(false);
        }

    }

    /**
     * Tapping the disclaimer text opens PolicyActivity, which shows the policy page in a web view.
     */
    @Click(R.id.tv_disclaimer)
    void policyClick(){
        Intent intent = new Intent(this,PolicyActivity.class);
        startActivity(intent);
    }

    /**
     * Sizes the title bar to a scaled 88 and wires its back action to finish this screen.
     */
    private void initTitleBar() {
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        lp.height = ScaleUtils.scale(88);
        titleBar.setLayoutParams(lp);
        titleBar.setTitle(R.string.about);
        titleBar.setLeftTool(101);
        titleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {

            @Override
            public void onBackBao(View v) {
                finish();
            }
        });
    }

    /**
     * Changes visibility only when it differs from the wanted state. INVISIBLE counts as hidden,
     * and hiding always uses GONE, so the icon takes no space. A null icon is ignored.
     */
    private void setUpdateIconVisible(boolean show) {
        if (mUpdateIconIv != null) {
            if (show) {
                if (mUpdateIconIv.getVisibility() == View.INVISIBLE
                        || mUpdateIconIv.getVisibility() == View.GONE) {
                    mUpdateIconIv.setVisibility(View.VISIBLE);
                }
            } else {
                if (mUpdateIconIv.getVisibility() == View.VISIBLE) {
                    mUpdateIconIv.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        // The listener is registered under the "/version-update" key, which is the channel the
        // version check result is delivered on.
        registerMessageReceiver("/version-update",
                new BTMessageLooper.OnMessageListener() {

                    @Override
                    public void onMessage(Message msg) {
                        int requestId = msg.getData().getInt("requestId");
                        // Messages with no request id, or with one this screen did not send, are
                        // dropped. Because mRequestId starts at 0, nothing is handled before the
                        // first tap.
                        if (requestId == 0 || requestId != mRequestId) {
                            return;
                        }

                        // Any failure except code 1008 shows the engine's error text. Code 1008
                        // falls through to the else branch and is judged by its payload, like a
                        // success.
                        if (!isMessageOK(msg) && msg.arg1 != 1008) {
                            CommonUI.showError(AboutActivity.this, msg.arg1);
                        } else {
                            final AppVersionRes res = (AppVersionRes) msg.obj;
                            // A missing response, a missing version code, or a code equal to the
                            // installed one all mean no update. In these cases the badge is hidden
                            // and the up-to-date tip is shown.
                            if (null == res || null == res.getVersionCode()
                                    || res.getVersionCode() == BTEngine
                                    .singleton().getConfig()
                                    .getVersionCode()) {
                                setUpdateIconVisible(false);
                                CommonUI.showTipInfo(AboutActivity.this,
                                        R.string.str_settings_update_info_2);
                            } else {
                                // A different version code shows the badge and a dialog. Its title
                                // and message come from the response and are set only when
                                // non-empty, so blank fields keep the dialog's defaults.
                                setUpdateIconVisible(true);
                                MessageDialog dlg = new MessageDialog(
                                        AboutActivity.this, 0);

                                if (!TextUtils.isEmpty(res.getTitle())) {
                                    dlg.setTitle(res.getTitle());
                                }

                                if (!TextUtils.isEmpty(res.getDes())) {
                                    dlg.setMessage(res.getDes());
                                }

                                dlg.setPositive(getResources().getString(R.string.str_settings_update_now));
                                dlg.setNegative(getResources().getString(R.string.str_settings_update_later));

                                dlg.setOnBtnListener(new MessageDialog.MessageListener() {

                                    @Override
                                    public void onPositive(String message) {
                                        HashMap<String,String> map = new HashMap<>();
                                        map.put("From",getClass().getSimpleName());
                                        Flurry.logEvent("App Update",map);

                                        // The redirect lookup only decides whether anything
                                        // happens: when it returns an empty result, the tap does
                                        // nothing. In both branches the original downloadUrl is
                                        // what gets opened or downloaded.
                                        String downloadUrl = res.getDownloadUrl();
                                        String redirectedUrl = Utils.getRedirectUrl(downloadUrl);
                                        if (!TextUtils.isEmpty(redirectedUrl)) {
                                            int sdkVersion = Build.VERSION.SDK_INT;
                                            // On API level 8 or lower the URL goes straight to an
                                            // ACTION_VIEW intent. Newer levels try
                                            // Utils.downloadFile, titled with the app name.
                                            if (sdkVersion <= 8) {
                                                Intent in = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(downloadUrl));
                                                startActivity(in);
                                            } else {
                                                String title = getResources().getString(R.string.app_name);
                                                long ret = Utils.downloadFile(AboutActivity.this,
                                                        downloadUrl, title);
                                                // A negative return from downloadFile falls back to
                                                // opening the URL with ACTION_VIEW. Zero or a
                                                // positive value is left to the download.
                                                if (ret < 0) {
                                                    Intent in = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(downloadUrl));
                                                    startActivity(in);
                                                }
                                            }
                                        }
                                    }

                                    // "Later" and cancel only close the dialog. The badge stays
                                    // visible.
                                    @Override
                                    public void onNegative() {
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });

                                dlg.show();
                            }
                        }
                    }
                });
    }
}
