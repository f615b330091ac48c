/*
 * Runs the settings screen: it sizes the title bar, rows, divider and text by scale, ties the
 * beauty voice toggle to the engine's Config, shows an update badge, opens the feedback and about
 * screens, and slides in a share panel for recommending the app. Tapping recommend shows the
 * panel. A share button hides it and sends the recommendation through the engine's AgencySNS,
 * chosen by button id. The Sina path authorizes first when needed and shares from the auth
 * callback, while SDK login results come back through onActivityResult. showSharePage, share,
 * onKeyDown and the slide listeners all share animRunning and the share page's visibility.
 */
package com.dw.bcamera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.share.AgencySNS;
import com.dw.bcamera.share.SharePage;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcamera.widget.ToggleButtonH;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_setting)
public class SettingActivity extends BaseActivity {
    @ViewById(R.id.ll_sv) LinearLayout scrollLayout;
    @ViewById(R.id.st_beauty_title) TextView beautyTitle;
    @ViewById(R.id.st_recommend) RelativeLayout recommendLayout;
    @ViewById(R.id.st_recommend_title) TextView recommendTitle;
    @ViewById(R.id.st_about) RelativeLayout aboutLayout;
    @ViewById(R.id.st_about_title) TextView aboutTitle;
    @ViewById(R.id.st_feedback) RelativeLayout feedbackLayout;
    @ViewById(R.id.st_feedback_title) TextView feedbackTitle;
    @ViewById(R.id.title_bar) TitleBar titleBar;
    @ViewById(R.id.tg_beauty) ToggleButtonH beautyVoiceToggle;

    @ViewById SharePage st_sharepage;
    @ViewById LinearLayout share_grid;
    @ViewById View share_back;

    @ViewById(R.id.divide_iv) ImageView mDivideIv;
    @ViewById(R.id.iv_update_icon) ImageView mUpdateIconIv;

    /**
     * bottomIn and bottomOut slide the share grid, and their listeners settle the share page's
     * visibility and clear animRunning; fadeIn and fadeOut only fade the backdrop and have no
     * listener.
     */
    private Animation bottomIn;
    private Animation bottomOut;
    private Animation fadeIn;
    private Animation fadeOut;
    /**
     * True from the start of an animated showSharePage call until the grid's slide ends; share()
     * ignores taps while it is set, so one tap cannot start a second hide or a second share
     * mid-slide.
     */
    private boolean animRunning = false;

    /**
     * Top spacing in scaled pixels, used both for the divider's top margin and for the scroll
     * content's top padding.
     */
    private int margin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // scaleInit runs before every scale call in this class, including margin here and all
        // sizes in init; with AndroidAnnotations the views are bound and init runs after this
        // onCreate, so margin and the animations already exist there.
        ScaleUtils.scaleInit(this, 1280, 720, 320);
        margin = ScaleUtils.scale(48);

        // Prepares the Weibo share API on the engine's shared AgencySNS before any share button
        // can be tapped.
        BTEngine.singleton().getAgencySNS().initWeiboShareAPI(this);
        bottomIn = AnimationUtils.loadAnimation(this, R.anim.sharegrid_bottomin);
        bottomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The page was already made visible by showSharePage; this end hook mainly frees
                // further share taps.
                st_sharepage.setVisibility(View.VISIBLE);
                animRunning = false;
            }
        });
        bottomOut = AnimationUtils.loadAnimation(this, R.anim.sharegrid_bottomout);
        bottomOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the slide to end, so the grid stays on screen while it moves
                // out.
                st_sharepage.setVisibility(View.GONE);
                animRunning = false;
            }
        });
        // Backdrop fades last 250 ms and run alongside the grid slides.
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(250L);
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(250L);
    }    
    
    @Override
    protected void handleMessage(Message msg) {
    }
    
    @AfterViews protected void init(){
    	// Sizes are given in design units and converted with ScaleUtils.scale: 88 for the title
    	// bar, 96 for each row, 34 for the title text.
    	ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        lp.height = ScaleUtils.scale(88);
        titleBar.setLayoutParams(lp);
        
        lp = recommendLayout.getLayoutParams();
        lp.height = ScaleUtils.scale(96);
        recommendLayout.setLayoutParams(lp);
        
        lp = aboutLayout.getLayoutParams();
        lp.height = ScaleUtils.scale(96);
        aboutLayout.setLayoutParams(lp);
        
        lp = feedbackLayout.getLayoutParams();
        lp.height = ScaleUtils.scale(96);
        feedbackLayout.setLayoutParams(lp);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDivideIv.getLayoutParams();
        params.setMargins(0, margin, 0, 0);
        mDivideIv.setLayoutParams(params);

        recommendTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
        aboutTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
        feedbackTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
        beautyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
        titleBar.setTitle(R.string.setting);
        titleBar.setLeftTool(101);
        // The title bar's back button finishes the activity directly, unlike the hardware back
        // key, which first closes an open share page.
        titleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener(){
            @Override
            public void onBackBao(View v) {
                finish();
            }
        });

        // The toggle starts from the stored setting, and each change is written straight back to
        // the engine's Config with no separate save step.
        final Config config = BTEngine.singleton().getConfig();
        beautyVoiceToggle.setChecked(config.isBeautyVoiceShow());
        beautyVoiceToggle.setListener(new ToggleButtonH.OnToggleChangeListener() {
            @Override
            public void onToggle(boolean isChecked) {
                config.setBeautyVoice(isChecked);
            }
        });
        //更新红点显示隐藏
        if (Utils.hasNewVersion(this)){
            setUpdateIconVisible(true);
        } else {
            setUpdateIconVisible(false);
        }

        scrollLayout.setPadding(0, margin, 0, 0);
    }

    /**
     * Changes visibility only when it must: INVISIBLE or GONE become VISIBLE, VISIBLE becomes
     * GONE, and nothing happens if the view was not bound.
     */
    private void setUpdateIconVisible(boolean visible) {
        if (mUpdateIconIv != null) {
            if (visible) {
                if (mUpdateIconIv.getVisibility() == View.INVISIBLE || mUpdateIconIv.getVisibility() == View.GONE) {
                    mUpdateIconIv.setVisibility(View.VISIBLE);
                }
            } else {
                if (mUpdateIconIv.getVisibility() == View.VISIBLE) {
                    mUpdateIconIv.setVisibility(View.GONE);
                }
            }
        }
    }
    
    @Click(R.id.st_recommend)void recommend(){
    	showSharePage(true, true);
    }
    
    @Click(R.id.st_feedback)void feedback(){
    	Intent intent = new Intent(this, FeedbackActivity_.class);
        startActivity(intent);
    }
    
    @Click(R.id.st_about)void about(){
    	Intent intent = new Intent(this, AboutActivity_.class);
        startActivity(intent);
    }
    
    @Click(R.id.share_back)void hideSharePage(){
    	showSharePage(false, true);
    }
    
    /**
     * Example: tapping a chat button while the panel is open and idle sets animRunning, starts the
     * hide slide, then sends; a second tap before bottomOut ends is ignored. Every branch hides
     * the panel before its share call.
     */
    @Click({R.id.share_wechat,R.id.share_wechat_timeline,R.id.share_qq,R.id.share_sina})
    void share(View v){
        if(!animRunning) {
            showSharePage(false, true);
            int id = v.getId();
            switch (id) {
                // The two chat branches make the same send call and differ only in the third
                // argument, null here against an empty string, and in the int, 0 here against 1.
                case R.id.share_wechat:
                    BTEngine.singleton().getAgencySNS().sendWebPageMwssage(getResources().getString(R.string.str_recommend_title)
                            , getResources().getString(R.string.str_recommend_des)
                            , null
                            , "http://app.example", 0, true);
                    break;
                case R.id.share_wechat_timeline:
                    BTEngine.singleton().getAgencySNS().sendWebPageMwssage(getResources().getString(R.string.str_recommend_title)
                            , getResources().getString(R.string.str_recommend_des)
                            , ""
                            , "http://app.example", 1, true);
                    break;
                case R.id.share_qq:
                    BTEngine.singleton().getAgencySNS().shareToQQ(this, "http://app.example",
                            getResources().getString(R.string.str_recommend_title),
                            "http://static.example/icons/logo_120.png"
                            , getResources().getString(R.string.str_recommend_des),
                            false, null);
                    break;
                case R.id.share_sina:
                    // State 2 shares at once; any other state authorizes first and shares only
                    // from the auth callback.
                    if (CommonUtils.getSinaState() == 2) {
                        shareToSina();
                    } else {
                        authFromSina(false, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Only on result 0 does the share run, posted through the base activity's mHandler; if that
     * handler is null, nothing is shared.
     */
    private void authFromSina(boolean needShare, int authType){
    	BTEngine.singleton().getAgencySNS().authFromSina(this, needShare, authType, new AgencySNS.OnSinaAuthListener() {
			
			@Override
			public void onAuth(int result, String token, String expiresIn, String uid) {
				if(result == 0) {  
                    if (mHandler != null) {  
                    	mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								shareToSina();
							}
						});
                    }  
                }
			}
		});
    }
    
    private void shareToSina(){
    	String content = getResources().getString(R.string.str_recommend_content_sina, "http://app.example");
    	BTEngine.singleton().getAgencySNS().sendRecommendToSina(this, content);
    }
    
    /**
     * Results of SDK login screens started from this activity go to the Weibo SsoHandler and to
     * the Tencent instance, each only when the engine holds one.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SsoHandler ssoHandler = BTEngine.singleton().getAgencySNS().getSsoHandler();
		if(ssoHandler != null)
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		
		Tencent tencent = BTEngine.singleton().getAgencySNS().getTencent();
		if( null != tencent )
			tencent.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * With anim, showing makes the page visible at once and slides the grid in, while hiding
     * leaves it visible until bottomOut ends. Without anim, visibility changes at once and
     * animRunning is left as it was.
     */
    public void showSharePage(boolean show, boolean anim){
    	if(anim){
    		animRunning = true;
    		if(show){
    			st_sharepage.setVisibility(View.VISIBLE);
        		share_back.startAnimation(fadeIn);
        		share_grid.startAnimation(bottomIn);
    		}else{
        		share_back.startAnimation(fadeOut);
        		share_grid.startAnimation(bottomOut);
    		}
    	} else {
    		st_sharepage.clearAnimation();
    		st_sharepage.setVisibility(show ? View.VISIBLE : View.GONE);
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeated key event is skipped so holding back does not restart the hide; while the
        // share page is visible, back closes it and is consumed instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && st_sharepage.getVisibility() == View.VISIBLE) {
            showSharePage(false, true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
