/*
 * Start screen of the app, shown first and also on return after a save. On creation it reads the
 * welcome flag from the "baopai" preferences and measures the screen. A background pass then
 * creates the working directories, copies preset resources, reconciles them with their DAOs and
 * asks the engine for a remind-update. After views are bound, init posts MSG_DELAY_START, which
 * shows the Welcome overlay until it has once been dismissed, and otherwise plays the delayed
 * rise-and-fade of the button row; clicks are dropped while the row is rising. The
 * "/remind-update" receiver starts requestResourcesUpdate, and each onResume may offer an app
 * update from the stored UpdateVersionItem.
 */
package com.dw.bcamera;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.btime.baopai.resource.model.RemindModUpdateData;
import com.dw.bcamera.camera.SimpleCameraActivity1_;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.BTMessageLooper;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.UpdateVersionItem;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.engine.dao.FontResDao;
import com.dw.bcamera.engine.dao.MHResDao;
import com.dw.bcamera.engine.dao.MVResDao;
import com.dw.bcamera.engine.dao.MusicTemplateDao;
import com.dw.bcamera.engine.dao.PuzzleResDao;
import com.dw.bcamera.engine.dao.RemindUpdateDao;
import com.dw.bcamera.mediapicker.MediaPicker;
import com.dw.bcamera.setting.SettingActivity_;
import com.dw.bcamera.template.PresetResourceManager;
import com.dw.bcamera.template.TFontData;
import com.dw.bcamera.template.TMusicData;
import com.dw.bcamera.template.TemplateManager;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.MessageDialog;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_start_page)
public class BaoStartPageActivity extends BaseActivity {

	private static final String TAG = BaoStartPageActivity.class.getSimpleName();

	/**
	 * Set to true once the Welcome overlay is tapped away; onCreate reads it into hideWelcome, so
	 * later launches skip straight to the button animation.
	 */
	private static final String KEY_HIDE_WELCOME = "key_hide_welcome";

	/**
	 * False means fonts still have to be fetched: loadLocalTemplate writes false after copying
	 * preset fonts, and requestResourcesUpdate writes true after calling loadFontRes.
	 */
	private static final String KEY_LOAD_FONT = "key_load_font";

	/**
	 * Both durations are in milliseconds: 600 for the fade and 400 for the rise of the button row.
	 */
	private static final long FADE_IN_ANIM_TIME = 600;
	private static final long RISE_ANIM_TIME = 400;

	private static final int SELECT_PHOTO_FROM_GALLERY = 0;
	private static final int SELECT_VIDEO_FROM_GALLERY = 1;
	/**
	 * What-codes for mHandler; the gallery request codes above belong to a separate space used
	 * only with startActivityForResult.
	 */
	private static final int MSG_DELAY_START = 2;
	private static final int MSG_LOAD_REMIND = 3;
	private static final int MSG_HIDE_SHOUFA_LOGO = MSG_LOAD_REMIND + 1;
	/**
	 * Interval in milliseconds between checks for engine auth before remindUpdate can be sent.
	 */
	private static final long DELAY_LOAD_REMIND = 500;

	@ViewById(R.id.sp_down_two)
	LinearLayout mBottomTwoBtnLayout;

	@ViewById(R.id.sp_button)
	RelativeLayout spButtonRl;

	@ViewById(R.id.sp_setting_button)
	ImageView spSetting;

	@ViewById(R.id.puzzle_icon)
	TextView puzzleTv;

	@ViewById(R.id.video_icon)
	TextView videoTv;

	@ViewById(R.id.photo_icon)
	TextView photoTv;

	@ViewById(R.id.camera_icon)
	TextView cameraTv;

	@ViewById(R.id.sp_logo)
	ImageView mLogoIv;

	@ViewById
	RelativeLayout main;

	@ViewById(R.id.startpage_background)
	ImageView mBgIv;

	@ViewById(R.id.iv_shoufa)
	ImageView shoufaIv;

	/**
	 * Created only by showWelcome, and removed from main when its fade-out ends.
	 */
	private Welcome welcome;

	private ProgressDialog mLoading;

	private int mScreenWidth;
	private int mScreenHeight;

	/**
	 * Delay in milliseconds before the buttons animate in and the shoufa logo hides; onCreate
	 * halves it for every channel but 11012, so 1800 becomes 900.
	 */
	private long mLaunchTime = 1800;

	/**
	 * True from the start of the button-row animation, start offset included, until
	 * onAnimationEnd; dispatchClick ignores every click while it is set.
	 */
	boolean isBtnRising;
	/**
	 * Keeps a second tap during the 1000 ms fade from starting another fade and another
	 * launchAnimation.
	 */
	boolean isWelcomeHiding;
	boolean hideWelcome;

	SharedPreferences mPreferences;

	/**
	 * Taken from the "frome_save" intent extra; when true, init never shows the shoufa logo.
	 */
	boolean fromSave = false;

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_HIDE_SHOUFA_LOGO:
			if (shoufaIv != null) {
				shoufaIv.setVisibility(View.GONE);
			}
			break;
		case MSG_DELAY_START:
			// hideWelcome was fixed in onCreate, so a returning user never sees the overlay.
			if (hideWelcome) {
				launchAnimation();
			} else {
				showWelcome();
			}

			break;
		case MSG_LOAD_REMIND:
			// Polling step: once auth is done, pending duplicates are cleared and one remind
			// request goes out; until then the message re-posts itself every 500 ms.
			if (BTEngine.singleton().isAuth()) {
				mHandler.removeMessages(MSG_LOAD_REMIND);
				BTEngine.singleton().getCommonMgr().remindUpdate();
			} else {
				mHandler.sendEmptyMessageDelayed(MSG_LOAD_REMIND, DELAY_LOAD_REMIND);
			}
			break;
		default:
			break;
		}

	}

	@UiThread
	void launchAnimation() {
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_SHOUFA_LOGO, mLaunchTime);

		spButtonRl.setVisibility(View.VISIBLE);
		AnimationSet mAnimationSet = new AnimationSet(true);
		Animation mAlphaAnim = new AlphaAnimation(0, 1.0f);
		mAlphaAnim.setDuration(FADE_IN_ANIM_TIME);
		mAnimationSet.addAnimation(mAlphaAnim);
		// Only Y moves, from ScaleUtils.scale(40) pixels below down to 0, so the row rises over
		// 400 ms while its fade runs for 600 ms.
		Animation mRiseAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.ABSOLUTE, ScaleUtils.scale(40), Animation.ABSOLUTE, 0.0f);
		mRiseAnim.setDuration(RISE_ANIM_TIME);
		mAnimationSet.addAnimation(mRiseAnim);

		// The offset on the set delays both child animations; fill-after keeps the row at full
		// alpha in its final place once they end.
		mAnimationSet.setStartOffset(mLaunchTime);
		mAnimationSet.setFillAfter(true);

		mAnimationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isBtnRising = false;
			}
		});

		// Set before starting so that taps during the start offset, before anything is visible,
		// are ignored too.
		isBtnRising = true;
		spButtonRl.startAnimation(mAnimationSet);

		spSetting.setVisibility(View.VISIBLE);
		// The setting button and the background both start this 400 ms fade with the same offset
		// as the button row.
		Animation mSettingAlphaAnim = new AlphaAnimation(0, 1.0f);
		mSettingAlphaAnim.setDuration(400);

		mSettingAlphaAnim.setStartOffset(mLaunchTime);
		spSetting.startAnimation(mSettingAlphaAnim);

		mBgIv.setVisibility(View.VISIBLE);
		mBgIv.startAnimation(mSettingAlphaAnim);
	}

	@UiThread
	void showWelcome() {
		// The overlay gets the measured screen size; its onStart callback runs when the user taps
		// to continue.
		welcome = new Welcome(this, mScreenWidth, mScreenHeight, new Welcome.OnWelcomeClickListener() {
			@Override
			public void onStart() {
				if (!isWelcomeHiding) {
					Animation mAnimation = new AlphaAnimation(1.0f, 0.0f);
					mAnimation.setDuration(1000);

					mAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The flag is cleared and the buttons animate in before the overlay is
							// detached from main.
							isWelcomeHiding = false;
							launchAnimation();
							main.removeView(welcome);
						}
					});
					welcome.startAnimation(mAnimation);
					isWelcomeHiding = true;

					// The flag is written as soon as the fade begins, so the overlay stays hidden
					// on later launches even if the fade never finishes.
					SharedPreferences.Editor ed = mPreferences.edit();
					ed.putBoolean(KEY_HIDE_WELCOME, true);
					ed.commit();
				}
			}
		});
		main.addView(welcome);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before loadLocalTemplate below, because that background work reads and
		// writes these preferences.
		mPreferences = getSharedPreferences("baopai", 0);
		hideWelcome = mPreferences.getBoolean(KEY_HIDE_WELCOME, false);
		// Initialised here so that the ScaleUtils.scale calls in init and launchAnimation, which
		// run later, have their base set.
		ScaleUtils.scaleInit(this, 1280, 720, 320);
		Display display = getWindowManager().getDefaultDisplay();
		// Pixel size of the default display, passed to the Welcome overlay.
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		
		// @Background makes this return at once; the copy and DAO work runs off the UI thread
		// while the screen is shown.
		loadLocalTemplate();

		BTEngine mEngine = BTEngine.singleton();
		// Without auth the engine first authenticates; with auth, the app version is checked only
		// when at least 86,400,000 ms (24 hours) have passed since the stored update time.
		if (!mEngine.isAuth()) {
			mEngine.doAuth(this);
		} else {
			long currentTimeMillis = System.currentTimeMillis();
			long updateTime = mEngine.getConfig().getUpdateVersionItem().getUpdateTime();
			if (currentTimeMillis - updateTime >= 60 * 60 * 1000 * 24) {
				mEngine.getCommonMgr().checkAppVersion("baopai.android",
						BTEngine.singleton().getConfig().getVersionCode());
			}
		}

		Intent it = getIntent();
		if (it != null) {
			// The extra key is spelled "frome_save"; callers must use the same key.
			fromSave = it.getBooleanExtra("frome_save", false);
		}

		if (Utils.getChannel(this) != 11012) {
			// Shortens both the logo display and the button delay for these channels.
			mLaunchTime = mLaunchTime / 2;
		}
	}

	@UiThread
	protected void showLoading() {
		// One dialog is created lazily and reused on every later call.
		if (mLoading == null) {
			mLoading = new ProgressDialog(this);
		}
		mLoading.show();
	}

	@UiThread
	protected void hideLoading() {
		if (mLoading != null) {
			mLoading.dismiss();
		}
	}

	/**
	 * Creates each Config directory that is missing, parents included; the results of mkdirs are
	 * not checked. It runs first in loadLocalTemplate so the copy steps have target folders.
	 */
	private void checkDirExist() {

		File cacheDir = new File(Config.BCAMERA_CACHE_DIR);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		File templateDir = new File(Config.TEMPLATE_DIR);
		if (!templateDir.exists()) {
			templateDir.mkdirs();
		}

		File photoEditDir = new File(Config.PHOTO_EDIT_DIR);
		if (!photoEditDir.exists()) {
			photoEditDir.mkdirs();
		}

		File noMediaFile = new File(Config.NO_MEDIA_DIR);
		if (!noMediaFile.exists()) {
			noMediaFile.mkdirs();
		}

		File baopaiDir = new File(Config.BAOPAI_DIR);
		if (!baopaiDir.exists()) {
			baopaiDir.mkdirs();
		}

		File commonDir = new File(Config.COMMON_DIR);
		if (!commonDir.exists()) {
			commonDir.mkdirs();
		}

		File mvDir = new File(Config.MV_DIR);
		if (!mvDir.exists()) {
			mvDir.mkdirs();
		}

		File musicDir = new File(Config.MUSIC_DIR);
		if (!musicDir.exists()) {
			musicDir.mkdirs();
		}

		File mhDir = new File(Config.MH_DIR);
		if (!mhDir.exists()) {
			mhDir.mkdirs();
		}

		File filterDir = new File(Config.FILTER_DIR);
		if (!filterDir.exists()) {
			filterDir.mkdirs();
		}

		File stickerDir = new File(Config.STICKER_DIR);
		if (!stickerDir.exists()) {
			stickerDir.mkdirs();
		}

		File heartDir = new File(Config.HEART_DIR);
		if (!heartDir.exists()) {
			heartDir.mkdirs();
		}

		File puzzleDir = new File(Config.PUZZLE_DIR);
		if (!puzzleDir.exists()) {
			puzzleDir.mkdirs();
		}
	}

	@Background
	void loadLocalTemplate() {
		checkDirExist();
		
		
		// 应用升级后清空贴纸目录并重置更新时间
		int oldVersionCode = mPreferences.getInt("key_version_code", 0);

		// A newer APK clears the sticker folder and resets every update time, so those modules are
		// seen as needing an update again.
		if (oldVersionCode < CommonUtils.getApkVersionCode(this, getPackageName())) {
			CommonUtils.clearDirectory(Config.STICKER_DIR);
			RemindUpdateDao.Instance().resetAllUpdateTime();
		}

		PresetResourceManager.checkResWaterMark(mPreferences, this);

		PresetResourceManager.checkResCommon(mPreferences, this);

		boolean copied = PresetResourceManager.checkResMH(mPreferences, this);
		if (copied) {
			TemplateManager.enumMHs(Config.MH_DIR);
			List<ThemeDataNew> mLocalMHList = TemplateManager.getMHList();

			// Preset flags are cleared before the loop, so afterwards only rows that the loop
			// reaches and isMHPreset accepts are marked preset.
			MHResDao.Instance().updateAllPreset(0);

			if (mLocalMHList != null && !mLocalMHList.isEmpty()) {
				for (int i = 0; i < mLocalMHList.size(); i++) {
					ThemeDataNew themeData = mLocalMHList.get(i);
					if (themeData != null) {

						// Lookup uses resId as a string; every matching row, possibly several,
						// takes the isLocal, theme and mvlist read from the folder.
						ArrayList<ThemeDataNew> list = MHResDao.Instance().queryMHResList("resId",
								String.valueOf(themeData.resId));
						if (list != null && !list.isEmpty()) {
							for (int j = 0; j < list.size(); j++) {

								ThemeDataNew dbData = list.get(j);
								if (ThemeDataNew.isMHPreset(dbData.resId)) {
									dbData.isPreset = true;
								}
								dbData.isLocal = themeData.isLocal;
								dbData.theme = themeData.theme;
								dbData.mvlist = themeData.mvlist;
								MHResDao.Instance().update(dbData);
							}
						} else {
							if (ThemeDataNew.isMHPreset(themeData.resId)) {
								themeData.isPreset = true;
							}
							MHResDao.Instance().insert(themeData);
						}
					}
				}
			}
		}

		copied = PresetResourceManager.checkResFilter(mPreferences, this);
		if (copied) {
			TemplateManager.enumFilters(Config.FILTER_DIR);
			List<ThemeDataNew> mLocalFilterList = TemplateManager.getFilterList();
			FilterResDao.Instance().updateAllPreset(0);

			if (mLocalFilterList != null && !mLocalFilterList.isEmpty()) {
				for (int i = 0; i < mLocalFilterList.size(); i++) {
					ThemeDataNew themeData = mLocalFilterList.get(i);
					if (themeData != null) {

						// Filters are matched as a single record by resId, and only isLocal and
						// filter are copied across.
						ThemeDataNew dbData = FilterResDao.Instance().queryFilterData(themeData.resId);
						if (dbData == null) {
							if (ThemeDataNew.isFilterPreset(themeData.resId)) {
								themeData.isPreset = true;
							}

							FilterResDao.Instance().insert(themeData);
						} else {
							if (ThemeDataNew.isFilterPreset(dbData.resId)) {
								dbData.isPreset = true;
							}
							dbData.isLocal = themeData.isLocal;
							dbData.filter = themeData.filter;
							FilterResDao.Instance().update(dbData);
						}
					}
				}
			}
		}

		copied = PresetResourceManager.checkResMusic(mPreferences, this);
		if (copied) {
			TemplateManager.enumMusic(Config.MUSIC_DIR);
			List<TMusicData> mLocalMusicList = TemplateManager.getMusicList();
			MusicTemplateDao.Instance().updateAllPreset(0);

			if (mLocalMusicList != null && !mLocalMusicList.isEmpty()) {
				for (int i = 0; i < mLocalMusicList.size(); i++) {
					TMusicData musicData = mLocalMusicList.get(i);
					if (musicData != null) {

						// Music is matched by localPath rather than by id, and only isLocal is
						// refreshed on existing rows.
						ArrayList<TMusicData> list = MusicTemplateDao.Instance().queryMusicTemplateList("localPath",
								String.valueOf(musicData.localPath));
						if (list != null && !list.isEmpty()) {
							for (int j = 0; j < list.size(); j++) {

								TMusicData dbData = list.get(j);
								if (ThemeDataNew.isMusicPreset(dbData.musicId)) {
									dbData.isPreset = true;
								}
								dbData.isLocal = musicData.isLocal;
								MusicTemplateDao.Instance().update(dbData);
							}
						} else {
							if (ThemeDataNew.isMusicPreset(musicData.musicId)) {
								musicData.isPreset = true;
							}
							MusicTemplateDao.Instance().insert(musicData);
						}
					}
				}
			}
		}

		copied = PresetResourceManager.checkResMV(mPreferences, this);
		if (copied) {
			// MV sync follows the same pattern as the MH pass: matching rows are updated with
			// theme and mvlist, and new entries are inserted.
			TemplateManager.enumMVs(Config.MV_DIR);
			List<ThemeDataNew> mLocalMVList = TemplateManager.getMVList();

			MVResDao.Instance().updateAllPreset(0);

			if (mLocalMVList != null && !mLocalMVList.isEmpty()) {
				for (int i = 0; i < mLocalMVList.size(); i++) {
					ThemeDataNew themeData = mLocalMVList.get(i);
					if (themeData != null) {

						ArrayList<ThemeDataNew> list = MVResDao.Instance().queryMVResList("resId",
								String.valueOf(themeData.resId));
						if (list != null && !list.isEmpty()) {
							for (int j = 0; j < list.size(); j++) {

								ThemeDataNew dbData = list.get(j);
								if (ThemeDataNew.isMvPreset(dbData.resId)) {
									dbData.isPreset = true;
								}
								dbData.isLocal = themeData.isLocal;
								dbData.theme = themeData.theme;
								dbData.mvlist = themeData.mvlist;
								MVResDao.Instance().update(dbData);
							}
						} else {
							if (ThemeDataNew.isMvPreset(themeData.resId)) {
								themeData.isPreset = true;
							}
							MVResDao.Instance().insert(themeData);
						}
					}
				}
			}
		}

		copied = PresetResourceManager.checkResFont(mPreferences, this);
		if (copied) {
			// Writing false here makes the next requestResourcesUpdate fetch the font list.
			SharedPreferences.Editor ed = mPreferences.edit();
			ed.putBoolean(KEY_LOAD_FONT, false);
			ed.commit();
			// The test server picks presetFontIdsTest instead of presetFontIds; each id is
			// inserted as a local preset font without first looking up an existing row.
			if (BTEngine.singleton().getConfig().isTestServer()) {
				if (ThemeDataNew.presetFontIdsTest != null && ThemeDataNew.presetFontIdsTest.length > 0) {
					for (int i = 0; i < ThemeDataNew.presetFontIdsTest.length; i++) {
						TFontData presetFontData = new TFontData();
						presetFontData.resId = ThemeDataNew.presetFontIdsTest[i];
						presetFontData.isLocal = true;
						presetFontData.isPreset = true;
						FontResDao.Instance().insert(presetFontData);
					}
				}
			} else {
				if (ThemeDataNew.presetFontIds != null && ThemeDataNew.presetFontIds.length > 0) {
					for (int i = 0; i < ThemeDataNew.presetFontIds.length; i++) {
						TFontData presetFontData = new TFontData();
						presetFontData.resId = ThemeDataNew.presetFontIds[i];
						presetFontData.isLocal = true;
						presetFontData.isPreset = true;
						FontResDao.Instance().insert(presetFontData);
					}
				}
			}
		}

		copied = PresetResourceManager.checkResPuzzle(mPreferences, this);
		if (copied) {
			// The puzzle pass uses for-each loops but otherwise matches the MH pass, with presets
			// decided by isPuzzlePreset.
			TemplateManager.enumPuzzles(Config.PUZZLE_DIR);
			List<ThemeDataNew> localPuzzle = TemplateManager.getPuzzleList();
			PuzzleResDao.Instance().updateAllPreset(0);
			if (localPuzzle != null) {
				for (ThemeDataNew data : localPuzzle) {
					ArrayList<ThemeDataNew> list = PuzzleResDao.Instance().queryPuzzleResList("resId",
							String.valueOf(data.resId));
					if (list != null && !list.isEmpty()) {

						for (ThemeDataNew data2 : list) {
							if (ThemeDataNew.isPuzzlePreset(data2.resId)) {
								data2.isPreset = true;
							}
							data2.isLocal = data.isLocal;
							data2.theme = data.theme;
							data2.mvlist = data.mvlist;
							PuzzleResDao.Instance().update(data2);
						}
					} else {
						if (ThemeDataNew.isPuzzlePreset(data.resId)) {
							data.isPreset = true;
						}
						PuzzleResDao.Instance().insert(data);
					}
				}
			}
		}

		// Runs after every pass; key_version_code is what the upgrade check at the top of this
		// method compares with on the next launch.
		SharedPreferences.Editor edt = mPreferences.edit();
		edt.putInt("key_assets_copied_version", Config.COPY_ASSET_VERSION);
		edt.putInt("key_version_code", CommonUtils.getApkVersionCode(this, getPackageName()));
		edt.commit();
		
		// Called on this background thread; if auth is not done yet, the work is handed to the
		// MSG_LOAD_REMIND polling on mHandler.
		remindUpdate();
	}

	void remindUpdate() {
		// Sends the remind request at once when auth is done; otherwise it starts the 500 ms
		// polling that handleMessage continues.
		if (BTEngine.singleton().isAuth()) {
			BTEngine.singleton().getCommonMgr().remindUpdate();
		} else {
			mHandler.sendEmptyMessageDelayed(MSG_LOAD_REMIND, DELAY_LOAD_REMIND);
		}
	}

	@AfterViews
	void init() {
		// All four labels use the same text size, 28 scaled to pixels by ScaleUtils.
		photoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(28));
		videoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(28));
		cameraTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(28));
		puzzleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(28));

		// The shoufa logo shows only for channel 11017 and only when the screen was not opened
		// after a save; launchAnimation hides it later.
		if (Utils.getChannel(this) == 11017 && !fromSave) {
			shoufaIv.setVisibility(View.VISIBLE);
		}
		// Queued rather than called directly, so the welcome-or-animate choice runs after the
		// current message finishes.
		mHandler.sendEmptyMessage(MSG_DELAY_START);
	}

	@Click({ R.id.photo_icon, R.id.video_icon, R.id.camera_icon, R.id.puzzle_icon, R.id.sp_setting_button })
	void dispatchClick(View clickedView) {
		// Every button, settings included, is inactive while the row is rising.
		if (!isBtnRising) {
			switch (clickedView.getId()) {
			case R.id.photo_icon:
				launchBeautify();
				break;
			case R.id.video_icon:
				launchMV();
				break;
			case R.id.camera_icon:
				launchCamera();
				break;
			case R.id.puzzle_icon:
				launchPuzzle();
				break;
			case R.id.sp_setting_button:
				launchSetting();
				break;
			default:
				break;
			}
		}
	}

	private void launchCamera() {
		Intent intent = new Intent(this, SimpleCameraActivity1_.class);
		try {
			startActivity(intent);
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("Entrance_Type", "Entrance_Camera");
			// The entrance event is logged only after startActivity returns without throwing.
			Flurry.logEvent("Entr_Event", parameters);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void launchMV() {
		selectVideoFromGallery();
	}

	private void selectVideoFromGallery() {
		try {
			Intent intent = new Intent(this, MediaPicker.class);
			// Asks MediaPicker for one video; the result comes back under
			// SELECT_VIDEO_FROM_GALLERY.
			intent.putExtra("sel_video", true);
			intent.putExtra("multi_sel", false);
			startActivityForResult(intent, SELECT_VIDEO_FROM_GALLERY);
		} catch (ActivityNotFoundException anfe) {
			CommonUI.showTipInfo(this, getString(R.string.no_app));
		}
	}

	private void launchBeautify() {
		// Beautify takes exactly one photo (max 1, min 1) without multi-select.
		selectPhotoFromGallery(false, 1, 1, false);
	}

	private void launchPuzzle() {
		// Puzzle takes between 2 and 9 photos with multi-select, flagged with is_puzzle.
		selectPhotoFromGallery(true, 9, 2, true);
	}

	private void selectPhotoFromGallery(boolean multi, int max, int min, boolean puzzle) {
		try {
			Intent intent = new Intent(this, MediaPicker.class);
			// Both photo flows use the same request code, SELECT_PHOTO_FROM_GALLERY; only the
			// extras tell them apart.
			intent.putExtra("multi_sel", multi);
			intent.putExtra("max_photos", max);
			intent.putExtra("min_photos", min);
			intent.putExtra("is_puzzle", puzzle);
			startActivityForResult(intent, SELECT_PHOTO_FROM_GALLERY);
		} catch (ActivityNotFoundException anfe) {
			CommonUI.showTipInfo(this, getString(R.string.no_app));
		}
	}

	private void launchSetting() {
		Intent intent = new Intent(this, SettingActivity_.class);
		// An empty bundle is attached, so the settings screen gets no extras.
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The temp photo is deleted only on the first back event, not on key repeats; default
			// handling of the key still follows.
			if (0 == event.getRepeatCount()) {
				Utils.deleteTempPhoto();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Background
	void requestResourcesUpdate() {
		// Each name is matched by substring, and the checks are not exclusive, so one name can
		// start several loads.
		ArrayList<RemindModUpdateData> needUpdateList = RemindUpdateDao.Instance().queryNeedUpdateList();

		if (needUpdateList != null && !needUpdateList.isEmpty()) {
			for (int i = 0; i < needUpdateList.size(); i++) {
				RemindModUpdateData needUpdateData = needUpdateList.get(i);

				if (needUpdateData != null) {
					String name = needUpdateData.getName();
					if (!TextUtils.isEmpty(name)) {

						if (name.contains("template.mv")) {
							BTEngine.singleton().getCommonMgr().loadMvRes();
						}

						if (name.contains("template.mh")) {
							BTEngine.singleton().getCommonMgr().loadMHRes();
						}

						if (name.contains("tpl.mh.xy")) {
							BTEngine.singleton().getCommonMgr().loadHeartRes();
						}

						if (name.contains("tpl.filter.image")) {
							BTEngine.singleton().getCommonMgr().loadFilterImageRes();
						}

						if (name.contains("tpl.filter.video")) {
							BTEngine.singleton().getCommonMgr().loadFilterVideoRes();
						}

						if (name.contains("template.music")) {
							BTEngine.singleton().getCommonMgr().loadMusicRes();
						}

						if (name.contains("template.sp")) {
							BTEngine.singleton().getCommonMgr().loadStickerRes();
						}

						if (name.contains("tpl.text")) {
							BTEngine.singleton().getCommonMgr().loadTextTemplate();
						}

						if (name.contains("tpl.pintu")) {
							BTEngine.singleton().getCommonMgr().loadPuzzleRes();
						}
					}
				}
			}
		}

		// Fonts load once until loadLocalTemplate resets the flag after copying preset fonts; the
		// default of false also loads them on a first run.
		boolean isLoadFont = mPreferences.getBoolean(KEY_LOAD_FONT, false);
		if (!isLoadFont) {
			BTEngine.singleton().getCommonMgr().loadFontRes();
			SharedPreferences.Editor ed = mPreferences.edit();
			ed.putBoolean(KEY_LOAD_FONT, true);
			ed.commit();
		}
	}

	@Override
	public void onRegisterMessageReceiver() {

		// Receives the reply to remindUpdate: on success the background resource refresh runs, and
		// on failure the error code in arg1 is shown.
		registerMessageReceiver("/remind-update", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				if (isMessageOK(msg)) {
					requestResourcesUpdate();
				} else {
					CommonUI.showError(BaoStartPageActivity.this, msg.arg1);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; the dialog appears only while the stored item is flagged
		// hasNewVersion.
		showDownloadDlg();
	}

	private void showDownloadDlg() {
		Config config = BTEngine.singleton().getConfig();
		final UpdateVersionItem item = config.getUpdateVersionItem();

		if (item != null) {
			// An update is offered only when the cloud version code is higher than the running
			// one; otherwise the flag is cleared and stored.
			if (item.getLastVersionCode() > config.getVersionCode()) {

				// 如果本地的version小于云端，直接提示更新
				if (item.isHasNewVersion()) {
					// The flag is cleared and stored before the dialog is built, so each flagged
					// version is offered at most once, whichever button is pressed.
					item.setHasNewVersion(false);
					BTEngine.singleton().getConfig().setUpdateVersionItem(item);
					final MessageDialog dialog = new MessageDialog(this, 0);
					if (!TextUtils.isEmpty(item.getTitle())) {
						dialog.setTitle(item.getTitle());
					}
					if (!TextUtils.isEmpty(item.getDes())) {
						dialog.setMessage(item.getDes());
					}
					dialog.setPositive(getResources().getString(R.string.str_settings_update_now));
					dialog.setNegative(getResources().getString(R.string.str_settings_update_later));
					dialog.setOnBtnListener(new MessageDialog.MessageListener() {

						@Override
						public void onCancel() {

						}

						@Override
						public void onNegative() {

						}

						@Override
						public void onPositive(String info) {

							// Flurry 立即更新
							java.util.Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("From", getClass().getSimpleName());
							Flurry.logEvent("App Update", parameters);

							String url = item.getDownloadUrl();
							// downloadUrl only decides whether to go on; url itself is what gets
							// opened or downloaded.
							String downloadUrl = Utils.getRedirectUrl(url);
							if (!TextUtils.isEmpty(downloadUrl)) {
								// On SDK 8 or lower the link opens through ACTION_VIEW. Newer
								// systems use Utils.downloadFile, and a negative download id falls
								// back to ACTION_VIEW.
								if (Build.VERSION.SDK_INT <= 8) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(intent);
								} else {
									String title = getResources().getString(R.string.app_name);
									long downloadId = Utils.downloadFile(BaoStartPageActivity.this, url, title);
									if (downloadId < 0) {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										startActivity(intent);
									}
								}
							}
						}
					});
					dialog.show();
				}
			} else {
				item.setHasNewVersion(false);
				BTEngine.singleton().getConfig().setUpdateVersionItem(item);
			}
		}
	}

}
