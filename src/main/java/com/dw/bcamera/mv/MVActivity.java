/*
 * Drives a video-editing screen that previews one or more clips on a SurfaceView through the
 * BVideoEngine instance chosen by curLaunchType, and lets the user apply an MV theme, a video
 * filter or a music track with an adjustable volume split before saving. Injected extras become a
 * PlayerParam in doAfterExtrasInjection, the views are sized in init, and the surface callbacks
 * attach the engine display and start playback. Background tasks sync bundled resources into the
 * DAOs and reload the theme, filter and music lists shown in the horizontal lists and the music
 * panel. Picking an item that is not local downloads and unzips it, merges it into the database
 * and the in-memory list, and applies it once both the theme and any linked music are in place.
 * Engine callbacks report effect, save progress and save completion, after which the screen either
 * opens the result screen or hands the output over through QbbMgr and finishes, while isLoading,
 * isSaving and isDownloading gate user input throughout.
 */
package com.dw.bcamera.mv;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.btime.baopai.resource.model.RemindModUpdateData;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.SaveResultActivity_;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.BTMessageLooper;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.DownloadFileThread;
import com.dw.bcamera.engine.QbbMgr;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.engine.dao.MHResDao;
import com.dw.bcamera.engine.dao.MVResDao;
import com.dw.bcamera.engine.dao.MusicTemplateDao;
import com.dw.bcamera.engine.dao.RemindUpdateDao;
import com.dw.bcamera.photoeffect.HoriListItem;
import com.dw.bcamera.photoeffect.HorizontalListViewAdapter;
import com.dw.bcamera.photoeffect.ImageLoader;
import com.dw.bcamera.template.BVideoEngine;
import com.dw.bcamera.template.PlayerParam;
import com.dw.bcamera.template.PresetResourceManager;
import com.dw.bcamera.template.TMusicData;
import com.dw.bcamera.template.TemplateManager;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.MessageDialog;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcap.base.TException;
import com.dw.common.BTLog;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.dw.common.VideoUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.androidannotations.annotations.res.DimensionRes;

@EActivity(R.layout.activity_mv)
public class MVActivity extends BaseActivity implements SurfaceHolder.Callback, BVideoEngine.VideoEngineListener{
	private final static String TAG = MVActivity.class.getSimpleName();

	/**
	 * Values of mCurEffectType; applyEffect also passes this value as the effect-type argument of
	 * applyVideoEffect, while applyMusic uses 2 for a music-only change.
	 */
	public final static int THEME_TYPE_MV = 0;
	public final static int THEME_TYPE_FILTER = 1;

	/**
	 * Row types for MusicMineAdapter; getViewTypeCount returns 2, so these must stay 0 and 1
	 * because adapter view types have to lie between 0 and the count minus one.
	 */
	public static final int TYPE_ITEM_NORMAL = 0;
	public static final int TYPE_ITEM_DIVIDE = 1;

	/**
	 * Selects which list refreshHlvUI reloads from its DAO.
	 */
	public static final int TYPE_REFRESH_HLV_MV = 0;
	public static final int TYPE_REFRESH_HLV_FILTER = 1;

	// intent keys
	private static final int REQUEST_CODE_SAVE = 2;
	public static final String KEY_VIDEO_LIST = "key_video_list";
	public static final String KEY_IS_FRONT_CAMERA_LIST = "key_front_camera";
	public static final String KEY_VIDEO_ORIENTATION_LIST = "key_video_orientation_list";
	public static final String KEY_RECORD_DURATION = "key_record_duration";
	public static final String KEY_FROM_CAMERA = "key_from_camera";
	public static final String KEY_TRIM_DURATION = "key_trim_duration";
	public static final String KEY_TRIM_START = "key_trim_start";
	public static final String KEY_TRIM_RECT = "key_trim_rect";

	/**
	 * Reference frame, not the clip's real size: init only uses the clip to choose landscape
	 * 640x480 or portrait 480x640 and then fits that shape into the free screen area.
	 */
	private static int PREF_WIDTH = 640;
	private static int PREF_HEIGHT = 480;

	/**
	 * Sent with a 50 ms delay by showLoading(false) until MIN_LOADING_TIME has passed since the
	 * overlay was shown.
	 */
	private static final int MSG_HIDE_LOADING = 1;
	/**
	 * Polled every DELAY_LOAD_REMIND ms by handleMessage until BTEngine reports authorisation,
	 * then the update remind request is sent once.
	 */
	private static final int MSG_LOAD_REMIND = 16;
	/**
	 * Minimum time in milliseconds the loading overlay stays up, so a quick effect application
	 * does not make it flash.
	 */
	private static final int MIN_LOADING_TIME = 1000;

	private static final long DELAY_LOAD_REMIND = 500;

	/**
	 * Source clips; the first entry becomes mVideoFile for resolution and rotation, and an empty
	 * or missing list ends the activity in doAfterExtrasInjection.
	 */
	@Extra(KEY_VIDEO_LIST)
	ArrayList<String> videoList;

	@Extra(KEY_IS_FRONT_CAMERA_LIST)
	ArrayList<Integer> isFrontCameraList;

	@Extra(KEY_VIDEO_ORIENTATION_LIST)
	ArrayList<Integer> orientationList;

	/**
	 * Playback duration handed to the engine only on the uncropped path of preparePlayerParams.
	 */
	@Extra(KEY_RECORD_DURATION)
	int recordDuration;

	/**
	 * Crop area in pixels of the displayed, rotation-corrected frame; when null, or when the clip
	 * comes from the camera, no crop is applied.
	 */
	@Extra(KEY_TRIM_RECT)
	Rect trimRect;

	// camera take video or trim video from a piece of video
	@Extra(KEY_FROM_CAMERA)
	boolean mFromCamera;

	@ViewById(R.id.rl_top)
	RelativeLayout mBtmTopLayout;
	@ViewById(R.id.rl_bottom)
	RelativeLayout mBottomLayout;

	@ViewById(R.id.displayContainer)
	RelativeLayout displayContainer;
	@ViewById
	SurfaceView renderView;

	@ViewById
	ImageView imageView;

	@ViewById(R.id.title_bar)
	TitleBar titleBar;
	@ViewById(R.id.title_bar1)
	TitleBar titleBar1;

	/**
	 * Path of the first clip, set once in doAfterExtrasInjection.
	 */
	private String mVideoFile;
	/**
	 * Rotation read from the clip; only 90, 180 and 270 change the crop and surface-shape
	 * calculations.
	 */
	private int mOrientation;
	/**
	 * Width and height as stored in the file, before rotation is applied; loadImgInfo updates
	 * them.
	 */
	private int mOrigWidth, mOrigHeight;

	/**
	 * Preview size fitted in init and sent to the engine by setDisplaySize; the image cover gets
	 * the same size so it lines up with the video.
	 */
	private int mSurfaceWidth, mSurfaceHeight;
	private int screenWidth, screenHeight;
	private int titleBarHeight;
	/**
	 * Heights of the fixed bars, converted from design pixels in onCreate; init subtracts them
	 * from the screen height to get the preview area.
	 */
	private int bottomHoriListViewHeight;
	private int bottomButtonHeight;
	private int displayAreaMargin;

	@ViewById(R.id.playIcon)
	ImageView playIcon;

	@AnimationRes(R.anim.photo_edit_load_anim)
	Animation mLoadingAnim;
	@AnimationRes(R.anim.video_save_load_anim)
	Animation mSavingAnim;

	@ViewById(R.id.loadAnimView)
	View mProgress;
	@ViewById(R.id.progressIv)
	ImageView mProgressIv;
	@ViewById(R.id.progress_text)
	TextView mProgressTv;
	/**
	 * Last save percentage, 0 to 100, written in callback and shown by mSetProgress through the
	 * handler.
	 */
	private int mCurrentProgress;

	private ProgressDialog mWaitingDialog;

	/**
	 * Which tab is shown; it also decides where a finished download is unzipped, which list
	 * applyEffect reads, and the directory used by getDownloadFileName.
	 */
	private int mCurEffectType = THEME_TYPE_MV;
	/**
	 * Theme or filter last handed to the engine; also passed into PlayerParam on the crop path.
	 */
	private ThemeDataNew curThemeData;
	/**
	 * List position of the template being downloaded; the progress listener uses it to find the
	 * row view, and the linked-music listener applies the theme at this position when music
	 * finishes last.
	 */
	private int curDownloadIndex;

	/**
	 * Rows for the MV list; after loading, position 0 holds a synthetic "none" row marked isEmpty.
	 */
	private List<ThemeDataNew> mvList;
	/**
	 * Snapshot taken in onPause; initBottomUI rebuilds the MV adapter only when the current list
	 * differs from it.
	 */
	private List<ThemeDataNew> mvListBack;
	/**
	 * mCurMVIndex is the theme actually applied and mSelMVIndex the one highlighted or clicked;
	 * they differ while a download is pending. Zero means no theme.
	 */
	private int mCurMVIndex = 0;
	private int mSelMVIndex = 0;

	private List<ThemeDataNew> filterList;
	private List<ThemeDataNew> filterListBack;
	/**
	 * Applied filter position; zero is the "none" row, and applying an MV resets it to zero
	 * because the two effects replace each other.
	 */
	private int mCurFilterIndex = 0;

	/**
	 * Position in the interleaved mMineList, divider rows included, or -1 when no music is chosen.
	 */
	private int mCurMusicIdx = -1;
	/**
	 * Music used with a filter or found for the current theme; its localPath identifies it again
	 * after the list is reloaded.
	 */
	private TMusicData mCurMusicData ;

	@ViewById(R.id.btn_filter)
	Button mFilterBtn;
	@ViewById(R.id.btn_mv)
	Button mMvBtn;
	@ViewById(R.id.line_filter_iv)
	ImageView mFilterLineIv;
	@ViewById(R.id.line_mv_iv)
	ImageView mMvLineIv;
	@ViewById(R.id.iv_music)
	ImageView mMusicBtn;
	@ViewById(R.id.hlv_mv)
	HorizontalListView mHorListViewMV;
	private HorizontalListViewAdapter mAdapterMV;
	@ViewById(R.id.hlv_filter)
	HorizontalListView mHorListViewFilter;
	private HorizontalListViewAdapter mAdapterFilter;

	private ImageLoader imageLoader;

	/**
	 * Gates for clicks: isLoading is set by showLoading, isSaving by showSavingProgress.
	 */
	boolean isLoading, isSaving;
	/**
	 * When false, leaving the screen asks for confirmation; it starts true and is set true again
	 * by the quit dialog and by the saved broadcast.
	 */
	private boolean photoSaved = true;

	/**
	 * Set in onPause so a save-quit callback arriving while paused does not restart playback.
	 */
	boolean isPaused;
	/**
	 * Only one template download may run; isMusicDownloading plays the same role for downloads
	 * from the more-music list.
	 */
	private boolean isDownloading = false;
	private boolean isMusicDownloading = false;

	/**
	 * Kept so onBackPressed can cancel a running download before leaving.
	 */
	private DownloadFileThread mDownloadThread;
	private DownloadFileThread mMusicDownloadThread;

	/**
	 * Item clicks on the lists built in initBottomUI are ignored until the surface exists, since
	 * applying an effect needs the display.
	 */
	private boolean surfaceCreated;
	/**
	 * Makes surfaceCreated start playback only once; onPause clears it when a save is interrupted
	 * so the next surface starts the player again.
	 */
	private boolean playerInited;
	// Keep the volume of the music unchanged(edited before)
	private boolean needKeepVol;

	/**
	 * Adapters for the owned-music list and the downloadable-music list; new ones are made on each
	 * loadMusic run.
	 */
	private MusicMineAdapter mAdapterMine;
	private MusicMoreAdapter mAdapterMore;

	/**
	 * Cache capacity handed to the ImageLoader for list thumbnails.
	 */
	private final static int IMG_CACHE_CAP = 128;

	// crop rect, start and duration for the player
	private RectF ratioRect;
	/**
	 * Trim window for the crop path; the defaults of 0 and 5000 apply when the caller gives no
	 * values.
	 */
	@Extra(KEY_TRIM_START)
	int trimStart = 0;

	@Extra(KEY_TRIM_DURATION)
	int trimDuration = 5000;

	/**
	 * Runs after extras are injected and before views exist. loadImgInfo must come first because
	 * preparePlayerParams uses the clip size and rotation for the crop fractions; with no clip the
	 * activity finishes and no data source is set.
	 */
	@AfterExtras
	void doAfterExtrasInjection() {
		if (mVideoFile == null) {
			if (videoList == null || videoList.isEmpty()) {
				notifyError(0, true);
				return;
			}
			mVideoFile = videoList.get(0);
		}

		loadImgInfo();

		BVideoEngine.getInstance(curLaunchType).setDataSource(
				preparePlayerParams());
	}

	/**
	 * Reads resolution and rotation of mVideoFile. Rotation is refreshed on every call; width and
	 * height are written only when they differ, and the return value reports that. An empty path
	 * returns false without touching any field.
	 */
	private boolean loadImgInfo() {
		if (TextUtils.isEmpty(mVideoFile))
			return false;

		Point pt = VideoUtils.getVideoResolution(mVideoFile);
		int w = pt.x;
		int h = pt.y;

		mOrientation = VideoUtils.getVideoRotation(mVideoFile);

		boolean sizeChanged = (w != mOrigWidth || h != mOrigHeight);
		if (sizeChanged) {
			mOrigWidth = w;
			mOrigHeight = h;
		}

		return sizeChanged;
	}

	/**
	 * Switches to the MV tab; ignored while loading, saving or downloading so the list under a
	 * running operation does not change.
	 */
	@Click(R.id.btn_mv)
	void lovelyBtnClick() {
		if (isLoading || isSaving || isDownloading) {
			return;
		}

		if (mCurEffectType != THEME_TYPE_MV) {
			mCurEffectType = THEME_TYPE_MV;
			updateBottomView();
		}
	}

	@Click(R.id.btn_filter)
	void filterBtnClick() {
		if (isLoading || isSaving || isDownloading) {
			return;
		}

		if (mCurEffectType != THEME_TYPE_FILTER) {
			mCurEffectType = THEME_TYPE_FILTER;
			updateBottomView();
		}
	}

	// 音轨参数
	@ViewById(R.id.music_view)
	LinearLayout musicLayout;
	@ViewById(R.id.music_full_lv)
	ListView mMusicFullLv;
	@ViewById(R.id.music_lv)
	ListView mMusicLv;
	@ViewById(R.id.music_more)
	RelativeLayout mMusicMoreView;
	@ViewById(R.id.music_seekbar_view)
	RelativeLayout mSeekbarView;
	@ViewById(R.id.music_more_tv)
	TextView mMusicMoreTv;
	@ViewById(R.id.ori_voice_tv)
	TextView mOriVoiceTv;
	@ViewById(R.id.soundtrack_tv)
	TextView mSoundPercentTv;
	@ViewById(R.id.music_adjust_sb)
	SeekBar audioTrackSb;
	@ViewById(R.id.music_select_ok)
	ImageView mOkIv;
	@ViewById(R.id.music_more_full_view)
	LinearLayout mMoreMusicFullView;
	/**
	 * Injected from dimension resources of the same names.
	 */
	@DimensionRes
	float mh_thumb_dim, pef_edit_border, pef_edit_right_margin,
			pef_edit_bottom_margin, mh_hori_list_item_space;
	/**
	 * Music the user owns, interleaved with divider rows by loadMineData.
	 */
	private List<TMusicData> mMineList;
	/**
	 * Music that is not preset, shown in the more-music list; its isLocal flags are updated in
	 * place after downloads.
	 */
	private List<TMusicData> mUnPresetList;
	/**
	 * Opened in onCreate; loadLocalTemplate stores the asset and app version codes in it.
	 */
	SharedPreferences mPreferences;

	// 是否弹出音轨控制条
	boolean showMusicView;
	/**
	 * Set by saveResult so the surfaceChanged that follows the return from the result screen does
	 * not resume the engine a second time on top of playVideo.
	 */
	boolean backSave;
	/**
	 * Music seek-bar value, 0 to 100. The engine receives 100 minus it as the original-track
	 * volume: 0 sends 100, 50 sends 50.
	 */
	private int ori_progress = 0;
	/**
	 * Time showLoading(true) was last called; compared against MIN_LOADING_TIME when hiding.
	 */
	long startLoadingTime;
	/**
	 * Picks the BVideoEngine instance. -1 and 0 reload templates and music on resume and open the
	 * result screen after saving; 2 adds the app-version check and update remind; any other value,
	 * 2 included, returns the output to the caller through setDataAndFinish.
	 */
	@Extra("launch_type")
	int curLaunchType = -1;

	/**
	 * Sets up preferences, the keep-screen-on flag, design-pixel scaling and the thumbnail loader.
	 * The scaled sizes must be ready here because init, which runs after the views are injected,
	 * reads them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mPreferences = getSharedPreferences("baopai", MODE_PRIVATE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		// Design reference of 1280x720 at 320 dpi; ScaleUtils.scale converts the design-pixel
		// numbers below to this screen.
		ScaleUtils.scaleInit(this, 1280, 720, 320);
		titleBarHeight = ScaleUtils.scale(88);
		bottomHoriListViewHeight = ScaleUtils.scale(124 + 60);
		bottomButtonHeight = ScaleUtils.scale(98);
		displayAreaMargin = ScaleUtils.scale(24);
		downloadBtnWidth = ScaleUtils.scale(100);

		WindowManager wm = this.getWindowManager();
		Display dsp = wm.getDefaultDisplay();
		// Full display size; init subtracts the bars and margins from it to get the preview area.
		screenWidth = dsp.getWidth();
		screenHeight = dsp.getHeight();

		// Registered here and unregistered in onDestroy.
		registerBroadcast();
		// Thumbnail callbacks are routed to updateThumb, which runs on the UI thread.
		if (imageLoader == null) {
			imageLoader = new ImageLoader(IMG_CACHE_CAP);
			imageLoader
					.setImageLoadListener(new ImageLoader.ImageLoadListener() {
						@Override
						public void onImageLoaded(V2ResData data,
								Bitmap bitmap, int index) {
							updateThumb(data, bitmap, index);
						}
					});
		}
	}

	/**
	 * Runs in the background on each onResume for launch types -1 and 0. It reloads both lists,
	 * queues an update remind when the MV list holds a single row or the filter list eight rows,
	 * adds the "none" row at position 0 if missing, and hands over to initBottomUI on the UI
	 * thread.
	 */
	@Background
	protected void loadTemplate() {
		getMvTemplateFromDB();
		getFilterTemplateFromDB();
		// Authorisation may not have finished yet, so the remind request is queued and
		// MSG_LOAD_REMIND keeps polling until it has.
		if (mvList != null && mvList.size() == 1
				&& Utils.networkIsAvailable(MVActivity.this)) {

			if (!BTEngine.singleton().isAuth()) {
				BTEngine.singleton().doAuth(this);
			}

			mHandler.sendEmptyMessageDelayed(MSG_LOAD_REMIND,
					DELAY_LOAD_REMIND);
		}

		if (filterList != null && filterList.size() == 8
				&& BTEngine.singleton().isAuth()
				&& Utils.networkIsAvailable(MVActivity.this)) {
			mHandler.sendEmptyMessageDelayed(MSG_LOAD_REMIND,
					DELAY_LOAD_REMIND);
		}

		// existNoneFilter keeps the "none" row from being added twice.
		if (mvList != null && !existNoneFilter(mvList)) {
			ThemeDataNew data = new ThemeDataNew();
			data.isLocal = true;
			data.isEmpty = true;
			data.title = getResources().getString(R.string.no_mh);
			data.thumbId = R.drawable.ic_filter_none_video;
			data.type = 0;
			mvList.add(0, data);
		}

		if (filterList != null && !existNoneFilter(filterList)) {
			ThemeDataNew data = new ThemeDataNew();
			data.isLocal = true;
			data.isEmpty = true;
			data.title = getResources().getString(R.string.no_mh);
			data.thumbId = R.drawable.ic_filter_none;
			data.type = 14;
			filterList.add(0, data);
		}

		initBottomUI();
	}

	/**
	 * Returns true if any row is flagged isEmpty, the mark of the synthetic "none" row. Null or
	 * empty lists and null rows give false.
	 */
	private boolean existNoneFilter(List<ThemeDataNew> list) {
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				ThemeDataNew td = list.get(i);
				if (td != null && td.isEmpty) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Builds the local zip path from the part of the URL from its last slash on: a URL ending in
	 * "/packs/rain.zip" gives MV_DIR + "/rain.zip" on the MV tab. Null data or any other tab gives
	 * null.
	 */
	private String getDownloadFileName(ThemeDataNew data) {
		String filename = null;
		if (data != null) {
			String name = data.url.substring(data.url.lastIndexOf("/"));
			if (mCurEffectType == THEME_TYPE_MV) {
				filename = Config.MV_DIR + name;
			} else if (mCurEffectType == THEME_TYPE_FILTER) {
				filename = Config.FILTER_DIR + name;
			}
		}
		return filename;
	}

	private void getMvTemplateFromDB() {
		MVResDao daoMV = MVResDao.Instance();
		mvList = daoMV.queryMVResList();
	}

	private void getFilterTemplateFromDB() {
		FilterResDao daoFilter = FilterResDao.Instance();
		filterList = daoFilter.queryFilterVideoResList();
	}

	/**
	 * Links a downloaded MV to its database rows and list entry. The theme folder is the path cut
	 * at the first '-' after the last '/', or else at the last '.': "/mv/rain-2.zip" and
	 * "/mv/rain.zip" both give "/mv/rain". If TemplateManager.findMv knows no theme there nothing
	 * is updated; empty paths and negative resId are ignored.
	 */
	private void mergeLocalMV(String downloadedPath, long resId) {
		if (!TextUtils.isEmpty(downloadedPath) && resId >= 0) {
			String path = new String(downloadedPath);

			int index = -1;
			if (path.indexOf("-", path.lastIndexOf("/")) > 0) {
				index = path.indexOf("-", path.lastIndexOf("/"));
				path = path.substring(0, index);
			} else {
				index = path.lastIndexOf(".");
				path = path.substring(0, index);
			}

			String themePath = path;
			ThemeDataNew data = TemplateManager.findMv(themePath);
			if (data != null) {
				data.resId = resId;
			} else {
				return;
			}

			// Every database row with this resId gets the unpacked theme data and is marked local,
			// so the next DAO query shows it as ready.
			ArrayList<ThemeDataNew> themeDataList = MVResDao.Instance()
					.queryMVResList("resId",
							String.valueOf(resId));
			if (themeDataList != null && !themeDataList.isEmpty()) {
				for (int i = 0; i < themeDataList.size(); i++) {
					ThemeDataNew dbTheme = themeDataList.get(i);
					dbTheme.theme = data.theme;
					dbTheme.isLocal = true;
					dbTheme.mvlist = data.mvlist;

					MVResDao.Instance().update(dbTheme);
				}
			}

			// Only the first list entry with the same resId is updated in memory; applyEffect
			// reads this entry, so it must carry mvlist and theme before being applied.
			for (int i = 0; i < mvList.size(); i++) {
				ThemeDataNew themeData = mvList.get(i);
				if (data.resId == themeData.resId) {
					themeData.mvlist = data.mvlist;
					themeData.theme = data.theme;
					themeData.isLocal = true;
					break;
				}
			}
		}
	}

	/**
	 * Links a downloaded filter to its rows. The folder is derived as in mergeLocalMV, then the
	 * first file in it whose name ends in "filter" becomes the filter path. If the folder or such
	 * a file is missing, neither the database nor filterList changes.
	 */
	private void mergeLocalFilter(String downloadedPath, long resId) {
		if (!TextUtils.isEmpty(downloadedPath)) {
			String path = new String(downloadedPath);

			int index = -1;
			if (path.indexOf("-", path.lastIndexOf("/")) > 0) {
				index = path.indexOf("-", path.lastIndexOf("/"));
				path = path.substring(0, index);
			} else {
				index = path.lastIndexOf(".");
				path = path.substring(0, index);
			}

			if (!path.endsWith("/")) {
				path += "/";
			}

			File file = new File(path);
			if (file.exists()) {
				String filterTemp = null;
				if (file.isDirectory()) {
					File[] subFiles = file.listFiles();
					for (File subfile : subFiles) {
						if (subfile != null
								&& subfile.getName().endsWith("filter")) {
							filterTemp = subfile.getAbsolutePath();
							break;
						}
					}
				}

				if (TextUtils.isEmpty(filterTemp)) {
					return;
				}

				// The database row is updated only if one exists for resId; the in-memory row is
				// matched separately below.
				FilterResDao dao = FilterResDao.Instance();
				ThemeDataNew dbTheme = dao.queryFilterData(resId);
				if (dbTheme != null) {
					dbTheme.filter = filterTemp;
					dbTheme.isLocal = true;
					dao.update(dbTheme);
				}

				for (int i = 0; i < filterList.size(); i++) {
					ThemeDataNew themeData = filterList.get(i);
					if (resId == themeData.resId) {
						themeData.filter = filterTemp;
						themeData.isLocal = true;
						filterList.set(i, themeData);
						break;
					}
				}
			}
		}
	}

	@UiThread
	void updateImageView(Bitmap bm) {
		if (imageView != null) {
			imageView.setImageBitmap(bm);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	private int downloadBtnWidth;

	/**
	 * Runs once the views are injected: sizes the bars, buttons and preview, registers surface and
	 * engine callbacks, runs the launch-type-2 version check, starts loadLocalTemplate in the
	 * background and shows the loading overlay that surfaceCreated later hides.
	 */
	@AfterViews
	protected void init() {
		initTitleBar();

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) displayContainer
				.getLayoutParams();
		lp.leftMargin = displayAreaMargin;
		lp.topMargin = displayAreaMargin;
		lp.rightMargin = displayAreaMargin;
		lp.bottomMargin = displayAreaMargin;
		displayContainer.setLayoutParams(lp);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtmTopLayout
				.getLayoutParams();
		params.height = bottomHoriListViewHeight;
		mBtmTopLayout.setLayoutParams(params);

		params = (LinearLayout.LayoutParams) mBottomLayout.getLayoutParams();
		params.height = bottomButtonHeight;
		mBottomLayout.setLayoutParams(params);

		int padding = ScaleUtils.scale(36);
		mMvBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mMvBtn.setPadding(padding, 0, padding, 0);

		mFilterBtn
				.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mFilterBtn.setPadding(padding, 0, padding, 0);

		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mMvLineIv
				.getLayoutParams();
		params1.height = ScaleUtils.scale(6);
		mMvLineIv.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mFilterLineIv
				.getLayoutParams();
		params2.height = ScaleUtils.scale(6);
		mFilterLineIv.setLayoutParams(params2);

		// music editable view
		initMusicViewHeight();

		// surfaceCreated, surfaceChanged and surfaceDestroyed of this activity drive the engine
		// display from here on.
		renderView.getHolder().addCallback(this);

		int w = mOrigWidth;
		int h = mOrigHeight;

		// For 90 or 270 the stored sides are swapped so the shape matches what is shown. Example:
		// 1920x1080 stored with rotation 90 becomes 1080x1920, which is portrait, so the 480x640
		// frame is chosen.
		boolean vertical = mOrientation == 90 || mOrientation == 270;
		if (vertical) {
			w = mOrigHeight;
			h = mOrigWidth;
		}
		if (w >= h) {
			w = PREF_WIDTH;
			h = PREF_HEIGHT;
		} else {
			w = PREF_HEIGHT;
			h = PREF_WIDTH;
		}

		// Free area: screen width minus two margins, and screen height minus the title bar, list
		// bar, button bar and two margins.
		int width = screenWidth - displayAreaMargin * 2;
		int height = screenHeight - (titleBarHeight + bottomHoriListViewHeight
				+ bottomButtonHeight + displayAreaMargin * 2);
		int[] size = Utils.getFitInSize(w, h, width, height);
		// The fitted size is used only when both sides are positive; otherwise the surface keeps
		// its layout size and the engine gets neither a display size nor this listener.
		if (size[0] > 0 && size[1] > 0) {
			mSurfaceWidth = size[0];
			mSurfaceHeight = size[1];

			ViewGroup.LayoutParams params3 = renderView.getLayoutParams();
			if (params3 != null) {
				params3.width = mSurfaceWidth;
				params3.height = mSurfaceHeight;
				renderView.setLayoutParams(params3);

				params3 = imageView.getLayoutParams();
				params3.width = mSurfaceWidth;
				params3.height = mSurfaceHeight;
				imageView.setLayoutParams(params3);

				BVideoEngine.getInstance(curLaunchType).setDisplaySize(
						mSurfaceWidth, mSurfaceHeight);
				BVideoEngine.getInstance(curLaunchType).setVideoEngineListener(
						this);
			}
		}

		// application update handle
		if (curLaunchType == 2) {

			BTEngine btEngine = BTEngine.singleton();
			if (!btEngine.isAuth()) {
				btEngine.doAuth(this);
			} else {
				long cur = System.currentTimeMillis();
				long last = btEngine.getConfig().getUpdateVersionItem()
						.getUpdateTime();
				// Checks for an app update at most once per 24 hours (86,400,000 ms) since the
				// stored update time.
				if (cur - last >= 1000 * 60 * 60 * 24) {
					btEngine.getCommonMgr().checkAppVersion(
							"baopai.android",
							BTEngine.singleton().getConfig().getVersionCode());
				}
			}
		}

		// Runs in the background; the lists are refreshed from there when the resource sync ends.
		loadLocalTemplate();
		setTabBtnState();
		showLoading(true);
	}

	/**
	 * Sizes the music panel rows and fonts.
	 */
	private void initMusicViewHeight() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSeekbarView
				.getLayoutParams();
		params.height = ScaleUtils.scale(88);
		mSeekbarView.setLayoutParams(params);

		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mMusicMoreView
				.getLayoutParams();
		params1.height = ScaleUtils.scale(88);
		mMusicMoreView.setLayoutParams(params1);

		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) mMusicLv
				.getLayoutParams();
		params2.height = ScaleUtils.scale(176 * 2);
		mMusicLv.setLayoutParams(params2);

		// Consuming every touch keeps taps on the music panel from reaching the preview and lists
		// beneath it.
		musicLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});

		mOriVoiceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));
		mSoundPercentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScaleUtils.scale(30));
		mMusicMoreTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScaleUtils.scale(30));
	}

	/**
	 * Builds the engine's data source. Without a crop (camera clip or no trimRect) it passes the
	 * clip lists and recordDuration with fast off; otherwise it turns trimRect into fractions 0 to
	 * 1 of the frame and passes the trim window with fast on.
	 */
	private PlayerParam preparePlayerParams() {
		PlayerParam playerParam = new PlayerParam();
		if (mFromCamera || trimRect == null) { // 没有裁剪
			playerParam.videoList = videoList;
			playerParam.frontCameraList = isFrontCameraList;
			playerParam.orientationList = orientationList;
			playerParam.duration = recordDuration;
			playerParam.fast = false; // 是否快速预览
		} else { // 裁剪
			// 设定裁切区域
			if (ratioRect == null) {
				ratioRect = new RectF();
			}

			int w = mOrigWidth, h = mOrigHeight; // 原视频的宽高
			if (mOrientation == 90 || mOrientation == 270) { // rotated video: swap width and height
				int tp = h;
				h = w;
				w = tp;
			}

			// trimRect 裁切后的视频区域
			int l = trimRect.left;
			int t = trimRect.top;
			int r = trimRect.right;
			int b = trimRect.bottom;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0+: use the crop rect as is
				// Example: 1920x1080 with rotation 90 gives w=1080, h=1920; trimRect (0, 420,
				// 1080, 1500) becomes left 0, top 0.21875, right 1, bottom 0.78125.
				ratioRect.left = ((float) l) / ((float) w);
				ratioRect.top = ((float) t) / ((float) h);
				ratioRect.right = ((float) r) / ((float) w);
				ratioRect.bottom = ((float) b) / ((float) h);
			} else { // before Android 5.0: map the crop rect by the video rotation
				// Same example here: left t/h=0.21875, top (w-r)/w=0, right b/h=0.78125, bottom
				// (w-l)/w=1, so the rect is expressed on the stored, unrotated frame.
				if (mOrientation == 90) {
					ratioRect.left = ((float) t) / ((float) h);
					ratioRect.top = ((float) (w - r)) / ((float) w);
					ratioRect.right = ((float) b) / ((float) h);
					ratioRect.bottom = ((float) (w - l)) / ((float) w);
				} else if (mOrientation == 180) {
					ratioRect.left = ((float) (w - r)) / ((float) w);
					ratioRect.top = ((float) (h - b)) / ((float) h);
					ratioRect.right = ((float) (w - l)) / ((float) w);
					ratioRect.bottom = ((float) (h - t)) / ((float) h);
				} else if (mOrientation == 270) {
					ratioRect.left = ((float) (h - b)) / ((float) h);
					ratioRect.top = ((float) l) / ((float) w);
					ratioRect.right = ((float) (h - t)) / ((float) h);
					ratioRect.bottom = ((float) r) / ((float) w);
				} else {
					ratioRect.left = ((float) l) / ((float) w);
					ratioRect.top = ((float) t) / ((float) h);
					ratioRect.right = ((float) r) / ((float) w);
					ratioRect.bottom = ((float) b) / ((float) h);
				}
			}

			// A fresh PlayerParam is built for the crop path and also carries the current theme.
			playerParam = new PlayerParam();
			playerParam.videoList = videoList;
			playerParam.duration = trimDuration;
			playerParam.start = trimStart;
			playerParam.rt = ratioRect;
			playerParam.fast = true; // 是否快速预览
			playerParam.themeData = curThemeData;
		}

		return playerParam;
	}

	/**
	 * The flag is also stored as isPlaying, so true hides the play icon and false shows it.
	 */
	@UiThread
	void playVideo(boolean intialPos) {
		BVideoEngine.getInstance(curLaunchType).playVideo(intialPos);
		isPlaying = intialPos;
		playIcon.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	}

	/**
	 * Same as playVideo(boolean) but also sets the original-track volume; used after returning
	 * from the result screen.
	 */
	@UiThread
	void playVideo(boolean intialPos, int originAudioTrackVolume) {
		BVideoEngine.getInstance(curLaunchType).playVideo(intialPos,
				originAudioTrackVolume);
		isPlaying = intialPos;
		playIcon.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	}

	/**
	 * Opens the music panel unless loading or saving. The owned list is reloaded first so music
	 * downloaded elsewhere appears, then the label and seek bar are set from ori_progress; if that
	 * changes the bar's value, onProgressChangeOnSeekBar runs and sets fileChanged.
	 */
	@Click(R.id.iv_music)
	void launchMusic() {
		if (isLoading || isSaving)
			return;

		refreshLocalMusicAdapter();
		showMusicView(true);

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Entrance_Type", "Entrance_Music");
		Flurry.logEvent("Entr_Event", parameters);

		mSoundPercentTv.setText(String.valueOf(ori_progress)
				+ getResources().getString(R.string.str_percent_mark));
		audioTrackSb.setProgress(ori_progress);
	}

	@Click(R.id.music_select_ok)
	void okClick() {
		showMusicView(false);
	}

	/**
	 * Both the row and its label open the full downloadable-music list.
	 */
	@Click({ R.id.music_more, R.id.music_more_tv })
	void moreItemClick(View v) {
		switch (v.getId()) {
		case R.id.music_more:
		case R.id.music_more_tv:
			showMoreMusicView(true);
			break;
		}
	}

	/**
	 * Showing the full list pauses playback if it was running. Hiding it always resumes playback
	 * and sets isPlaying, whatever the state was before.
	 */
	private void showMoreMusicView(boolean show) {
		if (show) {
			if (isPlaying) {
				playIcon.setVisibility(View.VISIBLE);
				pauseVideoPlayer();
				isPlaying = false;
			}

			if (mMoreMusicFullView.getVisibility() != View.VISIBLE) {
				mMoreMusicFullView.setVisibility(View.VISIBLE);
			}
		} else {
			playIcon.setVisibility(View.GONE);
			resumeVideoPlayer();
			isPlaying = true;

			if (mMoreMusicFullView.getVisibility() == View.VISIBLE) {
				mMoreMusicFullView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The showMusicView flag lets taps on the preview, the play icon and the save button close the
	 * panel first instead of acting.
	 */
	@UiThread
	void showMusicView(boolean show) {
		showMusicView = show;

		if (show) {
			if (musicLayout.getVisibility() != View.VISIBLE) {
				musicLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (musicLayout.getVisibility() == View.VISIBLE) {
				musicLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ignored while saving. A tap on the preview toggles pause and resume; a tap on the play icon
	 * only resumes. With the music panel open, either tap just closes it.
	 */
	@Click({ R.id.renderView, R.id.playIcon })
	void playControl(View v) {
		switch (v.getId()) {
		case R.id.renderView:
			if (!isSaving) {
				if (showMusicView) {
					showMusicView(false);
				} else {
					if (isPlaying) {
						playIcon.setVisibility(View.VISIBLE);
						pauseVideoPlayer();
						isPlaying = false;
					} else {
						playIcon.setVisibility(View.GONE);
						resumeVideoPlayer();
						isPlaying = true;
					}
				}
			}
			break;
		case R.id.playIcon:
			if (!isSaving) {
				if (showMusicView) {// if the music panel is shown, close it first
					showMusicView(false);
				} else {
					playIcon.setVisibility(View.GONE);
					resumeVideoPlayer();
					isPlaying = true;
				}
			}
			break;
		}
	}

	private void initTitleBar() {
		// params
		RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) titleBar
				.getLayoutParams();
		lpTitle.height = titleBarHeight;

		titleBar.setTitle(R.string.title_video_edit);
		titleBar.setRightTool(3);
		// Save closes the music panel if open. Otherwise, when nothing is loading, saving or
		// downloading, it encodes again if anything changed or nothing was saved yet, with
		// original-track volume 100 minus ori_progress; with no change it reopens the result
		// screen for the last output.
		titleBar.setOnSaveListener(new TitleBar.OnSaveListener() {
			@Override
			public void onSave(View view) {
				if (showMusicView) {
					showMusicView(false);
				} else {
					if (!isLoading && !isSaving && !isDownloading) {
						showPlayIcon(true);
						if (fileChanged || TextUtils.isEmpty(savedPath)) {
							showSavingProgress(true);
							BVideoEngine.SaveVideoParams svp = new BVideoEngine.SaveVideoParams();
							svp.originAudioTrackVolume = 100 - ori_progress;
							svp.launchType = curLaunchType;

							BVideoEngine.getInstance(curLaunchType)
									.saveVideo(svp);
							saveStart = System.currentTimeMillis();
						} else {
							launchSaveResult(savedPath, savedUri);
						}
					}
				}
			}
		});

		// Back is ignored while the loading overlay is up.
		titleBar.setLeftTool(101);
		titleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {
			@Override
			public void onBackBao(View view) {
				if (!isLoading) {
					onBackPressed();
				}
			}
		});

		// pop music view
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar1
				.getLayoutParams();
		params.height = ScaleUtils.scale(88);

		titleBar1.setTitle(R.string.title_music_select);
		titleBar1.setLeftTool(1);
		// The second bar heads the full music list; its back closes that list and resumes
		// playback.
		titleBar1.setOnBackListener(new TitleBar.OnBackListener() {
			@Override
			public void onBack(View v) {
				showMoreMusicView(false);
			}
		});
	}

	/**
	 * Highlights the button and underline of the current tab.
	 */
	private void setTabBtnState() {
		if (mCurEffectType == THEME_TYPE_MV) {
			mMvBtn.setSelected(true);
			mMvLineIv.setSelected(true);
			mFilterBtn.setSelected(false);
			mFilterLineIv.setSelected(false);
		} else if (mCurEffectType == THEME_TYPE_FILTER) {
			mMvBtn.setSelected(false);
			mMvLineIv.setSelected(false);
			mFilterBtn.setSelected(true);
			mFilterLineIv.setSelected(true);
		}
	}

	/**
	 * Puts a loaded thumbnail into the row at position if that row is visible. Filter rows
	 * (isVideoFilter == 1) go to the filter list, others to the MV list. With first visible 3 and
	 * 5 children, positions 3 to 7 are on screen and position 5 is child 2.
	 */
	@UiThread
	void updateThumb(V2ResData data, Bitmap bitmap, int position) {
		if (data instanceof ThemeDataNew) {
			ThemeDataNew themeData = (ThemeDataNew) data;
			if (themeData.isVideoFilter == 1) {
				if (mHorListViewFilter != null) {
					View view = null;
					int first = mHorListViewFilter.getFirstVisiblePosition();
					int count = mHorListViewFilter.getChildCount();
					if (position >= first && position < (first + count)) {
						view = mHorListViewFilter.getChildAt(position - first);
					}

					if (view != null) {
						HoriListItem item = (HoriListItem) view;
						item.image.setImageBitmap(bitmap);
					}
				}
			} else {
				if (mHorListViewMV != null) {
					View view = null;
					int first = mHorListViewMV.getFirstVisiblePosition();
					int count = mHorListViewMV.getChildCount();
					if (position >= first && position < (first + count)) {
						view = mHorListViewMV.getChildAt(position - first);
					}

					if (view != null) {
						HoriListItem item = (HoriListItem) view;
						item.image.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Builds or keeps the adapters and their click listeners, then refreshes the visible tab. An
	 * adapter is rebuilt on the first call and whenever Utils.equals reports the list differs from
	 * the onPause snapshot, so resuming with unchanged lists keeps the adapters and their
	 * selection.
	 */
	@UiThread
	protected void initBottomUI() {
		setTabBtnState();

		if (mvListBack == null || !Utils.equals(mvListBack, mvList)) {
			mAdapterMV = new HorizontalListViewAdapter(this, mvList,
					TYPE_REFRESH_HLV_FILTER);
			mAdapterMV.setImageLoader(imageLoader);
			mHorListViewMV.setAdapter(mAdapterMV);
			mAdapterMV.setSelectIndex(mCurMVIndex);
			mHorListViewMV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long l) {
					// Clicks are dropped while loading or saving, before the surface exists, or on
					// the row already selected.
					if (isLoading || mSelMVIndex == position || isSaving
							|| !surfaceCreated) {
						return;
					}

					// 处理美化下音轨音量问题
					if (position == 0) {
						// Choosing "none" drops any music and sets ori_progress to 0, so the
						// original track is sent at volume 100.
						mCurMusicIdx = -1;
						mCurMusicData = null;
						ori_progress = 0;
					}

					ThemeDataNew dataTemp = mvList.get(position);
					// A local theme is applied at once; a different theme raises the loading
					// overlay, which the MSG_VIDEO_EFFECT callback lowers. Any theme other than
					// "none" resets the music split to 50.
					if (dataTemp.isLocal) {
						mSelMVIndex = position;
						applyAfterDownloaded = false;
						// clear the filter selection
						mCurFilterIndex = 0;

						mAdapterMV.setSelectIndex(position);
						mAdapterMV.notifyDataSetChanged();

						if (position != 0) {
							ori_progress = 50;
						}

						if (mCurMVIndex != mSelMVIndex) {
							curThemeData = dataTemp;
							mCurMVIndex = mSelMVIndex;
							showLoading(true);
							BVideoEngine.getInstance(curLaunchType)
									.applyVideoEffect(curThemeData, null,
											100 - ori_progress, 0);

							// find Current music
							findCurMusicData(curThemeData.musicId);
						}

						playIcon.setVisibility(View.GONE);
						isPlaying = true;
					} else {
						// A non-local theme is downloaded first: only one download may run and the
						// network must be up. applyAfterDownloaded makes the completion handler
						// apply it.
						if (isDownloading) {
							showToastShort(R.string.download_not_finished);
							return;
						}

						mSelMVIndex = position;
						mAdapterMV.setSelectIndex(position);
						mAdapterMV.notifyDataSetChanged();
						if (!Utils.networkIsAvailable(MVActivity.this)) {
							CommonUI.showError(MVActivity.this, 200);
							return;
						}

						applyAfterDownloaded = true;
						curDownloadIndex = position;
						DownloadTemplate(dataTemp, position);
					}

					// Reached only when the click was accepted; marks the edit so saving encodes
					// again, and drops the kept volume.
					fileChanged = true;
					needKeepVol = false;
				}
			});
		}

		// The filter adapter is rebuilt under the same rule as the MV one.
		if (filterListBack == null || !Utils.equals(filterListBack, filterList)) {
			mAdapterFilter = new HorizontalListViewAdapter(this, filterList,
					TYPE_REFRESH_HLV_FILTER);
			mAdapterFilter.setImageLoader(imageLoader);
			mHorListViewFilter.setAdapter(mAdapterFilter);
			mAdapterFilter.setSelectIndex(mCurFilterIndex);
			mHorListViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long l) {
					if (isLoading || mCurFilterIndex == position || isSaving
							|| !surfaceCreated) {
						return;
					}

					// 去除音量
					if (mCurMVIndex > 0) {
						// Music linked to an applied theme is dropped when a filter is chosen over
						// it; music picked while a filter or nothing was applied is kept.
						mCurMusicIdx = -1;
						mCurMusicData = null;
						ori_progress = 0;
					}

					final int indexTemp = position;
					ThemeDataNew data = filterList.get(position);
					// A local filter clears the MV selection and is applied with the current music
					// path and volume as effect type 1.
					if (data.isLocal) {
						applyAfterDownloaded = false;
						curThemeData = data;
						mCurFilterIndex = indexTemp;
						// clear the mv selection
						mCurMVIndex = 0;
						mSelMVIndex = 0;
						showLoading(true);

						mAdapterFilter.setSelectIndex(position);
						mAdapterFilter.notifyDataSetChanged();

						String musicPath = null;
						if (mCurMusicData != null) {
							musicPath = mCurMusicData.localPath;
						}

						BVideoEngine.getInstance(curLaunchType)
								.applyVideoEffect(curThemeData, musicPath,
										100 - ori_progress, 1);

						playIcon.setVisibility(View.GONE);
						isPlaying = true;
					} else {
						// A non-local filter is downloaded; the applied indices change only after
						// the network check passes, so a failed check leaves them as they were.
						if (isDownloading) {
							showToastShort(R.string.download_not_finished);
							return;
						}

						mAdapterFilter.setSelectIndex(position);
						mAdapterFilter.notifyDataSetChanged();
						if (!Utils.networkIsAvailable(MVActivity.this)) {
							CommonUI.showError(MVActivity.this, 200);
							return;
						}

						curThemeData = data;
						mCurFilterIndex = indexTemp;
						// clear the mv selection
						mCurMVIndex = 0;
						mSelMVIndex = 0;
						curDownloadIndex = mCurFilterIndex;
						applyAfterDownloaded = true;
						DownloadTemplate(curThemeData, indexTemp);
					}

					fileChanged = true;
					needKeepVol = false;
				}
			});
		}

		updateBottomView();
	}

	/**
	 * Rebinds only the adapter of the visible tab.
	 */
	@UiThread
	void refreshAdapter() {
		if (mCurEffectType == THEME_TYPE_MV && mAdapterMV != null) {
			mAdapterMV.setData(mvList);
			mAdapterMV.notifyDataSetChanged();
		} else if (THEME_TYPE_FILTER == mCurEffectType && mAdapterFilter != null) {
			mAdapterFilter.setData(filterList);
			mAdapterFilter.notifyDataSetChanged();
		}
	}

	/**
	 * Downloads the zip for a theme or filter at position. It refuses while loading or
	 * downloading, resets the isMvDownloaded/isMusicDownloaded pair, and for an MV whose linked
	 * music is not local starts DownloadMusic alongside. Whichever half finishes last applies the
	 * theme if applyAfterDownloaded is still set.
	 */
	private void DownloadTemplate(final ThemeDataNew data, final int position) {
		if (isLoading || isDownloading) {

			return;
		}

		isDownloading = true;
		isMvDownloaded = false;
		isMusicDownloaded = true;
		// musicId 0 means the theme has no linked music, so isMusicDownloaded stays true and the
		// theme can apply as soon as its zip is ready.
		if (mCurEffectType == THEME_TYPE_MV && data.musicId != 0) {
			ArrayList<TMusicData> musicDataList = MusicTemplateDao.Instance()
					.queryMusicList("musicId",
							String.valueOf(data.musicId));
			if (musicDataList != null && !musicDataList.isEmpty()) {
				TMusicData musicData = musicDataList.get(0);
				if (musicData != null) {
					if (musicData.isLocal) {
						isMusicDownloaded = true;
					} else {
						isMusicDownloaded = false;
						DownloadMusic(musicData);
					}
				}
			}
		}

		DownloadFileThread.OnDownloadListener l = new DownloadFileThread.OnDownloadListener() {
			@Override
			public void onDownload(int result, Bitmap bitmap, String url,
					String localPath) {
				BTLog.e(TAG, "onDownload result = " + result + ", url = " + url
						+ ", localPath = " + localPath);
				// Result 0 means success; any other value is shown as an error code.
				if (result == 0) {
					try {
						File downloadedFile = new File(localPath);
						// The target folder follows the tab shown when the download ends. The zip
						// is deleted only after a successful unzip; failures are printed and
						// processing continues.
						if (mCurEffectType == THEME_TYPE_MV) {
							Utils.unZipFile(downloadedFile, Config.MV_DIR + "/");

						} else if (mCurEffectType == THEME_TYPE_FILTER) {
							Utils.unZipFile(downloadedFile, Config.FILTER_DIR
									+ "/");
						}
						downloadedFile.delete();
					} catch (ZipException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Row views and the merge are handled on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							View view = null;
							int effectPos = -1;
							if (mCurEffectType == THEME_TYPE_MV) {
								int first = mHorListViewMV
										.getFirstVisiblePosition();
								int count = mHorListViewMV.getChildCount();

								if (position >= first
										&& position < (first + count)) {
									view = mHorListViewMV.getChildAt(position
											- first);
								}
								effectPos = position;
							} else if (mCurEffectType == THEME_TYPE_FILTER) {
								int first = mHorListViewFilter
										.getFirstVisiblePosition();
								int count = mHorListViewFilter.getChildCount();
								if (position >= first
										&& position < (first + count)) {
									view = mHorListViewFilter
											.getChildAt(position - first);
								}
								effectPos = position;
							}

							if (view != null) {
								HoriListItem item = (HoriListItem) view;
								item.showProgress(false);
							}

							// Merging makes the list entry local so applyEffect reads its unpacked
							// data.
							if (!TextUtils.isEmpty(localPath)) {
								if (mCurEffectType == THEME_TYPE_MV) {
									mergeLocalMV(localPath, data.resId);

									Map<String, String> parameters = new HashMap<String, String>();
									parameters.put("MV_download", data.title);
									Flurry.logEvent("MV_Event",
											parameters);
								} else if (mCurEffectType == THEME_TYPE_FILTER) {
									mergeLocalFilter(localPath, data.resId);

									Map<String, String> parameters = new HashMap<String, String>();
									parameters.put("Filter_download",
											data.title);
									Flurry.logEvent("Filter_Event",
											parameters);
								}
							}

							// Marks the theme half done; DownloadMusic's listener checks this
							// flag.
							isMvDownloaded = true;

							if (applyAfterDownloaded) {
								if (mCurEffectType == THEME_TYPE_MV) {
									// While linked music is still downloading nothing is applied
									// here; the music listener applies the theme when it finishes.
									// A newly applied theme resets the music split to 50.
									if (isMusicDownloaded) {
										mCurFilterIndex = 0;
										curThemeData = data;
										mCurMVIndex = position;

										showLoading(true);
										ori_progress = 50;
										applyEffect(effectPos);
										applyAfterDownloaded = false;
									}
								} else {
									// Filters have no linked music, so they apply directly and the
									// MV selection is cleared.
									showLoading(true);
									mCurMVIndex = 0;
									mSelMVIndex = 0;
									applyEffect(effectPos);
								}
							}
							refreshAdapter();
						}
					});
				} else {
					// On failure the visible list is rebound before the error is shown.
					refreshAdapter();
					CommonUI.showError(MVActivity.this, result);
				}

				// Cleared on the listener's thread after the UI work has been handed to
				// runOnUiThread, so a new download can start.
				isDownloading = false;
			}

			// Updates the row being downloaded on the UI thread; the row's identification must
			// match the list entry at position, so a recycled view showing another item has its
			// progress hidden instead.
			@Override
			public void onProgress(String url, String localPath,
					int downloadedSize, int totalSize) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View view = null;
						ThemeDataNew data = null;
						if (mCurEffectType == THEME_TYPE_MV) {
							int first = mHorListViewMV
									.getFirstVisiblePosition();
							int count = mHorListViewMV.getChildCount();
							if (position >= first
									&& position < (first + count)) {
								view = mHorListViewMV.getChildAt(curDownloadIndex
										- first);
							}

							if (mvList != null) {
								data = mvList.get(position);
							}
						} else if (mCurEffectType == THEME_TYPE_FILTER) {
							int first = mHorListViewFilter
									.getFirstVisiblePosition();
							int count = mHorListViewFilter
									.getLastVisiblePosition();
							if (position >= first
									&& position < (first + count)) {
								view = mHorListViewFilter
										.getChildAt(curDownloadIndex - first);
							}

							if (filterList != null) {
								data = filterList.get(position);
							}
						}

						if (view != null) {
							HoriListItem item = (HoriListItem) view;
							if (item.downloadIcon.getVisibility() == View.VISIBLE) {
								item.setDownloaded(true);
							}

							if (data != null) {
								if (data.identification
										.equals(item.identification)) {
									// Example: 512 of 2048 bytes gives (512/2048)*100 = 25.
									int progress = (int) ((downloadedSize * 1.0f / totalSize) * 100f);
									item.showProgress(true);
									item.setProgress(progress);
								} else {
									item.showProgress(false);
								}
							}
						}
					}
				});
			}
		};

		mDownloadThread = new DownloadFileThread(data.url,
				getDownloadFileName(data), false, l);
		mDownloadThread.start();
	}

	/**
	 * Downloads the music linked to a theme. On success it marks the music local in the database
	 * and in mUnPresetList, and if the theme zip is already done and auto-apply is still wanted on
	 * the MV tab, applies the theme at curDownloadIndex with the split reset to 50.
	 */
	private void DownloadMusic(final TMusicData data) {
		DownloadFileThread.OnDownloadListener musicListener = new DownloadFileThread.OnDownloadListener() {
			@Override
			public void onDownload(int result, Bitmap bitmap, String url,
					String localPath) {
				if (result == 0) {
					isMusicDownloaded = true;

					if (!TextUtils.isEmpty(localPath)) {
						MusicTemplateDao.Instance().updateLocalState(
								data.musicId, 1);

						for (int i = 0; i < mUnPresetList.size(); i++) {
							TMusicData musicData = mUnPresetList.get(i);
							if (data.musicId == musicData.musicId) {
								musicData.isLocal = true;
								break;
							}
						}

						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("Music_download", data.title);
						Flurry.logEvent("Music_Event", parameters);
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (applyAfterDownloaded && isMvDownloaded
									&& mCurEffectType == THEME_TYPE_MV) {
								mCurFilterIndex = 0;
								mCurMVIndex = curDownloadIndex;
								showLoading(true);
								ori_progress = 50;
								applyEffect(curDownloadIndex);
								applyAfterDownloaded = false;
								refreshAdapter();
							}
						}
					});
				} else {
					CommonUI.showError(MVActivity.this, result);
				}
			}

			@Override
			public void onProgress(String url, String localPath,
					int downloadedSize, int totalSize) {
			}
		};

		// Shares mMusicDownloadThread with the more-list download, so onBackPressed cancels the
		// one started last.
		mMusicDownloadThread = new DownloadFileThread(data.url,
				data.localPath, false, musicListener);
		mMusicDownloadThread.start();
	}

	/**
	 * Refreshes the tab buttons, re-reads the visible list from the database when its size
	 * changed, restores the selection and shows only the matching list.
	 */
	private void updateBottomView() {

		setTabBtnState();

		switch (mCurEffectType) {
		case THEME_TYPE_MV:
			if (mAdapterMV != null) {
				checkMvData();

				mAdapterMV.setSelectIndex(mCurMVIndex);
				mAdapterMV.notifyDataSetChanged();
			}

			mHorListViewMV.setVisibility(View.VISIBLE);
			mHorListViewFilter.setVisibility(View.GONE);
			break;
		case THEME_TYPE_FILTER:
			if (mAdapterFilter != null) {
				checkFilterData();

				mAdapterFilter.setSelectIndex(mCurFilterIndex);
				mAdapterFilter.notifyDataSetChanged();
			}

			mHorListViewMV.setVisibility(View.GONE);
			mHorListViewFilter.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Compares the adapter count with the stored count plus one for the "none" row: with 5 stored
	 * themes the adapter holds 6 and nothing changes; after a sixth is stored the list is replaced
	 * and the "none" row added again.
	 */
	private void checkMvData() {
		List<ThemeDataNew> mvListTemp = MVResDao.Instance().queryMVResList();
		if (mAdapterMV.getCount() != mvListTemp.size() + 1) {
			mvList = mvListTemp;
			if (!existNoneFilter(mvList)) {
				ThemeDataNew data = new ThemeDataNew();
				data.type = 0;
				data.isLocal = true;
				data.isEmpty = true;
				data.title = getResources().getString(R.string.no_mh);
				data.thumbId = R.drawable.ic_filter_none_video;
				mvList.add(0, data);
			}

			mAdapterMV.setData(mvList);
			mAdapterMV.notifyDataSetChanged();
		}
	}

	/**
	 * Same size check as checkMvData, for the filter list.
	 */
	private void checkFilterData() {
		List<ThemeDataNew> filterListTemp = FilterResDao.Instance()
				.queryFilterVideoResList();
		if (mAdapterFilter.getCount() != filterListTemp.size() + 1) {
			filterList = filterListTemp;
			if (!existNoneFilter(filterList)) {
				ThemeDataNew data = new ThemeDataNew();
				data.isLocal = true;
				data.isEmpty = true;
				data.title = getResources().getString(R.string.no_mh);
				data.thumbId = R.drawable.ic_filter_none;
				data.type = 14;

				filterList.add(0, data);
			}

			mAdapterFilter.setData(filterList);
			mAdapterFilter.notifyDataSetChanged();
		}
	}

	@UiThread
	void showImageViewCover(boolean show) {
		if (imageView != null) {
			imageView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Applies the entry at currPos of the visible tab's list. For an MV it looks up the linked
	 * music, refreshes an open music panel and sends no music path; for a filter it sends the
	 * current music. The effect type sent is mCurEffectType.
	 */
	void applyEffect(int currPos) {
		String musicPath = null;

		if (mCurEffectType == THEME_TYPE_MV) {
			curThemeData = mvList.get(currPos);

			// When the theme has no linked music, or none is found, mCurMusicData keeps its
			// previous value.
			findCurMusicData(curThemeData.musicId);

			if (showMusicView) {
				refreshLocalMusicAdapter();
				mSoundPercentTv
						.setText(String.valueOf(ori_progress)
								+ getResources().getString(
										R.string.str_percent_mark));
				audioTrackSb.setProgress(ori_progress);
			}

		} else if (THEME_TYPE_FILTER == mCurEffectType) {
			curThemeData = filterList.get(currPos);
			if (mCurMusicData != null) {
				musicPath = mCurMusicData.localPath;
			}
		}

		BVideoEngine.getInstance(curLaunchType).applyVideoEffect(curThemeData,
				musicPath, 100 - ori_progress, mCurEffectType);

		showPlayIcon(false);
	}

	/**
	 * Detaches the engine from the display; called when leaving via back and again in onDestroy.
	 */
	private void releaseEngine() {
		BVideoEngine.getInstance(curLaunchType).unInitDisplayContext();
	}

	/**
	 * Confirmation before leaving with an unsaved result. Confirming deletes the temp photo, sets
	 * photoSaved and calls onBackPressed again, which then takes the normal exit path.
	 */
	private void showQuitDlg() {
		MessageDialog dialog = new MessageDialog(this, 0);
		dialog.setTitle(getResources().getString(R.string.str_prompt));
		dialog.setMessage(this.getResources().getString(
				R.string.str_sure_to_giveup_change));
		dialog.setPositive(this.getResources().getString(R.string.ok));
		dialog.setNegative(this.getResources().getString(R.string.cancel));
		dialog.setOnBtnListener(new MessageDialog.MessageListener() {
			@Override
			public void onPositive(String valuse) {
				Utils.deleteTempPhoto();
				photoSaved = true;
				onBackPressed();
			}

			@Override
			public void onNegative() {
			}

			@Override
			public void onCancel() {
			}
		});

		dialog.show();
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		// Re-enters showLoading(false), which either hides the overlay or schedules another retry.
		case MSG_HIDE_LOADING:
			showLoading(false);
			break;

		// Both loadTemplate conditions may queue this message; once authorised, pending copies are
		// removed so the remind request is sent once.
		case MSG_LOAD_REMIND:
			if (BTEngine.singleton().isAuth()) {
				mHandler.removeMessages(MSG_LOAD_REMIND);
				BTEngine.singleton().getCommonMgr().remindUpdate();
			} else {
				mHandler.sendEmptyMessageDelayed(MSG_LOAD_REMIND,
						DELAY_LOAD_REMIND);
			}
			break;
		}
	}

	/**
	 * Shows the error type and, when exit is set, finishes the activity.
	 */
	private void notifyError(int errType, boolean exit) {
		CommonUI.showError(this, "error = " + errType);
		if (exit) {
			finish();
		}
	}

	/**
	 * Resumes with the kept-volume flag and the volume derived from ori_progress.
	 */
	private void resumeVideoPlayer() {
		BVideoEngine.getInstance(curLaunchType).resumeVideo(needKeepVol,
				100 - ori_progress);
	}

	private void pauseVideoPlayer() {
		BVideoEngine.getInstance(curLaunchType).pauseVideo();
	}

	/**
	 * Resumes the engine only on a valid surface; otherwise surfaceChanged tries again once the
	 * surface exists.
	 */
	private void resumeVideoEngine() {
		if (renderView != null) {
			boolean vld = renderView.getHolder().getSurface().isValid();
			BTLog.e(TAG, "resume render surface is valid = " + vld);
			if (vld) {
				BVideoEngine.getInstance(curLaunchType).resumeVideoEngine(
						isPlaying, renderView.getHolder());
			}
		}
	}

	private void suspendVideoEngine() {
		BVideoEngine.getInstance(curLaunchType).suspendVideoEngine();
	}

	/**
	 * Resumes the engine before the lists reload; only launch types -1 and 0 reload templates and
	 * music in the background.
	 */
	@Override
	protected void onResume() {
		BTLog.e(TAG, "life-cycle onResume");
		isPaused = false;
		resumeVideoEngine();
		if (curLaunchType == -1
				|| curLaunchType == 0) {
			loadTemplate();
			loadMusic();
		}
		super.onResume();
	}

	/**
	 * Stops any pending auto-apply. During a save it aborts the save (the engine later reports
	 * MSG_VIDEO_SAVE_QUIT), shows the play icon and clears playerInited so the next surfaceCreated
	 * starts the player; otherwise it suspends the engine. The lists are snapshotted for
	 * initBottomUI.
	 */
	@Override
	protected void onPause() {
		BTLog.e(TAG, "life-cycle onPause");
		applyAfterDownloaded = false;
		isPaused = true;
		if (isSaving) {
			isVideoSaveQuiting = true;
			BVideoEngine.getInstance(curLaunchType).quitSaveVideo();
			showPlayIcon(true);

			// reset flag with pause
			needKeepVol = true;
			isPlaying = false;
			playerInited = false;
		} else {
			suspendVideoEngine();
		}

		mvListBack = mvList;
		filterListBack = filterList;

		super.onPause();
	}

	/**
	 * Handled in layers: the full music list closes first, then the music panel, then an unsaved
	 * result asks for confirmation. A running save is aborted and the screen stays; otherwise
	 * downloads are cancelled, the overlay hidden and the engine released before leaving.
	 */
	@Override
	public void onBackPressed() {
		BTLog.e(TAG, "life-cycle onBackPressed");

		if (mMoreMusicFullView.getVisibility() == View.VISIBLE) {
			showMoreMusicView(false);
		} else if (musicLayout.getVisibility() == View.VISIBLE) {
			showMusicView(false);
		} else {
			if (!photoSaved) {
				showQuitDlg();
			} else {
				if (isSaving) {
					isVideoSaveQuiting = true;
					BVideoEngine.getInstance(curLaunchType).quitSaveVideo();
				} else {
					if (mDownloadThread != null) {
						mDownloadThread.cancel();
						mDownloadThread = null;
					}

					if (mMusicDownloadThread != null) {
						mMusicDownloadThread.cancel();
						mMusicDownloadThread = null;
					}

					showLoading(false);

					releaseEngine();
					super.onBackPressed();
				}
			}
		}
	}

	/**
	 * Unregisters the saved receiver, frees thumbnail memory and releases the engine.
	 */
	@Override
	public void onDestroy() {
		BTLog.e(TAG, "life-cycle onDestroy");
		if (receiveBroadCast != null) {
			unregisterReceiver(receiveBroadCast);
			receiveBroadCast = null;
		}

		if (imageLoader != null) {
			imageLoader.release();
		}

		releaseEngine();
		super.onDestroy();
	}

	// surface lifecycle
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Attaches the engine to the new surface. Playback starts only the first time, or after
		// onPause cleared playerInited, using the current isPlaying. The loading overlay raised in
		// init is hidden here, after its minimum time.
		BTLog.e(TAG, "life-cycle surfaceCreated");

		surfaceCreated = true;
		BVideoEngine.getInstance(curLaunchType).initDisplayContext(
				renderView.getHolder());
		if (!playerInited) {
			playVideo(isPlaying);
			playerInited = true;
		}
		showLoading(false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		BTLog.e(TAG, "life-cycle surfaceChanged format = " + format
				+ ", width = " + width + ", height = " + height);

		// After returning from the result screen saveResult has already restarted playback, so one
		// resume is skipped and the flag cleared.
		if (backSave) {
			backSave = false;
		} else {
			resumeVideoEngine();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the lists from initBottomUI ignore clicks until a new surface
		// exists.
		surfaceCreated = false;
		BTLog.e(TAG, "life-cycle surfaceDestroyed");
	}

	/**
	 * Uses the same overlay as loading but with the percentage text shown. isSaving is set and
	 * cleared here, and the text starts at 0%.
	 */
	@UiThread
	void showSavingProgress(boolean show) {
		if (mProgress == null) {
			return;
		}

		if (show) {
			isSaving = true;
			mProgress.setVisibility(View.VISIBLE);
			mProgressTv.setVisibility(View.VISIBLE);

			mCurrentProgress = 0;
			String str = getResources().getString(R.string.video_saving) + " "
					+ mCurrentProgress + "%";
			mProgressTv.setText(str);

			if (mSavingAnim != null && mProgressIv != null) {
				mProgressIv.startAnimation(mSavingAnim);
			}
		} else {
			if (mProgressIv != null) {
				mProgressIv.clearAnimation();
			}
			mProgress.setVisibility(View.GONE);
			isSaving = false;
		}
	}

	/**
	 * Loading overlay with a minimum visible time. Showing records the time and starts the
	 * animation if the overlay was hidden. Hiding early retries every 50 ms: shown at 0 ms and
	 * hidden at 300 ms, retries run until about 1000 ms, then isLoading is cleared and the overlay
	 * hides.
	 */
	@UiThread
	void showLoading(boolean show) {
		if (mProgress == null) {
			return;
		}

		if (show) {
			isLoading = true;
			startLoadingTime = System.currentTimeMillis();
			if (mProgress.getVisibility() == View.GONE
					|| mProgress.getVisibility() == View.INVISIBLE) {
				mProgress.setVisibility(View.VISIBLE);
				if (mProgressTv != null) {
					mProgressTv.setVisibility(View.GONE);
				}

				if (mLoadingAnim != null && mProgressIv != null) {
					mProgressIv.startAnimation(mLoadingAnim);
				}
			}
		} else {
			if (System.currentTimeMillis() - startLoadingTime < MIN_LOADING_TIME) {
				// Only one retry message is kept pending.
				mHandler.removeMessages(MSG_HIDE_LOADING);
				mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, 50);
			} else {
				isLoading = false;

				if (mProgressIv != null) {
					mProgressIv.clearAnimation();
				}

				if (mProgress.getVisibility() == View.VISIBLE) {
					mProgress.setVisibility(View.GONE);
				}
			}
		}
	}

	ReceiveBroadCast receiveBroadCast = null;

	/**
	 * Listens for the action this activity sends after each save, so photoSaved turns true.
	 */
	private void registerBroadcast() {
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_video_saved");
		registerReceiver(receiveBroadCast, filter);
	}

	/**
	 * Keeps isPlaying the opposite of the icon's visibility.
	 */
	@UiThread
	void showPlayIcon(boolean show) {
		if (playIcon != null) {
			playIcon.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		isPlaying = !show;
	}

	@Override
	public void callback(int msg, Object data) {
		switch (msg) {
		// save progress
		case 4:
			if (data != null
					&& data instanceof BVideoEngine.VideoProducerParams) {
				BVideoEngine.VideoProducerParams vpp = (BVideoEngine.VideoProducerParams) data;
				// Rounds to the nearest percent and caps at 100: 37 of 150 gives 37/1.5 + 0.5 =
				// 25.17, stored as 25. The text is posted only when the percent changes.
				int progressX = (int) (vpp.currProgress / (vpp.totalProgress / 100f) + 0.5);
				if (progressX > 100) {
					progressX = 100;
				}

				BTLog.e(TAG, "progressX = " + progressX);
				if (progressX != mCurrentProgress) {
					mCurrentProgress = progressX;
					mHandler.post(mSetProgress);
				}
			}
			break;

		// 完成
		case 6:
			// A completion after an aborted save is ignored. Otherwise the producer is released,
			// the overlay hidden, the file passed to CommonUtils.scanFileAsync and the saved
			// broadcast sent; then launch types -1 and 0 open the result screen and others return
			// the output. Exceptions here are swallowed.
			if (!isVideoSaveQuiting) {
				BVideoEngine.getInstance(curLaunchType).unInitVideoProducer();
				BTLog.e(TAG, "video save time = "
						+ (System.currentTimeMillis() - saveStart) + "ms");
				showSavingProgress(false);
				if (data != null
						&& data instanceof BVideoEngine.OutputVideoParams) {
					try {
						BVideoEngine.OutputVideoParams ovp = (BVideoEngine.OutputVideoParams) data;
						CommonUtils.scanFileAsync(MVActivity.this, ovp.path);
						sendSavedBroadcast();

						if (curLaunchType == -1
								|| curLaunchType == 0) {
							launchSaveResult(ovp.path,
									Uri.fromFile(new File(ovp.path)));
						} else {
							setDataAndFinish(ovp);
						}
					} catch (Exception e) {
					}
				}
			}
			break;

		case BVideoEngine.MSG_VIDEO_SAVE_QUIT:
			showSavingProgress(false);
			mCurrentProgress = 0;

			// After an aborted save, playback restarts unless the activity is paused, and the
			// abort flag is cleared so later completions count again.
			if (!isPaused) {
				playVideo(false);
			}
			isVideoSaveQuiting = false;
			break;
		// A TException from the save hides the saving overlay so the screen is usable again.
		case BVideoEngine.MSG_VIDEO_SAVE:
			if (data instanceof TException) {
				showSavingProgress(false);
			}
			break;
		// Effect applied: playback is shown as running and the loading overlay is released.
		case BVideoEngine.MSG_VIDEO_EFFECT:
			showPlayIcon(false);
			showLoading(false);
			break;
		}
	}

	/**
	 * Last saved output; with no edits since, the save button reopens the result screen with these
	 * instead of encoding again.
	 */
	private Uri savedUri;
	private String savedPath;
	/**
	 * Set by accepted list clicks, music picks and seek-bar changes; cleared when the result
	 * screen opens.
	 */
	private boolean fileChanged = false;
	/**
	 * Whether a finished download should also be applied; cleared by onPause and by picking a
	 * local item.
	 */
	boolean applyAfterDownloaded = true;

	/**
	 * Set when a save is aborted so the engine's completion event is ignored until
	 * MSG_VIDEO_SAVE_QUIT clears it.
	 */
	boolean isVideoSaveQuiting;
	/**
	 * Start of the current save, logged with the elapsed time on completion.
	 */
	long saveStart;

	/**
	 * Posted to the handler from callback so the percentage text updates on the UI thread.
	 */
	private final Runnable mSetProgress = new Runnable() {
		@Override
		public void run() {
			if (mProgressTv != null) {
				String str = getResources().getString(R.string.video_saving)
						+ " " + mCurrentProgress + "%";
				mProgressTv.setText(str);
			}
		}
	};

	/**
	 * Also received by this activity's own ReceiveBroadCast.
	 */
	private void sendSavedBroadcast() {
		Intent intent = new Intent();
		intent.setAction("action_video_saved");
		sendBroadcast(intent);
	}

	/**
	 * Stores the output before starting the result screen for REQUEST_CODE_SAVE, and clears
	 * fileChanged so a second save with no edits reuses it.
	 */
	private void launchSaveResult(String path, Uri uri) {
		Intent intent = new Intent(this, SaveResultActivity_.class);
		savedPath = path;
		savedUri = uri;
		intent.putExtra("filename", savedPath);
		intent.putExtra("uri", savedUri.toString());
		intent.putExtra("key_is_video", true);
		startActivityForResult(intent, REQUEST_CODE_SAVE);
		fileChanged = false;
	}

	/**
	 * Hands the output to the caller through the QbbMgr singleton: each list is cleared and given
	 * this one entry, and the result intent itself carries no extras. Null input returns without
	 * setting a result.
	 */
	private void setDataAndFinish(
			BVideoEngine.OutputVideoParams outputVideoParams) {
		if (outputVideoParams == null) {
			return;
		}

		Intent it = new Intent();

		QbbMgr.getInstance().mSavedPathList.clear();
		QbbMgr.getInstance().mSavedPathList.add(outputVideoParams.path);

		QbbMgr.getInstance().mWidthList.clear();
		QbbMgr.getInstance().mWidthList.add(outputVideoParams.width);

		QbbMgr.getInstance().mHeightList.clear();
		QbbMgr.getInstance().mHeightList.add(outputVideoParams.height);

		QbbMgr.getInstance().mDurationList.clear();
		QbbMgr.getInstance().mDurationList.add(outputVideoParams.duration);

		QbbMgr.getInstance().mCreateTimeList.clear();
		QbbMgr.getInstance().mCreateTimeList.add(outputVideoParams.createTime);

		setResult(RESULT_OK, it);
		finish();
	}

	/**
	 * Runs for any result code. backSave makes the following surfaceChanged skip its resume, since
	 * playback restarts here with the current volume.
	 */
	@OnActivityResult(REQUEST_CODE_SAVE)
	void saveResult(int result) {
		BTLog.e(TAG, "life-cycle saveResult resultCode = " + result);

		backSave = true;
		playVideo(true, 100 - ori_progress);
	}

	// 音轨部分
	boolean isMusicDownloaded = false;
	/**
	 * Together with isMusicDownloaded, records which half of a theme download has finished.
	 */
	boolean isMvDownloaded = false;
	/**
	 * Starts true so the first surfaceCreated begins playback.
	 */
	private boolean isPlaying = true;

	/**
	 * Runs in the background: reads owned and non-preset music, interleaves dividers and builds
	 * fresh adapters on the UI thread.
	 */
	@Background
	protected void loadMusic() {
		getMineMusicFromDB();
		getUnPresetMusicFromDB();

		loadMineData();
		initListView();
	}

	private void getMineMusicFromDB() {
		mMineList = MusicTemplateDao.Instance().queryMusicTemplateList(
				"isLocal", "1");
	}

	private void getUnPresetMusicFromDB() {
		mUnPresetList = MusicTemplateDao.Instance().queryMusicList(
				"isPreset", "0");
	}

	/**
	 * Places a divider row after each owned item: [A, B] becomes [A, divider, B, divider].
	 * Positions in mMineList therefore count the dividers. A null or empty list is left as it is.
	 */
	private void loadMineData() {
		ArrayList<TMusicData> musicList = new ArrayList<TMusicData>();
		if (mMineList != null && !mMineList.isEmpty()) {
			for (int i = 0; i < mMineList.size(); i++) {
				TMusicData data = mMineList.get(i);
				musicList.add(data);

				musicList.add(new TMusicData(TYPE_ITEM_DIVIDE));
			}
			mMineList = musicList;
		}
	}

	/**
	 * Creates both music adapters. Tapping an owned row selects it, resets the split to 50, clears
	 * its new-download mark in memory and in the database, and applies it; taps are ignored while
	 * loading or on the current row.
	 */
	@UiThread
	protected void initListView() {
		mAdapterMine = new MusicMineAdapter(this);
		mAdapterMine.setSelectIndex(mCurMusicIdx);
		mMusicLv.setAdapter(mAdapterMine);
		mMusicLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isLoading || mCurMusicIdx == position) {
					return;
				}

				applyAfterDownloaded = false;
				ori_progress = 50;
				audioTrackSb.setProgress(ori_progress);

				// 重置选定项
				mCurMusicIdx = position;
				mCurMusicData = mMineList.get(position);

				if (mCurMusicData.isNewDownload) {
					mCurMusicData.isNewDownload = false;

					MusicTemplateDao.Instance().updateNewDownload(
							mCurMusicData.musicId, 0);
				}

				mAdapterMine.setSelectIndex(mCurMusicIdx);
				mAdapterMine.notifyDataSetChanged();

				// apply the selected music with the current volume
				applyMusic();
			}
		});

		mAdapterMore = new MusicMoreAdapter(this);
		mMusicFullLv.setAdapter(mAdapterMore);
	}

	/**
	 * Adapter over mMineList with two view types, music rows and divider rows; selectIndex is the
	 * highlighted interleaved position.
	 */
	private class MusicMineAdapter extends BaseAdapter {
		private Context mContext;
		private int selectIndex;

		public MusicMineAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mMineList == null ? 0 : mMineList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMineList == null || position < 0
					|| position >= mMineList.size() ? null : mMineList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return mMineList.get(position).itemType;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public void setSelectIndex(int index) {
			selectIndex = index;
		}

		/**
		 * Returns null for a position with no data. Recycled views are reused as they are, relying
		 * on the framework to hand back a view of the same type.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			TMusicData data = (TMusicData) getItem(position);
			if (data == null) {
				return null;
			}

			View view;
			if (convertView == null) {
				if (type == TYPE_ITEM_DIVIDE) {
					view = LayoutInflater.from(mContext).inflate(
							R.layout.music_list_divider_line, parent, false);
				} else {
					view = new MusicItemView(mContext);
				}
			} else {
				view = convertView;
			}

			if (type == TYPE_ITEM_DIVIDE) {
				ImageView mDivIv = (ImageView) view
						.findViewById(R.id.divide_iv);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDivIv
						.getLayoutParams();

				// The divider keeps at least 1 pixel of height even when scaling rounds down to 0.
				params.height = Math.max(ScaleUtils.scale(1), 1);
				params.setMargins(ScaleUtils.scale(78), 0, 0, 0);
				mDivIv.setLayoutParams(params);
			} else {
				((MusicItemView) view).setInfo(position, data);
				if (selectIndex == position) {
					((MusicItemView) view).setItemChoosed(true);
				} else {
					((MusicItemView) view).setItemChoosed(false);
				}
			}

			return view;
		}
	}

	/**
	 * Adapter over mUnPresetList with a download button on each row.
	 */
	private class MusicMoreAdapter extends BaseAdapter {
		private Context mContext;

		public MusicMoreAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mUnPresetList == null ? 0 : mUnPresetList.size();
		}

		@Override
		public Object getItem(int position) {
			return mUnPresetList == null || position < 0
					|| position >= mUnPresetList.size() ? null : mUnPresetList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TMusicData data = (TMusicData) getItem(position);
			View view;
			if (convertView == null) {
				view = new MusicDownItemView(mContext);
			} else {
				view = convertView;
			}

			// set layout
			RelativeLayout downloadRl = (RelativeLayout) view.findViewById(R.id.layout_download);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) downloadRl.getLayoutParams();
			params.width = downloadBtnWidth;
			params.height = ScaleUtils.scale(46);
			params.setMargins(0, 0, displayAreaMargin, 0);
			downloadRl.setLayoutParams(params);

			TextView lineTv = (TextView) view.findViewById(R.id.line_number);
			lineTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));
			// Rows are numbered from 1 with two digits below 10: position 0 shows "01" and
			// position 11 shows "12"; even numbers get the tinted background.
			int lineNum = position + 1;
			if (lineNum < 10) {
				lineTv.setText("0" + String.valueOf(lineNum));
			} else {
				lineTv.setText(String.valueOf(lineNum));
			}

			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) lineTv.getLayoutParams();
			params1.height = ScaleUtils.scale(90);
			lineTv.setLayoutParams(params1);

			TextView dlTv = (TextView) view.findViewById(R.id.download_tv);
			dlTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(22));

			dlTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One more-list download at a time; items already local are not downloaded
					// again.
					if (isMusicDownloading) {
						showToastShort(R.string.download_not_finished);
						return;
					}

					if (!data.isLocal)
						DownloadMusic(data, position);
				}
			});

			((MusicDownItemView) view).setInfo(data);
			if (lineNum % 2 == 0) {
				((MusicDownItemView) view)
						.setBackgroundColor(getResources().getColor(
								R.color.music_item_bg_color));
			} else if (lineNum % 2 == 1) {
				((MusicDownItemView) view)
						.setBackgroundColor(getResources().getColor(
								R.color.white));
			}
			return view;
		}
	}

	/**
	 * Downloads a music item from the more list. It refuses while loading or while another such
	 * download runs. On success the row shows as downloaded, the music is merged as local and both
	 * music lists are refreshed; on failure the list is refreshed and the error shown.
	 */
	private void DownloadMusic(final TMusicData data, final int position) {
		if (isLoading || isMusicDownloading) {
			return;
		}

		isMusicDownloading = true;
		DownloadFileThread.OnDownloadListener l = new DownloadFileThread.OnDownloadListener() {
			@Override
			public void onDownload(final int result, Bitmap bitmap, String url,
					final String localPath) {
				if (result == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							View view = null;
							int first = mMusicFullLv.getFirstVisiblePosition();
							int count = mMusicFullLv.getChildCount();
							if (position >= first
									&& position < (first + count)) {
								view = mMusicFullLv.getChildAt(position - first);
							}

							if (view != null) {
								MusicDownItemView item = (MusicDownItemView) view;
								item.setDownloaded(true);
							}

							if (!TextUtils.isEmpty(localPath)) {
								mergeLocalMusic(localPath, data.musicId);

								Map<String, String> parameters = new HashMap<String, String>();
								parameters.put("Music_download", data.title);
								Flurry.logEvent("Music_Event", parameters);
							}

							refreshMoreMusicAdapter();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshMoreMusicAdapter();

							CommonUI.showError(MVActivity.this, result);
						}
					});
				}

				// Cleared on the listener's thread whatever the result.
				isMusicDownloading = false;
			}

			@Override
			public void onProgress(String url, String localPath,
					final int downloadedSize, final int totalSize) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View view = null;
						int first = mMusicFullLv.getFirstVisiblePosition();
						int count = mMusicFullLv.getLastVisiblePosition();
						if (position >= first && position < (first + count)) {
							view = mMusicFullLv.getChildAt(position - first);
						}

						if (view != null) {
							MusicDownItemView item = (MusicDownItemView) view;
							// Percent of the file: 300 of 1200 bytes gives 25.
							int progress = (int) ((downloadedSize * 1.0f / totalSize) * 100f);
							item.setProgress(progress);
						}
					}
				});
			}
		};

		mMusicDownloadThread = new DownloadFileThread(data.url, data.localPath,
				false, l);
		mMusicDownloadThread.start();
	}

	/**
	 * Marks the music local and newly downloaded in the database and local in mUnPresetList; the
	 * new-download mark is cleared when the user picks it.
	 */
	private void mergeLocalMusic(String downloadedPath, long musicId) {
		MusicTemplateDao.Instance().updateLocalState(musicId, 1);
		MusicTemplateDao.Instance().updateNewDownload(musicId, 1);

		for (int i = 0; i < mUnPresetList.size(); i++) {
			TMusicData musicData = mUnPresetList.get(i);
			if (musicId == musicData.musicId) {
				musicData.isLocal = true;
				break;
			}
		}
	}

	@UiThread
	void refreshMoreMusicAdapter() {
		if (mAdapterMore != null) {
			mAdapterMore.notifyDataSetChanged();
		}

		refreshLocalMusicAdapter();
	}

	/**
	 * Reloads owned music and finds the chosen item again by localPath, since new downloads shift
	 * the interleaved positions.
	 */
	@UiThread
	void refreshLocalMusicAdapter() {
		getMineMusicFromDB();
		loadMineData();

		if (mCurMusicData != null
				&& !TextUtils.isEmpty(mCurMusicData.localPath)) {
			mCurMusicIdx = findPositionSelect(mCurMusicData.localPath);
		}

		if (mAdapterMine != null) {
			mAdapterMine.setSelectIndex(mCurMusicIdx);
			mAdapterMine.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the first position whose localPath equals path, or -1; rows with an empty localPath
	 * are skipped.
	 */
	private int findPositionSelect(String path) {
		int position = -1;

		if (mMineList == null || mMineList.isEmpty()) {
			return position;
		}

		for (int i = 0; i < mMineList.size(); i++) {
			TMusicData data = mMineList.get(i);
			if (data != null && !TextUtils.isEmpty(data.localPath)) {
				if (path.equals(data.localPath)) {
					position = i;
					break;
				}
			}
		}

		return position;
	}

	/**
	 * Any saved broadcast marks the result as saved.
	 */
	public class ReceiveBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			photoSaved = true;
		}
	}

	/**
	 * Applies only the music (null theme, effect type 2) with the current split; nothing happens
	 * without a local path.
	 */
	private void applyMusic() {
		if (mCurMusicData != null && !TextUtils.isEmpty(mCurMusicData.localPath)) {
			showLoading(true);
			BVideoEngine.getInstance(curLaunchType).applyVideoEffect(null, mCurMusicData.localPath, 100
					- ori_progress, 2);

			fileChanged = true;
		}
	}

	/**
	 * Shows the new value as a percent and sends 100 minus it to the engine as the original-track
	 * volume. Every call sets fileChanged, including calls caused by setProgress.
	 */
	@SeekBarProgressChange(R.id.music_adjust_sb)
	void onProgressChangeOnSeekBar(SeekBar seekBar, int progress) {
		BTLog.e(TAG, "seekbar Progress = " + progress);

		mSoundPercentTv.setText(String.valueOf(progress )
				+ getResources().getString(R.string.str_percent_mark));
		
		//seekbar的值只改变音轨音量
		if (ori_progress != progress) {
			ori_progress = progress;
		}

		BVideoEngine.getInstance(curLaunchType).applyAudioTrack(100 - progress);
		fileChanged = true;
	}

	/**
	 * musicId 0 means no linked music. Otherwise the first matching database row becomes
	 * mCurMusicData; when none exists the previous value stays.
	 */
	private void findCurMusicData(long musidId) {
		if (musidId != 0) {
			ArrayList<TMusicData> musicDataList = MusicTemplateDao
					.Instance().queryMusicList(
							"musicId",
							String.valueOf(musidId));
			if (musicDataList != null && !musicDataList.isEmpty()) {
				mCurMusicData = musicDataList.get(0);
			}
		}
	}

	/**
	 * Runs in the background. Creates the working folders, clears stickers and resets update times
	 * after an app upgrade, then for each resource kind whose PresetResourceManager check returns
	 * true, enumerates the folder and syncs the database. It ends by refreshing both lists,
	 * loading music, storing the asset and app versions and requesting the update remind.
	 */
	@Background
	void loadLocalTemplate() {
		checkDirExist();

		int oldVersionCode = mPreferences.getInt(
				"key_version_code", 0);
		// A stored version code lower than the installed one means the app changed since the last
		// run; 0 is read when nothing was stored.
		if (oldVersionCode < CommonUtils.getApkVersionCode(MVActivity.this,
				"com.sydetor.videoclipper.lmcxm")) {
			CommonUtils.clearDirectory(Config.STICKER_DIR);
			RemindUpdateDao.Instance().resetAllUpdateTime();
		}

		PresetResourceManager.checkResWaterMark(mPreferences, MVActivity.this);
		PresetResourceManager.checkResCommon(mPreferences, MVActivity.this);

		// Only when the check returns true is the folder enumerated and the database synced.
		boolean copied = PresetResourceManager.checkResMH(mPreferences,
				MVActivity.this);
		if (copied) {
			TemplateManager.enumMHs(Config.MH_DIR);
			List<ThemeDataNew> mLocalMHList = TemplateManager.getMHList();
			// Every row loses its preset mark first; the loop below sets it again for each
			// resource found that isMHPreset accepts.
			MHResDao.Instance().updateAllPreset(0);
	
            if (mLocalMHList != null && !mLocalMHList.isEmpty()) {
                for (int i = 0; i < mLocalMHList.size(); i++) {
                    ThemeDataNew themeData = mLocalMHList.get(i);
                    if (themeData != null) {
                        ArrayList<ThemeDataNew> list = MHResDao.Instance().queryMHResList(
                                "resId", String.valueOf(themeData.resId));
                        // Rows with the same resId get the local state and data from the folder; a
                        // resource with no row is inserted.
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
                        }else{
                            if(ThemeDataNew.isMHPreset(themeData.resId)){
                                themeData.isPreset = true;
                            }
                            MHResDao.Instance().insert(themeData);							
                        }
                    }
                }
            }
		}
		
		// installed filters
		if (PresetResourceManager.checkResFilter(mPreferences, MVActivity.this)) {
			// Same sync for filters, matching rows by resId through queryFilterData.
			TemplateManager.enumFilters(Config.FILTER_DIR);
			List<ThemeDataNew> mLocalFilterList = TemplateManager
					.getFilterList();
			FilterResDao.Instance().updateAllPreset(0);
            if (mLocalFilterList != null && !mLocalFilterList.isEmpty()) {
                for (int i = 0; i < mLocalFilterList.size(); i++) {
                    ThemeDataNew themeData = mLocalFilterList.get(i);
                    if (themeData != null) {
                    	ThemeDataNew dbData = FilterResDao.Instance().queryFilterData(themeData.resId);
                        if (dbData == null){
                            if(ThemeDataNew.isFilterPreset(themeData.resId)){
                                themeData.isPreset = true;
                            }
                            FilterResDao.Instance().insert(themeData);
                        }else{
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

		// installed music
		if (PresetResourceManager.checkResMusic(mPreferences, MVActivity.this)) {
			// Same sync for music, matching rows by localPath rather than by id.
			TemplateManager.enumMusic(Config.MUSIC_DIR);
			List<TMusicData> mLocalMusicList = TemplateManager.getMusicList();
	        MusicTemplateDao.Instance().updateAllPreset(0);
			
	        if (mLocalMusicList != null && !mLocalMusicList.isEmpty()) {
	            for (int i = 0; i < mLocalMusicList.size(); i++) {
	                TMusicData musicData = mLocalMusicList.get(i);
	                if (musicData != null) {
	                    ArrayList<TMusicData> list = MusicTemplateDao.Instance().queryMusicTemplateList(
	                            "localPath",
	                            String.valueOf(musicData.localPath));
	                    if (list != null && !list.isEmpty()) {
	                        for(int j = 0; j < list.size(); j++) {
	                            TMusicData dbData = list.get(j);
	                            if (ThemeDataNew.isMusicPreset(dbData.musicId)) {
	                                dbData.isPreset = true;
	                            }
	                            dbData.isLocal = musicData.isLocal;
	                            
	                            MusicTemplateDao.Instance().update(dbData);
	                        }
	                    }else{
	                        if (ThemeDataNew.isMusicPreset(musicData.musicId)) {
	                            musicData.isPreset = true;
	                        }
	                        MusicTemplateDao.Instance().insert(musicData);
	                    }
	                }
	            }
	        }
		}

		// installed mv
		if (PresetResourceManager.checkResMV(mPreferences, MVActivity.this)) {
			// Same sync for MV themes, matching rows by resId.
			TemplateManager.enumMVs(Config.MV_DIR);
			List<ThemeDataNew> mLocalMVList = TemplateManager.getMVList();
	        MVResDao.Instance().updateAllPreset(0);
	        
	        if (mLocalMVList != null && !mLocalMVList.isEmpty()) {
	            for (int i = 0; i < mLocalMVList.size(); i++) {
	                ThemeDataNew themeData = mLocalMVList.get(i);
	                if (themeData != null) {
	                    ArrayList<ThemeDataNew> list = MVResDao.Instance().queryMVResList(
	                    		"resId",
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
	                    }else{
	                        if (ThemeDataNew.isMvPreset(themeData.resId)) {
	                            themeData.isPreset = true;
	                        }
	                        MVResDao.Instance().insert(themeData);
	                    }
	                }
	            }
	        }
		}

		// update ui
		refreshHlvUI(TYPE_REFRESH_HLV_MV);
		refreshHlvUI(TYPE_REFRESH_HLV_FILTER);

		// Music is reloaded here as well, so newly synced music shows up.
		loadMusic();

		// Stored only after the sync, so a run that stops earlier repeats the upgrade steps on the
		// next start.
		SharedPreferences.Editor edt = mPreferences.edit();
		if (edt != null) {
			edt.putInt("key_assets_copied_version",
					Config.COPY_ASSET_VERSION);
			edt.putInt(
					"key_version_code",
					CommonUtils.getApkVersionCode(MVActivity.this,
							"com.sydetor.videoclipper.lmcxm"));
			edt.commit();
		}

		remindUpdate();
	}

	/**
	 * Only launch type 2 asks for the remind list here; without authorisation it falls back to
	 * MSG_LOAD_REMIND polling.
	 */
	private void remindUpdate() {
		if (curLaunchType == 2) {
			if (BTEngine.singleton().isAuth()) {
				BTEngine.singleton().getCommonMgr().remindUpdate();
			} else {
				mHandler.sendEmptyMessageDelayed(MSG_LOAD_REMIND,
						DELAY_LOAD_REMIND);
			}
		}
	}

	/**
	 * Reloads one list from the database and adds the "none" row if missing. An existing adapter
	 * just gets the new data; without one, the adapter and its click listener are created here
	 * with selection rules like those in initBottomUI, and the bottom view is refreshed.
	 */
	@UiThread
	void refreshHlvUI(int type) {
		switch (type) {
		case TYPE_REFRESH_HLV_MV:
			getMvTemplateFromDB();
			if (mvList != null) {
				ThemeDataNew data = null;

				if (!existNoneFilter(mvList)) {
					data = new ThemeDataNew();
					data.isLocal = true;
					data.isEmpty = true;
					data.title = getResources().getString(R.string.no_mh);
					data.thumbId = R.drawable.ic_filter_none_video;
				}

				if (data != null) {
					mvList.add(0, data);
				}
			}

			if (mAdapterMV != null) {
				mAdapterMV.setData(mvList);
				mAdapterMV.notifyDataSetChanged();
			} else {
				mAdapterMV = new HorizontalListViewAdapter(this, mvList,
						TYPE_REFRESH_HLV_FILTER);

				mAdapterMV.setImageLoader(imageLoader);
				mHorListViewMV.setAdapter(mAdapterMV);
				mAdapterMV.setSelectIndex(mCurMVIndex);
				mHorListViewMV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (isLoading || mSelMVIndex == position || isSaving
								|| !surfaceCreated) {
							return;
						}

						// 处理美化下音轨音量问题
						if (position == 0) {
							mCurMusicIdx = -1;
							mCurMusicData = null;
							ori_progress = 0;
						}

						ThemeDataNew dataTemp = mvList.get(position);
						if (dataTemp.isLocal) {
							mSelMVIndex = position;
							applyAfterDownloaded = false;
							// clear the filter selection
							mCurFilterIndex = 0;

							mAdapterMV.setSelectIndex(position);
							mAdapterMV.notifyDataSetChanged();

							if (position != 0) {
								ori_progress = 50;
							}

							if (mCurMVIndex != mSelMVIndex) {
								curThemeData = dataTemp;
								mCurMVIndex = mSelMVIndex;
								showLoading(true);
								BVideoEngine.getInstance(curLaunchType)
										.applyVideoEffect(curThemeData, null,
												100 - ori_progress, 0);

								// find Current music
								findCurMusicData(curThemeData.musicId);
							}

							playIcon.setVisibility(View.GONE);
							isPlaying = true;
						} else {
							if (isDownloading) {
								showToastShort(R.string.download_not_finished);
								return;
							}

							mSelMVIndex = position;
							mAdapterMV.setSelectIndex(position);
							mAdapterMV.notifyDataSetChanged();
							if (!Utils.networkIsAvailable(MVActivity.this)) {
								CommonUI.showError(MVActivity.this, 200);
								return;
							}

							applyAfterDownloaded = true;
							curDownloadIndex = position;
							DownloadTemplate(dataTemp, position);
						}

						fileChanged = true;
					}
				});

				updateBottomView();
			}
			break;

		case TYPE_REFRESH_HLV_FILTER:
			getFilterTemplateFromDB();
			if (filterList != null && !existNoneFilter(filterList)) {
				ThemeDataNew data = new ThemeDataNew();
				data.isLocal = true;
				data.isEmpty = true;
				data.title = getResources().getString(R.string.no_mh);
				data.thumbId = R.drawable.ic_filter_none;

				filterList.add(0, data);
			}

			if (mAdapterFilter != null) {
				mAdapterFilter.setData(filterList);
				mAdapterFilter.notifyDataSetChanged();
			} else {
				mAdapterFilter = new HorizontalListViewAdapter(this,
						filterList, TYPE_REFRESH_HLV_FILTER);

				mAdapterFilter.setImageLoader(imageLoader);
				mHorListViewFilter.setAdapter(mAdapterFilter);
				mAdapterFilter.setSelectIndex(mCurFilterIndex);

				mHorListViewFilter
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (isLoading || mCurFilterIndex == position
										|| isSaving) {
									return;
								}

								// 去除音量
								if (mCurMVIndex > 0) {
									mCurMusicIdx = -1;
									mCurMusicData = null;
									ori_progress = 0;
								}

								final int indexTemp = position;
								ThemeDataNew data = filterList.get(position);
								if (data.isLocal) {
									applyAfterDownloaded = false;
									curThemeData = data;
									mCurFilterIndex = indexTemp;
									// clear the mv selection
									mCurMVIndex = 0;
									mSelMVIndex = 0;
									showLoading(true);

									mAdapterFilter.setSelectIndex(position);
									mAdapterFilter.notifyDataSetChanged();

									String musicPath = null;
									if (mCurMusicData != null) {
										musicPath = mCurMusicData.localPath;
									}

									BVideoEngine.getInstance(curLaunchType)
											.applyVideoEffect(curThemeData,
													musicPath,
													100 - ori_progress, 1);

									playIcon.setVisibility(View.GONE);
									isPlaying = true;
								} else {
									if (isDownloading) {
										showToastShort(R.string.download_not_finished);
										return;
									}

									mAdapterFilter.setSelectIndex(position);
									mAdapterFilter.notifyDataSetChanged();
									if (!Utils
											.networkIsAvailable(MVActivity.this)) {
										CommonUI.showError(MVActivity.this, 200);
										return;
									}

									curThemeData = data;
									mCurFilterIndex = indexTemp;
									// clear the mv selection
									mCurMVIndex = 0;
									mSelMVIndex = 0;
									curDownloadIndex = mCurFilterIndex;
									applyAfterDownloaded = true;
									DownloadTemplate(curThemeData, mCurFilterIndex);
								}

								fileChanged = true;
							}
						});

				updateBottomView();
			}
			break;
		}
	}

	/**
	 * Creates each working folder that does not exist yet.
	 */
	private void checkDirExist() {
		File file = new File(Config.TEMPLATE_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		file = new File(Config.MH_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }

		file = new File(Config.NO_MEDIA_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(Config.BAOPAI_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(Config.PHOTO_EDIT_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(Config.STICKER_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	@Override
	public void onRegisterMessageReceiver() {
		// remind update message
		registerMessageReceiver("/remind-update",
				new BTMessageLooper.OnMessageListener() {
					@Override
					public void onMessage(Message msg) {
						// For each resource kind flagged as needing an update, found by a marker
						// in its name, the matching MV, video-filter or music list is requested
						// again; a failed message shows its error code.
						if (isMessageOK(msg)) {
							ArrayList<RemindModUpdateData> needUpdateList = RemindUpdateDao
									.Instance().queryNeedUpdateList();
							if (needUpdateList != null
									&& !needUpdateList.isEmpty()) {
								for (int i = 0; i < needUpdateList.size(); i++) {
									RemindModUpdateData needUpdateData = needUpdateList
											.get(i);
									if (needUpdateData != null) {
										if (!TextUtils
												.isEmpty(needUpdateData
														.getName())
												&& needUpdateData.getName()
														.contains(
																"template.mv")) {
											BTEngine.singleton().getCommonMgr()
													.loadMvRes();
										}

										if (!TextUtils
												.isEmpty(needUpdateData
														.getName())
												&& needUpdateData.getName()
														.contains(
																"tpl.filter.video")) {
											BTEngine.singleton().getCommonMgr()
													.loadFilterVideoRes();
										}

										if (!TextUtils
												.isEmpty(needUpdateData
														.getName())
												&& needUpdateData.getName()
														.contains(
																"template.music")) {
											BTEngine.singleton().getCommonMgr()
													.loadMusicRes();
										}
									}
								}
							}
						} else {
							CommonUI.showError(MVActivity.this, msg.arg1);
						}
					}
				});

		// filter message
		registerMessageReceiver("/v2resource",
				new BTMessageLooper.OnMessageListener() {
					// Three listeners share the "/v2resource" path; on an OK message this one
					// refreshes the filter list, the next the MV list and the last the music
					// lists.
					@Override
					public void onMessage(Message msg) {
						if (isMessageOK(msg)) {
							refreshHlvUI(TYPE_REFRESH_HLV_FILTER);
						}
					}
				});

		// mv message
		registerMessageReceiver("/v2resource",
				new BTMessageLooper.OnMessageListener() {
					@Override
					public void onMessage(Message msg) {
						if (isMessageOK(msg)) {
							refreshHlvUI(TYPE_REFRESH_HLV_MV);
						}
					}
				});

		// music message
		registerMessageReceiver("/v2resource",
				new BTMessageLooper.OnMessageListener() {
					@Override
					public void onMessage(Message msg) {
						if (isMessageOK(msg)) {
							loadMusic();
						}
					}
				});
	}
}
