/*
 * Runs the single-photo editing screen: skin beautify sliders, filters, frame and "heart"
 * templates, crop/rotate/flip, mosaic and focus blur. The pixel work is done by the shared
 * BPhotoEngine instance, selected by curLaunchType, which renders into the TextureView. onCreate
 * finds the photo, either a local file or, for launch type 1, the first URL, which is downloaded,
 * and hands it to the engine. init sizes the display, prepares the beautified image in the
 * background and loads the templates. The user then works in the bottom tabs (mCurEffectType) and
 * their sub-tools (mCurBeautyType). Slider edits preview through temp params and are copied to the
 * committed params on confirm or rolled back on cancel. Engine results come back through
 * callback() and the Handler codes in handleMessage(). Tapping "next" saves a temporary image and
 * opens the sticker screen, whose result this activity passes on to its own caller.
 */
package com.dw.bcamera.photoeffect;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.engine.DownloadFileThread;
import com.dw.bcamera.engine.DownloadMgr;
import com.dw.bcamera.engine.QbbMgr;
import com.dw.bcamera.mediapicker.IImage;
import com.dw.bcamera.mediapicker.IImageList;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.widget.BTDatePickerDialog;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.RadialGradientView;
import com.dw.bcamera.widget.TextContainerLayout;
import com.dw.bcamera.widget.TextLayout;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcamera.widget.multitouch.MoveGestureDetector;
import com.dw.bcap.base.TRect;
import com.dw.bcap.photoengine.TPhotoEditor;
import com.dw.bcap.videoengine.TAspectInfo;
import com.dw.bcap.videoengine.TMediaWindow;
import com.sydetor.videoclipper.lmcxm.R;
import java.util.ArrayList;
import java.util.List;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.androidannotations.annotations.res.DimensionRes;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.engine.dao.HeartResDao;
import com.dw.bcamera.engine.dao.MHResDao;
import com.dw.bcamera.mediapicker.ImageManager;
import com.dw.bcamera.template.PhotoParam;
import com.dw.bcamera.template.TemplateManager;
import com.dw.bcamera.util.Utils;
import com.dw.common.BTLog;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import java.io.File;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.UiThread;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewGroup;
import org.androidannotations.annotations.AfterViews;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import org.androidannotations.annotations.Click;
import android.util.TypedValue;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.widget.TextContainer;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.videoengine.TTemplateFrame;
import com.dw.bcap.videoengine.TTheme;
import android.widget.AdapterView;
import com.dw.bcamera.CommonUI;
import android.os.Message;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.template.TFontData;
import com.dw.bcamera.widget.MessageDialog;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipException;
import android.content.ActivityNotFoundException;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.widget.Toast;
import com.dw.bcamera.sticker.StickerAddActivity_;
import com.dw.bcap.videoengine.TFrame;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SeekBarTouchStart;
import org.androidannotations.annotations.SeekBarTouchStop;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import org.androidannotations.annotations.SeekBarProgressChange;
import android.graphics.Matrix;
import com.dw.bcamera.engine.dao.MVResDao;
import com.dw.bcamera.engine.dao.MusicTemplateDao;
import com.dw.bcamera.engine.dao.RemindUpdateDao;
import com.dw.bcamera.template.PresetResourceManager;
import com.dw.bcamera.template.TMusicData;
import com.btime.baopai.resource.model.RemindModUpdateData;
import com.dw.bcamera.engine.BTMessageLooper;
import android.graphics.Point;
import com.dw.bcap.base.TException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements
		TextureView.SurfaceTextureListener, BPhotoEngine.PhotoEngineListener{
	

	/**
	 * Scaled height of the title bar. init subtracts it when computing surfaceContainerHeight, so
	 * it must be set in onCreate before the views are laid out.
	 */
	private int titleBarHeight;

	/**
	 * Time the photo-download indicator was last shown. showDownloadLoading uses it to keep the
	 * indicator up for at least one second.
	 */
	long startLoadingTime;
	/**
	 * Read by the tab buttons, the title-bar buttons, the list click handlers and
	 * DownloadTemplate; while it is true they all ignore input.
	 */
	boolean isLoading;

	// Marks the photo as saved and restores the display position
	public class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// With photoSaved true, onBackPressed leaves directly instead of showing the
			// give-up-changes dialog.
			BaoPhotoEffectActivity.this.photoSaved = true;
			BaoPhotoEffectActivity.this.resetPosition();
		}

	}
	/**
	 * Read from the "launch_type" extra and -1 when absent. The value 1 means the screen was
	 * opened with QbbMgr path/URL lists and must return a result to its caller. The value is also
	 * passed to every BPhotoEngine.getInstance call, so all engine calls in this activity address
	 * the same instance.
	 */
	private int curLaunchType;



	/**
	 * Set true just before the engine is asked to apply a filter or frame, and cleared in callback
	 * on MSG_APPLY_EFFECT or MSG_APPLY_EFFECT_FILTER. While it is set, list clicks and the "next"
	 * button are ignored, so a second apply cannot start mid-render.
	 */
	private boolean effectIsDoing;

	/**
	 * Thumbnail loader shared by the filter, frame and heart adapters. It is created once in
	 * initBottomUI and released in onDestroy.
	 */
	private ImageLoader imageLoader;
	private SharedPreferences mPreferences;
	private static final String TAG = BaoPhotoEffectActivity.class
			.getSimpleName();
	/**
	 * Paint values passed to mosaicSetPaintColorAndThickness: 0 erases and 255 paints.
	 * mosaicTvClick and initEditItem use the same numbers as literals.
	 */
	public static final int MOSAIC_TYPE_ERASER = 0;
	public static final int MOSAIC_TYPE_PEN = 255;
	/**
	 * Brush thicknesses matching the three circle buttons in mosaicIvClick. The medium size is the
	 * default brush.
	 */
	public static final int MOSAIC_SIZE_SMALL = 20;
	public static final int MOSAIC_SIZE_MEDIUM = 60;
	public static final int MOSAIC_SIZE_LARGE = 100;
	/**
	 * Tab ids that mirror the values of mCurEffectType. The methods below compare against the
	 * literals 0 to 4 rather than these names.
	 */
	public static final int TAB_TYPE_BEAUTY = 0;
	public static final int TAB_TYPE_FILTER = 1;
	public static final int TAB_TYPE_FRAME = 2;
	public static final int TAB_TYPE_EDIT = 3;
	public static final int TAB_TYPE_HEART = 4;
	private int mCurTextTabIndex ;

	/**
	 * Sub-tool ids that mirror mCurBeautyType. 0, 1, 11 and 14 are skin sliders, 4 to 7 are
	 * photo-fix sliders, 2 and 3 are crop and rotate, 8 is filter intensity, 12 is mosaic and 13
	 * is focus. 9 and 10 double as flip codes for EditSyncTask and calcHightLightView.
	 */
	public static final int SEEKBAR_TYPE_WHITENING = 0;
	public static final int SEEKBAR_TYPE_SMOOTH = 1;
	public static final int SEEKBAR_TYPE_CROP = 2;
	public static final int SEEKBAR_TYPE_ROTATE = 3;
	public static final int SEEKBAR_TYPE_BRIGHTNESS = 4;
	public static final int SEEKBAR_TYPE_CONTRAST = 5;
	public static final int SEEKBAR_TYPE_TEMPERATURE = 6;
	public static final int SEEKBAR_TYPE_SATURATION = 7;
	public static final int SEEKBAR_TYPE_FILTER_INTENSITY = 8;
	public static final int SEEKBAR_TYPE_FLIP_VER = 9;
	public static final int SEEKBAR_TYPE_FLIP_HOR = 10;
	public static final int SEEKBAR_TYPE_ROSY = 11;
	public static final int SEEKBAR_TYPE_MOSAIC = 12;
	public static final int SEEKBAR_TYPE_FOCUS = 13;
	public static final int SEEKBAR_TYPE_JAUNDICE= 14;
	private static final int TYPE_REFRESH_HLV_FILTER = 0;
	private static final int TYPE_REFRESH_HLV_FRAME = 1;
	private static final int TYPE_REFRESH_HLV_HEART = 2;

	private static final int REQUEST_CODE_TEXT = 1;
	private static final int REQUEST_CODE_STICKER = 2;

	/**
	 * Handler what-codes. handleMessage switches on the literals: 2 after prepare returns, 3 hides
	 * the bling, 5 and 6 are delayed slide-ins, 8 fades the focus cover, 9 retries hiding the
	 * download indicator, 16 polls authorization and 1000 forces a redraw.
	 */
	private static final int MSG_HIDE_LOADING = 1;
	private static final int MSG_PREPARE_BEAUTIFIED_IMG_DONE = 2;
	private static final int MSG_HIDE_BLING_EFFECT = 3;
	private static final int MSG_LOAD_REMIND = 16;
	/**
	 * Same 500 ms interval that loadTemplate, remindUpdate and handleMessage use as a literal when
	 * polling with code 16.
	 */
	private static final long DELAY_LOAD_REMIND = 500;
	private static final int MIN_LOADING_TIME = 1000;
	private static final int IMG_CACHE_CAP = 128;
	private static final int MSG_SHOW_FILTER_PROGRESS = 5;
	private static final int MSG_SHOW_FILTER_LISTVIEW = 6;
	private static final int MSG_HIDE_PAN_ZOOM_TIPS = 7;
	private static final int MSG_HIDE_FOCUS_COVER = 8;
	private static final int MSG_HIDE_DOWNLOAD_LOADING = 9;
	private static final int MSG_RE_DRAW = 1000;
	private static final int HIDE_BLING_DELAY = 1000;
	private static final long FILTER_PROGRESS_ANIM_DELAY = 300;
	private static final long FILTER_PROGRESS_ANIM_DURATION = 150;
	private static final long FILTER_LISTVIEW_ANIM_DELAY = 300;
	private static final long FILTER_LISTVIEW_ANIM_DURATION = 150;
	private static final int HIDE_PAN_ZOOM_TIPS_DELAY = 3000;
	private static final long ANIM_TIME = 200;

	@ViewById(R.id.hlv_filter)
	HorizontalListView mHorListViewFilter;
	@ViewById(R.id.hlv_frame)
	HorizontalListView mHorListViewFrame;
	@ViewById(R.id.hlv_edit_item)
	HorizontalListView mHorListViewEdit;
	@ViewById(R.id.hlv_heart)
	HorizontalListView mHorListViewHeart;
	
	@DimensionRes
	float mh_hori_list_item_space, mh_thumb_dim ;
	/**
	 * Current bottom tab: 0 beauty, 1 filter, 2 frame, 3 edit, 4 heart. It decides which list or
	 * panel is visible, which directory a downloaded template is unzipped into, and whether
	 * renderView touches pan/zoom or draw mosaic/focus.
	 */
	private int mCurEffectType = 0;
	/**
	 * Selected positions in frameList, filterList and heartList. Index 0 is always the "none"
	 * entry that loadTemplate or refreshHlvUI inserts. Frame and heart selections exclude each
	 * other: choosing one resets the other index to 0.
	 */
	private int mCurFrameIndex = 0;
	private int mcurFilterDataIndex = 0;
	private int mCurHeartIndex = 0;
	/**
	 * Active sub-tool inside a tab, or -1 when no slider or edit panel is open. confirmClick and
	 * cancelEffectAnim branch on it, and the touch listener only pans/zooms while it is -1.
	 */
	private int mCurBeautyType = -1;
	private EditHlvAdapter mAdapterEdit;
	private HorizontalListViewAdapter mAdapterFilter;
	private HorizontalListViewAdapter mAdapterFrame;
	private HorizontalListViewAdapter mAdapterHeart;
	private List<ThemeDataNew> filterList;
	private List<ThemeDataNew> frameList;
	private List<ThemeDataNew> heartList;
	/**
	 * Snapshots of the three lists taken in onPause. initBottomUI rebuilds an adapter only when it
	 * has none yet or when Utils.equals reports the reloaded list differs from its snapshot.
	 */
	private List<ThemeDataNew> filterListBack;
	private List<ThemeDataNew> frameListBack;
	private List<ThemeDataNew> heartListBack;
	/**
	 * curFrameData holds whichever frame or heart template is applied, because both tabs write to
	 * it.
	 */
	private ThemeDataNew curFilterData;
	private ThemeDataNew curFrameData;
	/**
	 * Last intensity chosen on the filter slider. Confirm writes it into the selected list entry;
	 * cancel restores curFilterData.filterIntensity instead.
	 */
	private int filterCurrIntensity = -1;
	@ViewById(R.id.btn_beauty)
	Button mBeautyBtn;
	@ViewById(R.id.btn_filter)
	Button mFilterBtn;
	@ViewById(R.id.btn_edit)
	Button mEditBtn;
	@ViewById(R.id.btn_frame)
	Button mFrameBtn;
	@ViewById(R.id.btn_heart)
	Button mHeartBtn;
	@ViewById(R.id.line_beauty_iv)
	ImageView mBeautyLineIv;
	@ViewById(R.id.line_filter_iv)
	ImageView mFilterLineIv;
	@ViewById(R.id.line_edit_iv)
	ImageView mEditLineIv;
	@ViewById(R.id.line_frame_iv)
	ImageView mFrameLineIv;
	@ViewById(R.id.line_heart_iv)
	ImageView mHeartLineIv;
	@ViewById(R.id.rl_top)
	RelativeLayout mBtmTopLayout;
	@ViewById(R.id.rl_bottom)
	RelativeLayout mBottomLayout;
	@ViewById(R.id.displayContainer)
	RelativeLayout displayContainer;
	@ViewById(R.id.renderView)
	TextureView renderView;
	@ViewById(R.id.beauty_item_view)
	RelativeLayout mBeautyView;
	@ViewById(R.id.layout_text_frame)
	TextContainerLayout mFrameLayout;
	@ViewById(R.id.effect_compare)
	ImageView effectCompare;
	@ViewById(R.id.compare_image_bg)
	RelativeLayout mImageViewBgCompare;
	@ViewById(R.id.compare_image)
	ImageView mImageViewCompare;
	@ViewById(R.id.title_bar)
	TitleBar titleBar;
	@ViewById(R.id.whitening_tv)
	TextView whitening_tv;
	@ViewById(R.id.rosy_tv)
	TextView rosy_tv;
	@ViewById(R.id.smooth_tv)
	TextView smooth_tv;
	@ViewById(R.id.shadowView)
	ImageView shadowView;
	@ViewById(R.id.rotate_degree)
	TextView mRotate90;
	@ViewById(R.id.rotate_flip_left_right)
	TextView mRotateFlipLeft;
	@ViewById(R.id.rotate_flip_up_down)
	TextView mRotateFlipUp;
	@ViewById(R.id.crop_ratio_1v1)
	TextView crop_ratio_1v1;
	@ViewById(R.id.crop_ratio_free)
	TextView crop_ratio_free;
	@ViewById(R.id.crop_ratio_3v4)
	TextView crop_ratio_3v4;
	@ViewById(R.id.crop_ratio_4v3)
	TextView crop_ratio_4v3;
	@ViewById(R.id.crop_ratio_3v2)
	TextView crop_ratio_3v2;
	@ViewById(R.id.iv_cancel_crop)
	ImageView cancleImg;
	@ViewById(R.id.iv_confirm_crop)
	ImageView confirmImg;
	@ViewById(R.id.crop_ratio_2v3)
	TextView crop_ratio_2v3;

	@ViewById(R.id.rl_seekbar_des)
	RelativeLayout mSeekbarDesRl;
	@ViewById(R.id.rl_seekbar)
	RelativeLayout mSeekbarRl;
	@ViewById(R.id.tv_title_seekbar)
	TextView mSeekbarTitleTv;
	/**
	 * True while the slider panel replaces the tab buttons. It blocks "next", and it makes back
	 * close the panel (checkIfNeedRollUp) instead of leaving the screen.
	 */
	private boolean isSeekBarShowed;

	@ViewById(R.id.sb_progress)
	SeekBar mSeekBar;
	@ViewById(R.id.tv_progress_start)
	TextView mProStartTv;
	@ViewById(R.id.tv_progress_end)
	TextView mProEndTv;
	@ViewById(R.id.rl_progress_value)
	RelativeLayout progressRl;
	@ViewById(R.id.progress_value_tv)
	TextView mProValTv;
	/**
	 * Left margin of the floating value label at progress 0, computed in initProgressView.
	 * updateProValueTxt adds progress*moveStep to it.
	 */
	private int proTvLeft;
	@ViewById(R.id.tips_text)
	TextView txtTips;
	@ViewById(R.id.ll_bottom_btn)
	LinearLayout mBtnLl;
	@ViewById(R.id.crop_view)
	CropView mCropView;
	@ViewById(R.id.crop_image)
	ImageView mCropImageView;
	@ViewById(R.id.crop_image_bg)
	RelativeLayout mCropViewBg;
	@ViewById(R.id.iv_cancel)
	ImageView mCancelIv;
	@ViewById(R.id.iv_confirm)
	ImageView mConfirmIv;
	@ViewById(R.id.tv_crop_choice)
	TextView mCropTv;
	@ViewById(R.id.rl_crop_ratio)
	RelativeLayout mCropRatioRl;
	@ViewById(R.id.rl_crop_rotate_choice)
	RelativeLayout mCropRotateChoiceRl;
	@ViewById(R.id.iv_divider_ratio)
	ImageView mDivideIv;
	@ViewById(R.id.iv_divider_line)
	ImageView mDivideLine;
	@ViewById(R.id.crop_ratio_1v1)
	TextView mCrop1v1Tv;
	@ViewById(R.id.crop_ratio_free)
	TextView mCropFreeTv;
	@ViewById(R.id.crop_ratio_3v4)
	TextView mCrop3v4Tv;
	@ViewById(R.id.crop_ratio_4v3)
	TextView mCrop4v3Tv;
	@ViewById(R.id.crop_ratio_3v2)
	TextView mCrop3v2Tv;
	@ViewById(R.id.crop_ratio_2v3)
	TextView mCrop2v3Tv;
	@ViewById(R.id.tv_rotate_choice)
	TextView mRotateTv;
	@ViewById(R.id.rl_rotate)
	RelativeLayout mRotateRl;
	@ViewById(R.id.tv_reset_ratio)
	TextView tv_reset_ratio;
	@ViewById(R.id.img_tips)
	ImageView imgTips;
	

	/**
	 * Decoded once in loadAndShowImage. It is shown in the crop image view as a placeholder and in
	 * the compare overlay as the unedited photo.
	 */
	private Bitmap originBitmap;
	private QbbMgr mQbbMgr;
	private long mPhotoTime;
	private Uri mUri;
	@AnimationRes(value = R.anim.bottom_in_effect)
	Animation animationIn;
	@AnimationRes(value = R.anim.bottom_out_effect)
	Animation animationOut;
	@AnimationRes(value = R.anim.bottom_in_effect1)
	Animation animationIn1;
	@AnimationRes(value = R.anim.bottom_out_effect1)
	Animation animationOut1;
	private Animation topAnimIn;
	private Animation topAnimOut;
	private Animation animationFocusHide;
	private boolean isAnimRunningBtm;
	private boolean isAnimRunningTop;

	private boolean isFliping;
	private boolean isRotating;
	private int mFlipType;
	/**
	 * Committed rotation in degrees, one of 0, 90, 180 or 270, and the flip bit mask. The two temp
	 * fields hold their values from when the crop/rotate panel was opened, so rotateCancel can
	 * restore them.
	 */
	private int mCurRotateDegree = 0;
	private int mCurFlipType = 0;
	private int mTempRotateDegree = 0;
	private int mTempFlipType = 0;
	/**
	 * Focus circle radius in view pixels. The pinch handler clamps it between mFocusRadiusMin
	 * (scaled 60) and mFocusRadiusMax, which initFocusCover sets to half the render view's shorter
	 * side plus 20.
	 */
	private float mCurFocusRadius;
	private int mFocusRadiusMax;
	private int mFocusRadiusMin;
	/**
	 * Focus strength from the slider. Its default of 50 matches the slider's starting position for
	 * the focus tool.
	 */
	private int mFocusAlphaTemp = 50;
	/**
	 * Centre of the focus overlay circle in render-view pixels, kept inside the view bounds by the
	 * drag handler.
	 */
	private float mFocusCoverCircleX;
	private float mFocusCoverCircleY;
	private DownloadMgr downloadMgr;
	private DownloadFileThread mDownloadThread;
	/**
	 * Scaled layout metrics set in onCreate. They size the bottom panels and define the container
	 * the photo is fitted into.
	 */
	private int bottomButtonHeight;
	private int editBarHeight;
	private int displayAreaMargin;
	/**
	 * Set by getCropThemeAspect when the chosen frame aspect defines a photo window. getNewScale
	 * then scales by the window's fraction of the frame.
	 */
	private boolean mHasWindow;
	/**
	 * Set when "next" is tapped and cleared in onResume, so edit-list clicks are ignored while the
	 * sticker screen is opening.
	 */
	private boolean isGoingNext;
	/**
	 * Set just before the activity finishes through back. A destroyed surface then releases the
	 * engine instead of pausing it, and onPause/onStop skip the snapshot shown in shadowView.
	 */
	private boolean mBackPressed;
	/**
	 * Focus centre in engine output coordinates. The drag handler updates it with view deltas
	 * converted through the current rotation and flip, and doFocusEffect sends it to the engine.
	 */
	private float mFocusEngineX;
	private float mFocusEngineY;

	/**
	 * Whether the engine display context exists. The first available surface initializes it and
	 * later surfaces only resume rendering.
	 */
	private boolean mRenderCreated;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int surfaceContainerWidth;
	private int surfaceContainerHeight;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Rotation recorded for the image in ImageManager. At 90 or 270 degrees, init and
	 * initEngineParams swap width and height before fitting the display.
	 */
	private int mOrientation;

	/**
	 * Skin parameters the user has committed. Slider moves preview through tempBeautyParam, and
	 * confirm copies the temp values back into this field.
	 */
	TPhotoEditor.TSkinBrightParam currentBeautyParam;
	private boolean hideTextFrame;
	private Animation aniUp, aniDown;
	private Animation titleAnimUp, titleAnimDown;
	/**
	 * Parameters returned by the engine when the beautified image is prepared. One-key beauty
	 * reapplies them, and their mRad and mSigmaSR become the values that the middle of the
	 * whitening and smoothing sliders maps to.
	 */
	TPhotoEditor.TSkinBrightParam autoBeautyParam;
	/**
	 * True from addSticker until the MSG_SAVE_TEMP_4STICKER callback. Tabs, lists and back ignore
	 * input meanwhile.
	 */
	boolean isSavingTempScreen;
	private boolean resetTempScreen = true;
	private boolean photoSaved = true;
	/**
	 * Set when a frame must be applied after the render view has been resized.
	 * onSurfaceTextureSizeChanged consumes it, sets the new display size and applies curFrameData.
	 */
	private boolean needEngineProcess;
	/**
	 * Same deferral for removing a frame before mosaic/focus: onSurfaceTextureSizeChanged calls
	 * cancelTheme once the resize has taken effect.
	 */
	private boolean removeThemeEffect = false;
	private boolean isDownloadingPhoto = false;
	/**
	 * Allows only one template download at a time. It is set in DownloadTemplate and cleared when
	 * the download finishes.
	 */
	private boolean isDownloading = false;
	/**
	 * True only when the file exists and ImageManager reports a non-zero width and height.
	 * Otherwise onCreate downloads the photo or finishes.
	 */
	private boolean isPhotoLocal;
	/**
	 * Carry the user's free text and a hidden-background state across re-applying a frame after
	 * crop, rotate, flip or theme removal. resetTextFrameState clears them when a different
	 * template is chosen.
	 */
	private boolean textBackHide;
	private String rememberTextContent;
	private int textSize;

	/************* Corp Begin ******************************/
	private static final int CANCEL_CROP = 0x101;
	/**
	 * Selected crop ratio button, numbered like CROP_RATIO: 0 free, 1 is 1:1, 2 is 3:4, 3 is 4:3,
	 * 4 is 2:3 and 5 is 3:2.
	 */
	private int mCurCropRatio = 0;
	/**
	 * Scale between the crop view's size before and after the last 90-degree turn, set in rotate.
	 * map2OriRect and calcHightLightView multiply or divide by it to move rectangles between the
	 * two sizes.
	 */
	private float mRatio = 1.0f;
	/**
	 * Crop rectangle mapped back to unrotated, unflipped view coordinates. It is sent as the
	 * mosaic rect and its centre seeds the focus tool.
	 */
	private Rect mOriRect;
	private float mTempRatio = 1.0f;
	/**
	 * Pixels per progress unit for the floating value label, computed from the screen width in
	 * initProgressView.
	 */
	private float moveStep = 0;
	private float oldDist;
	int curDownloadIndex;
	/**
	 * Aspect constraint of the crop highlight; 0 and 0 means free. makeDefaultHighlightView and
	 * calcHightLightView keep the highlight's ratio fixed only when both are non-zero.
	 */
	private int mAspectX;
	private int mAspectY;
	/**
	 * True while the engine is preparing the beautified image or applying mosaic/focus. The mosaic
	 * and focus items in the edit list ignore clicks while it is set.
	 */
	private boolean isPhotoEditorUsing;
	boolean mWaitingToPick;
	int mRotationDegrees;
	private boolean isCroped;
	boolean mSaving;
	/**
	 * When true, the rotate animation's end hides the crop background. rotateCancel sets it;
	 * rotate clears it so the crop view stays visible during editing.
	 */
	private boolean needHideCropBg;
	private boolean isCropRotateBarShowed;
	/**
	 * Set on MSG_BEAUTY_PREPARED. Until then back, "next" and one-key beauty do nothing.
	 */
	private boolean isBeautifiedImagePrepared = false;
	/**
	 * Photo window inside the frame in engine coordinates, computed by getCropThemeAspect and
	 * passed to setFrameRectF.
	 */
	private Rect mWindowRect;
	/**
	 * mRectF is the live crop highlight rectangle in crop-view coordinates; tempRectF is its
	 * snapshot taken in resetHighlightView for rotateCancel.
	 */
	private RectF mRectF;
	private RectF tempRectF;
	/**
	 * Region of the engine output currently shown. It starts as the full display size and is
	 * replaced by crop and rotateConfirm; frames are fitted to it, and the focus drag converts
	 * deltas through its width.
	 */
	private TRect mEngineCropRect;
	/**
	 * Crop highlight overlay, created lazily by makeDefaultHighlightView and attached to
	 * mCropView.
	 */
	HighlightView mCrop;
	/**
	 * Pixel size of the photo window from getCropThemeAspect, and its fraction of the whole frame.
	 * The fractions default to 1 when the frame has no window.
	 */
	private int mOriWindowWidth;
	private int mOriWindowHeight;
	private float mWindowRatioWidth = 1.0f;
	private float mWindowRatioHeight = 1.0f;
	/**
	 * Crop view size saved before crop/rotate editing starts. rotateCancel restores the crop view
	 * to it, and the edit list seeds it from the surface size the first time.
	 */
	private int tempImageWidth;
	private int tempImageHeight;
	private int mLeft;
	private int mTop;

	/************* Mosaic Begin ******************************/
	private int mCurMosaicSize = MOSAIC_SIZE_MEDIUM;
	private int mCurMosaicType = MOSAIC_TYPE_PEN;
	@ViewById(R.id.rl_mosaic)
	RelativeLayout mMosaicRl;
	@ViewById(R.id.tv_mosaic_thick)
	TextView mMosaicThickTv;
	@ViewById(R.id.tv_mosaic_thin)
	TextView mMosaicThinTv;
	@ViewById(R.id.layout_line)
	RelativeLayout mMosaicLineLayout;
	@ViewById(R.id.iv_mosaic_line)
	ImageView mMosaicLineIv;
	@ViewById(R.id.layout_right)
	LinearLayout mMosaicLayoutRight;
	@ViewById(R.id.iv_circle1)
	ImageView mMosaicCircle1Iv;
	@ViewById(R.id.iv_circle2)
	ImageView mMosaicCircle2Iv;
	@ViewById(R.id.iv_circle3)
	ImageView mMosaicCircle3Iv;
	@ViewById(R.id.tv_pen)
	TextView mMosaicPenTv;
	@ViewById(R.id.tv_eraser)
	TextView mMosaicEraserTv;
	/**
	 * True while the mosaic panel is open. checkIfNeedRollUp uses it to close the panel on back.
	 */
	private boolean isMosaicBarShowed;
	/**
	 * Blur size passed to the engine each time doFocusEffect redraws the focus effect.
	 */
	private int mBlurSize = 20;

	/************* Progress Begin ******************************/
	private int progressType;

	/**
	 * Text layouts collected in addSticker and handed to the engine for the saved image.
	 * AddStickerResult reattaches them to mFrameLayout.
	 */
	private List<TextLayout> textFrameList = new ArrayList<TextLayout>();
	TPhotoEditor.TPhotoFixParam currentPhotoFixParam;
	/**
	 * Whether a template should be applied when its download completes. It is cleared in onPause
	 * and when a local item is chosen, so a late download does not override the user's newer
	 * choice.
	 */
	boolean applyAfterDownloaded = true;
	private String mPhotoUrl;
	private String mPhotoFile;
	private IImage mImage;
	private IImageList mImageList;
	private boolean mFromCamera;
	private int mOrigWidth;
	private int mOrigHeight;
	/**
	 * Records that one-key beauty was requested. handleMessage code 2 uses it to apply the auto
	 * parameters once preparation returns.
	 */
	boolean oneKeyBeautyClicked;
	/**
	 * Aspect entry and its first window chosen by the most recent getCropThemeAspect call.
	 */
	TAspectInfo mCurInfo = null;
	TMediaWindow mCurWindow = null;
	ReceiveBroadCast receiveBroadCast = null;
	MediaPlayer blingSoundPlayer;
	boolean isBlingPlaying = false;

	@AnimationRes(value = R.anim.photo_edit_load_anim)
	Animation mLoadingAnim;
	@ViewById(R.id.progressIv)
	ImageView mProgressIv;
	@ViewById(R.id.loadAnimView)
	View mProgress;
	@ViewById(R.id.progress_text)
	TextView mProgressTv;

	@DimensionRes
	float pef_edit_right_margin;
	@DimensionRes
	float pef_edit_bottom_margin;
	@DimensionRes
	float pef_edit_border;

	@ViewById(R.id.onekey_beauty_layout)
	RelativeLayout oneKeyBeautyLayout;
	@ViewById(R.id.onekey_img)
	ImageView oneKeyImg;
	@ViewById(R.id.tv_onekey_beauty)
	TextView tv_onekey_beauty;
	@ViewById(R.id.jaundice_tv)
	TextView jaundice_tv;

	@ViewById(R.id.bling_cover)
	ImageView blingCover;
	@ViewById(R.id.panZoomTip)
	RelativeLayout panZoomLayout;

	private BTDatePickerDialog mBTDatePickerDialog;

	@ViewById(R.id.focusView)
	RadialGradientView mFocusView;

	/**
	 * Pinch focus point in render-view pixels. It starts at the display centre in resetDisplaySize
	 * and moves with each pan.
	 */
	float mFocusX, mFocusY;

	/**
	 * End scale of the previous rotate animation, so the next rotate starts from where the crop
	 * image was left.
	 */
	float mLastRatio = 1;
	
	private boolean mCircleCrop = false; 

	private boolean mIsCroping;
	/**
	 * Pointer count while the focus tool is active: 1 on down, incremented and decremented for
	 * extra pointers. Two or more pinch the radius.
	 */
	private int mode;
	/**
	 * True after a single-finger down and false once a second finger lands, so MoveListener pans
	 * only with one finger.
	 */
	private boolean singleTouch;
	private boolean mIsSingleFingerAction;
	private float mLastTouchX;
	private float mLastTouchY;
	private MoveGestureDetector mMoveDetector;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * mScaleFactor is the cumulative display scale sent to the engine. mScaleChanged is the scale
	 * of the current gesture relative to the last reset; it is capped at 3 and set back to 1 after
	 * zooming out below 1 or after an apply.
	 */
	float mScaleFactor = 1.0f;
	private float mScaleChanged = 1.0f;

	TPhotoEditor.TSkinBrightParam tempBeautyParam = new TPhotoEditor.TSkinBrightParam();
	TPhotoEditor.TPhotoFixParam tempPhotofixParam = new TPhotoEditor.TPhotoFixParam();

	/**
	 * Auto-beauty values that the whitening and smoothing sliders map to position 50, set on
	 * MSG_BEAUTY_PREPARED.
	 */
	private int mWhiteningCenter;
	private int mSmoothCenter;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(0x01000000, 0x01000000);
		super.onCreate(savedInstanceState);

		
		// Sets up ScaleUtils for a 1280x720, 320-dpi reference, so each ScaleUtils.scale(n) below
		// converts design pixels to device pixels.
		ScaleUtils.scaleInit(this, 1280, 720, 320);
		mCurFocusRadius = ScaleUtils.scale(80);
		mFocusRadiusMin = ScaleUtils.scale(60);
		editBarHeight = ScaleUtils.scale(184);
		bottomButtonHeight = ScaleUtils.scale(98);
		titleBarHeight = ScaleUtils.scale(88);
		displayAreaMargin = ScaleUtils.scale(24);
		// A larger label size is used at DPI level 2; all other levels use scaled 22.
		if (ScaleUtils.deviceDPILevel == 2) {
			textSize = ScaleUtils.scale(25);
		} else {
			textSize = ScaleUtils.scale(22);
		}

		// Creates the frame and filter directories up front, because downloads unzip into them and
		// the template lists read them.
		File file = new File(Config.MH_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(Config.FILTER_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}

		WindowManager wm = this.getWindowManager();
		Display dsp = wm.getDefaultDisplay();
		// Screen size from the default display. It is used to fit the photo and to size the slider
		// and mosaic widgets.
		screenWidth = dsp.getWidth();
		screenHeight = dsp.getHeight();

		Intent intent = this.getIntent();

		if (intent != null) {
			curLaunchType = intent.getIntExtra("launch_type", -1);
			// Launch type 1 first clears the shared QbbMgr lists left from any earlier session,
			// then refills them from the intent. The first local path becomes the photo, ahead of
			// the "filename" extra.
			if (curLaunchType == 1) {
				mQbbMgr = QbbMgr.getInstance();
				if (mQbbMgr.mLocalPathList != null) {
					mQbbMgr.mLocalPathList.clear();
				}
				
				if (mQbbMgr.mSavedPathList != null) {
					mQbbMgr.mSavedPathList.clear();
				}
				
				if (mQbbMgr.mUrlList != null) {
					mQbbMgr.mUrlList.clear();
				}
				
				mQbbMgr.extraInfo = intent.getStringExtra("ext_info");
				ArrayList<String> list = intent.getStringArrayListExtra("local_path_list");
				if (list != null && !list.isEmpty()) {
					mQbbMgr.mLocalPathList = list;
				}
				
				ArrayList<String> urlList = intent.getStringArrayListExtra("url_list");
				if (urlList != null && !urlList.isEmpty()) {
					mQbbMgr.mUrlList = urlList;
				}
				
				if (mQbbMgr.mLocalPathList != null && !mQbbMgr.mLocalPathList.isEmpty()) {
					mPhotoFile = mQbbMgr.mLocalPathList.get(0);
				}
			}
			
			
			if (mPhotoFile == null) {
				mPhotoFile = intent.getStringExtra("filename");
			}
			mFromCamera = intent.getBooleanExtra("is_from_camera", false);
		
			// Clears any earlier temp photo. The file only counts as local when it exists and
			// ImageManager reads a non-zero width and height from it.
			if (!TextUtils.isEmpty(mPhotoFile)) {
				Utils.deleteTempPhoto();
				if (Utils.isFileExist(mPhotoFile)) {
					mPhotoTime = Utils.getExifDateTime(mPhotoFile, 0L);
					mUri = Uri.fromFile(new File(mPhotoFile));
					IImageList imageList = ImageManager.makeImageList(getContentResolver(), mUri, 1, 0L, -1);
					IImage image = imageList.getImageForUri(mUri);
					if (image != null) {
						int w = image.getWidth();
						int h = image.getHeight();
						if (w != 0 && h != 0) {
							isPhotoLocal = true;
						}
					}
				} 
			}

			// The engine gets its data source before the views exist. curFrameData and
			// curFilterData are still null here, so the photo starts with no template.
			if (isPhotoLocal) {
				loadImgInfo();
				PhotoParam pp = new PhotoParam();
				pp.photoFile = mPhotoFile;
				pp.frameData = curFrameData;
				pp.filterData = curFilterData;
				BPhotoEngine.getInstance(curLaunchType).setDataSource(pp);
			} else {
				// Launch type 1 without a readable file downloads the first URL in the background
				// with a loading indicator; any other launch shows a toast and closes.
				if (curLaunchType == 1) {
					//在线资源
					showDownloadLoading(true);
					downloadPhoto();
				} else {
					CommonUtils.showToastShort(this, R.string.str_file_not_exist);
					finish();
				}
			}
		}
		
		registerBroadcast();
	
		// These detectors only receive events from the renderView touch listener while a frame or
		// heart is applied.
		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		mMoveDetector = new MoveGestureDetector(this, new MoveListener());
	
	}
	

	/**
	 * Refreshes mImage, mOrientation and the cached size from mUri, closing any previous image
	 * list first. Returns true only when the width or height differs from the cached values. With
	 * an empty path or a null Uri nothing changes and it returns false.
	 */
	private boolean loadImgInfo() {
		boolean sizeChanged = false;
		if (!TextUtils.isEmpty(mPhotoFile) && mUri != null) {
			if (mImageList != null) {
				mImageList.close();
				mImageList = null;
			}
			mImageList = ImageManager.makeImageList(this.getContentResolver(), mUri, 1, 0L, -1);
				 
			mImage = mImageList.getImageForUri(mUri);
			if (mImage != null) {
				int w = mImage.getWidth();
				int h = mImage.getHeight();
				mOrientation = mImage.getDegreesRotated();
				if (w != mOrigWidth || h != mOrigHeight) {
					mOrigWidth = w;
					mOrigHeight = h;
					sizeChanged = true;
				}
			}
		}

		return sizeChanged;
	}
	
	/**
	 * Runs on a background thread. It reads the three template lists from the database, may start
	 * authorization polling (code 16), prepends a "none" entry to each list, then builds the
	 * bottom lists on the UI thread. onResume calls it each time, and so does loadLocalTemplate
	 * for launch type 1.
	 */
	@Background
	protected void loadTemplate() {
		// 从数据库读取本地数据
		getMHTemplateFromDB();
		getFilterTemplateFromDB();
		getHeartTemplateFromDB();

		// With no frames stored and the network up, it starts authorization if needed and polls
		// every 500 ms until handleMessage sees authorization and requests update reminders.
		if ((frameList == null || frameList.isEmpty())) {
			if (Utils.networkIsAvailable(this)) {
				if (!BTEngine.singleton().isAuth()) {
					BTEngine.singleton().doAuth(this);
				}
				mHandler.sendEmptyMessageDelayed(16, 500L);
			}
		}
		// Also polls when the heart list is empty or the filter list holds exactly 8 entries, but
		// only if already authorized and online.
		if ((heartList == null || heartList.isEmpty()) || (filterList != null && filterList.size() == 8)) {
			if (BTEngine.singleton().isAuth() && Utils.networkIsAvailable(this)) {
				mHandler.sendEmptyMessageDelayed(16, 500L);
			}
		}

		// The "none" entry is local and marked isEmpty and is inserted at index 0, so selection
		// index 0 always means no effect. The existNoneFilter check keeps repeated loads from
		// adding a second one.
		if (filterList != null && !existNoneFilter(filterList)) {
			ThemeDataNew data = new ThemeDataNew();
			data.type = 5;
			data.isLocal = true;
			data.isEmpty = true;
			
			data.title = this.getResources().getString(R.string.no_mh);
			data.thumbId = R.drawable.ic_filter_none;
			filterList.add(0, data);
		}
		
		if (frameList != null && !existNoneFilter(frameList)) {
			ThemeDataNew data = new ThemeDataNew();
			data.type = 1;
			data.isLocal = true;
			data.isEmpty = true;
			
			data.title = this.getResources().getString(R.string.no_mh);
			data.thumbId = R.drawable.ic_frame_none;
			frameList.add(0, data);
		}
		
		if (heartList != null && !existNoneFilter(heartList)) {
			ThemeDataNew data = new ThemeDataNew();
			data.type = 15;
			data.isLocal = true;
			data.isEmpty = true;

			data.title = this.getResources().getString(R.string.no_mh);
			data.thumbId = R.drawable.ic_frame_none;
			heartList.add(0, data);
		}
		
		initBottomUI();
	
	}
	
	/**
	 * Returns true if any non-null entry is marked isEmpty; a null or empty list returns false.
	 */
	private boolean existNoneFilter(List<ThemeDataNew> list) {
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				ThemeDataNew td = list.get(i);
				if (td != null) {
					if (td.isEmpty) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds the local zip path as the tab's directory plus the URL's last segment, slash
	 * included. Example: a URL ending "/abc.zip" on tab 1 gives FILTER_DIR + "/abc.zip". Null data
	 * or any tab other than 1, 2 or 4 returns null.
	 */
	private String getDownLoadFileName(ThemeDataNew data) {
		String filename = null;
		if (data != null) {
			String name = data.url.substring(data.url.lastIndexOf("/"));
			if (mCurEffectType == 2) {
				filename = Config.MH_DIR + name;
				
			} else if (mCurEffectType == 1) {
				filename = Config.FILTER_DIR + name;
			} else if (mCurEffectType == 4) {
				filename = Config.HEART_DIR + name;
			}
		}
		
		return filename;
	}
	
	private void getMHTemplateFromDB() {
		frameList = MHResDao.Instance().queryMHResList();
	}
	
	private void getFilterTemplateFromDB() {
		filterList = FilterResDao.Instance().queryFilterImageResList();
	}
	
	private void getHeartTemplateFromDB() {
		heartList = HeartResDao.Instance().queryHeartResList();
	}

	
	/**
	 * Finds the folder the downloaded zip was unzipped into and records its filter file as local.
	 * The folder is the zip path cut at the last "-" when the file name has one, otherwise at the
	 * last "." (e.g. "/d/blue-v2.zip" becomes "/d/blue/"). The first child whose name ends in
	 * "filter" is stored in the database row and in the matching filterList entry. A missing
	 * folder or a folder without such a file leaves both unchanged.
	 */
	private void mergeLocalFilter(String downloadedPath, long resId) {
		if (!TextUtils.isEmpty(downloadedPath)) {
			String path = new String(downloadedPath);
			if (path.substring(path.lastIndexOf("/")).contains("-")) {
				path = path.substring(0, downloadedPath.lastIndexOf("-"));
			} else {
				path = path.substring(0, downloadedPath.lastIndexOf("."));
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
						if (subfile != null) {
							if (subfile.getName().endsWith("filter")) {
								filterTemp = subfile.getAbsolutePath();
								break;
							}
						}
					}
				}
				
				if (!TextUtils.isEmpty(filterTemp)) {
					ThemeDataNew dbTheme = FilterResDao.Instance().queryFilterData(resId);
					if (dbTheme != null) {
						dbTheme.filter = filterTemp;
						dbTheme.isLocal = true;
						FilterResDao.Instance().update(dbTheme);
					}
					
					for (int i = 0; i < filterList.size(); i++) {
						ThemeDataNew td = filterList.get(i);
						if (resId == td.resId) {
							td.filter = filterTemp;
							td.isLocal = true;
							filterList.set(i, td);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Marks the frame as local in the database and loads the unzipped theme through
	 * TemplateManager.findTheme, using the same cut-at-"-"-or-"." rule as mergeLocalFilter. It
	 * copies theme and mvlist into every database row with this resId and into the first matching
	 * frameList entry, whose type is forced to 1.
	 */
	private void mergeLocalMH(String downloadedPath, long templateId) {
		MHResDao.Instance().updateLocalState(templateId, 1);

		String path = new String(downloadedPath);
		if (path.substring(path.lastIndexOf("/")).contains("-")) {
			path = path.substring(0, downloadedPath.lastIndexOf("-"));
		} else {
			path = path.substring(0, downloadedPath.lastIndexOf("."));
		}

		ThemeDataNew data = TemplateManager.findTheme(path);
		ArrayList<ThemeDataNew> themeDataList = MHResDao.Instance()
				.queryMHResList("resId", String.valueOf(templateId));
		if (themeDataList != null && !themeDataList.isEmpty()) {
			for (int i = 0; i < themeDataList.size(); i++) {
				ThemeDataNew dbTheme = themeDataList.get(i);
				dbTheme.theme = data.theme;
				dbTheme.isLocal = true;
				dbTheme.mvlist = data.mvlist;
				MHResDao.Instance().update(dbTheme);
			}
		}

		for (int i = 0; i < frameList.size(); i++) {
			ThemeDataNew td = frameList.get(i);
			if (td.resId != templateId) {
				continue;
			}

			td.mvlist = data.mvlist;
			td.theme = data.theme;
			td.isLocal = true;
			td.type = 1;
			frameList.set(i, td);
			break;
		}
	}
	
	/**
	 * Heart counterpart of mergeLocalMH: it copies the found theme into the heart database rows
	 * and the first matching heartList entry, whose type is forced to 15.
	 */
	private void mergeLocalHeart(String downloadedPath, long resId) {
		String path = new String(downloadedPath);
		if (path.substring(path.lastIndexOf("/")).contains("-")) {
			path = path.substring(0, downloadedPath.lastIndexOf("-"));
		} else {
			path = path.substring(0, downloadedPath.lastIndexOf("."));
		}

		ThemeDataNew data = TemplateManager.findTheme(path);
		ArrayList<ThemeDataNew> themeDataList = HeartResDao.Instance()
				.queryHeartResList("resId", String.valueOf(resId));
		if (themeDataList != null && !themeDataList.isEmpty()) {
			for (int i = 0; i < themeDataList.size(); i++) {
				ThemeDataNew dbTheme = themeDataList.get(i);
				dbTheme.theme = data.theme;
				dbTheme.isLocal = true;
				dbTheme.mvlist = data.mvlist;
				HeartResDao.Instance().update(dbTheme);
			}
		}

		for (int i = 0; i < heartList.size(); i++) {
			ThemeDataNew td = heartList.get(i);
			if (td.resId != resId) {
				continue;
			}

			td.mvlist = data.mvlist;
			td.theme = data.theme;
			td.isLocal = true;
			td.type = 15;
			heartList.set(i, td);
			break;
		}
	}
	
	/**
	 * Shows the crop background with the original photo as a placeholder and disables the compare
	 * button until an edit exists. The bitmap is decoded once, with the shorter screen side as the
	 * minimum side and its square as the pixel limit; a 1080x1920 screen gives 1080 and 1,166,400
	 * pixels.
	 */
	void loadAndShowImage() {
		showCropViewBg(true);
		setEffectCompareEnable(false);
		
		if (originBitmap == null) {
			if (mImage != null) {
				int minSideLength = Math.min(screenWidth, screenHeight);
				originBitmap = mImage.fullSizeBitmap(minSideLength, minSideLength * minSideLength);
			}
		}
		if (originBitmap != null) {
			updateCropImageView(originBitmap);
		}
	}

	/**
	 * FIT_XY stretches the bitmap over the crop image view, which resetDisplaySize has already
	 * sized to the photo's fitted aspect.
	 */
	@UiThread
	void updateCropImageView(Bitmap bm) {
		mCropImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mCropImageView.setImageBitmap(bm);
	}



	/**
	 * Runs once the injected views exist. It sizes the layout and the display, attaches the engine
	 * listener, starts background preparation and template loading, and installs the touch
	 * handling for pan/zoom, mosaic and focus.
	 */
	@AfterViews
	protected void init() {
		loadAndShowImage();
		
		if (originBitmap != null) {

				mImageViewCompare.setImageBitmap(originBitmap);
		}
		
		initTitleBar();
		initViewLayout();
		renderView.setSurfaceTextureListener(this);

		// init the TextureView
		int w = mOrigWidth;
		int h = mOrigHeight;
		// Swaps width and height for photos stored at 90 or 270 degrees, so the display is fitted
		// to the photo as it is shown.
		if (mOrientation == 90 || mOrientation == 270) {
			int tt = w;
			w = h;
			h = tt;
		}
		// 等比例缩放
		surfaceContainerWidth = screenWidth - displayAreaMargin * 2;
		surfaceContainerHeight = screenHeight - titleBarHeight - editBarHeight - bottomButtonHeight - displayAreaMargin * 2;
		resetDisplaySize(w, h);
		initAnimation();
		
		initProgressView();

		// Holding the compare button shows the original bitmap over the render; releasing it hides
		// the overlay again.
		effectCompare.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					
					effectCompare.setImageResource(R.drawable.ic_photo_compare_p);
					showCompareImageViewCover(true);
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					
					effectCompare.setImageResource(R.drawable.ic_photo_compare_n);
					showCompareImageViewCover(false);
				}
				return true;
			}
		});

	
		// 准备引擎
		if (w != 0 && h != 0) {
			BPhotoEngine.getInstance(curLaunchType).setPhotoEngineListener(this);
			prepareBeautifiedImage();
		}

		// mPreferences must be set before loadLocalTemplate, whose background body reads it
		// immediately.
		mPreferences = getSharedPreferences("baopai", MODE_PRIVATE);

		// 加载模板
		loadLocalTemplate();
		
		// 触摸事件
		renderView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				// Pan and zoom apply only with a frame or heart selected, and only on the
				// frame/heart tabs or when no sub-tool is open on the other tabs. The event is
				// consumed here and never reaches the mosaic or focus code.
				if (mCurFrameIndex > 0 || mCurHeartIndex > 0) {
					if ((mCurEffectType == 2) || (mCurEffectType == 4) || (mCurEffectType == 0 && mCurBeautyType == -1) || (mCurEffectType == 1 && mCurBeautyType == -1) || (mCurEffectType == 3 && mCurBeautyType == -1)) {
						// 移动和缩放显示区域
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							singleTouch = true;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							singleTouch = false;
							break;
						// When a gesture ends zoomed out below 1, the engine is scaled back by the
						// inverse so the frame is never smaller than its fitted size. Example:
						// mScaleChanged 0.8 rescales by 1.25 and divides mScaleFactor by 0.8.
						case MotionEvent.ACTION_UP:
							if (mScaleChanged < 1.0f) {
								BPhotoEngine.getInstance(curLaunchType).scaleDisplayArea((1.0f / mScaleChanged), null);
								mScaleFactor = (mScaleFactor * 1.0f) / mScaleChanged;
								mScaleChanged = 1.0f;
							}

							break;
						}
						mMoveDetector.onTouchEvent(event);
						mScaleDetector.onTouchEvent(event);
						return true;
					}
				}
				// On the edit tab, touches drive the mosaic brush (12) or the focus tool (13) in
				// render-view pixels rounded to the nearest integer. Other sub-tools return false
				// and leave the event to the view.
				if (mCurEffectType == 3) {
					int x = (int) (event.getX()+0.5f);
					int y = (int) (event.getY()+0.5f);
					switch (mCurBeautyType) {
					// A mosaic stroke starts on down, extends on move and ends on up. The compare
					// button is enabled because the photo now differs from the original.
					case 12:
						setEffectCompareEnable(true);
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							BPhotoEngine.getInstance(curLaunchType).mosaicStartDraw(x, y);

							break;
						case MotionEvent.ACTION_UP:
							BPhotoEngine.getInstance(curLaunchType).mosaicEndDraw(x, y);
							break;

						case MotionEvent.ACTION_MOVE:
							BPhotoEngine.getInstance(curLaunchType).mosaicDrawTo(x, y);
							break;
						}
						ret = true;
						break;
					case 13:
						setEffectCompareEnable(true);
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						// Touching with the focus tool shows the overlay circle and redraws the
						// engine focus with alpha 0 while the finger is down. On up, doFocusEffect
						// redraws with the slider's alpha, radius and centre.
						case MotionEvent.ACTION_DOWN:
							// 开启焦点
							mIsSingleFingerAction = true;
							mode = 1;

							mLastTouchX = x;
							mLastTouchY = y;
							BaoPhotoEffectActivity.this.showFocusCover(true);

							BPhotoEngine.getInstance(curLaunchType).focusSetAlpha(0);
							BPhotoEngine.getInstance(curLaunchType).drawFocus();
							break;
						case MotionEvent.ACTION_UP:
							mode = 0;
							// 关闭焦点
							BaoPhotoEffectActivity.this.showFocusCover(false);
							doFocusEffect();
							break;
						case MotionEvent.ACTION_POINTER_UP:
							mIsSingleFingerAction = false;
							mode -= 1;
							break;

						// A second finger records the pinch baseline distance and raises mode to 2
						// or more, switching move events to radius changes.
						case MotionEvent.ACTION_POINTER_DOWN:
							mIsSingleFingerAction = false;

							// 放大缩小则调整焦点范围
                        	float newDist = spacing(event);
                        	oldDist = newDist;

							mode += 1;
							break;

						case MotionEvent.ACTION_MOVE:
							if (mode >= 2) {
								// 放大缩小则调整焦点范围
                            	newDist = spacing(event);
                            	// The radius changes only when the finger spacing moved more than
                            	// 1 px. It scales by new/old distance and is clamped. Example:
                            	// radius 80 with spacing growing from 200 to 250 gives 100.
                            	if (newDist > oldDist + 1.0f || newDist < oldDist - 1.0f) {

                            		float radius_temp = mCurFocusRadius * newDist / oldDist;
                            		if (radius_temp <= mFocusRadiusMin) {
										mCurFocusRadius = mFocusRadiusMin;
										mFocusView.setRadius(mCurFocusRadius);
                            		}
                            		else if (radius_temp >= mFocusRadiusMax) {
										mCurFocusRadius = mFocusRadiusMax;
										mFocusView.setRadius(mCurFocusRadius);
                            		}
                            		else {
										mCurFocusRadius = radius_temp;
										mFocusView.setRadius(mCurFocusRadius);
                            		}
                            		oldDist = newDist;

                            		mFocusView.invalidate();
								}
							} else {
								// Single-finger drag moves the overlay centre, clamped to the
								// render view. dx and dy are recomputed after clamping, so the
								// engine centre moves by the same clamped amount.
								if (mIsSingleFingerAction) {
									ViewGroup.LayoutParams params = renderView.getLayoutParams();
									float dx = x - mLastTouchX;
									float dy = y - mLastTouchY;

									float coverXTemp = mFocusCoverCircleX + dx;
									float coverYTemp = mFocusCoverCircleY + dy;
									if (coverXTemp < 0) {
										coverXTemp = 0;
										dx = coverXTemp - mFocusCoverCircleX;
									}
									else if (coverXTemp > params.width) {
										coverXTemp = params.width;
										dx = coverXTemp - mFocusCoverCircleX;
									}
									mFocusCoverCircleX = coverXTemp;

									if (coverYTemp < 0) {
										coverYTemp = 0;
										dy = coverYTemp - mFocusCoverCircleY;
									}
									else if (coverYTemp > params.height) {
										coverYTemp = params.height;
										dy = coverYTemp - mFocusCoverCircleY;
									}
									mFocusCoverCircleY = coverYTemp;

									mFocusView.setCircleCenter(mFocusCoverCircleX, mFocusCoverCircleY);
									mLastTouchX = x;
									mLastTouchY = y;

									mFocusView.invalidate();

									// View pixels per engine pixel across the displayed crop.
									// Example: a 600-px-wide view over a 1200-px crop gives 0.5,
									// so a 10-px drag moves the engine centre 20 px.
									float ratio = params.width / (float)(mEngineCropRect.getWidth());

									// 改变焦点中心点位置
									if (mCurRotateDegree == 0) {
										if (mCurFlipType == 0) {
											mFocusEngineX += dx / ratio;
											mFocusEngineY += dy / ratio;
										}
										else if (mCurFlipType == 1) {
											mFocusEngineX -= dx / ratio;
											mFocusEngineY += dy / ratio;
										}
										else if (mCurFlipType == 2) {
											mFocusEngineX += dx / ratio;
											mFocusEngineY -= dy / ratio;
										}
										else if (mCurFlipType == 3) {
											mFocusEngineX -= dx / ratio;
											mFocusEngineY -= dy / ratio;
										}
									}
									else if (mCurRotateDegree == 90) {
										if (mCurFlipType == 0) {
											mFocusEngineY -= dx / ratio;
											mFocusEngineX += dy / ratio;
										}
										else if (mCurFlipType == 1) {
											mFocusEngineY += dx / ratio;
											mFocusEngineX += dy / ratio;
										}
										else if (mCurFlipType == 2) {
											mFocusEngineY -= dx / ratio;
											mFocusEngineX -= dy / ratio;
										}
										else if (mCurFlipType == 3) {
											mFocusEngineX += dx / ratio;
											mFocusEngineY -= dy / ratio;
										}
									}
									else if (mCurRotateDegree == 180) {
										if (mCurFlipType == 0) {
											mFocusEngineX -= dx / ratio;
											mFocusEngineY -= dy / ratio;
										}
										else if (mCurFlipType == 1) {
											mFocusEngineX += dx / ratio;
											mFocusEngineY -= dy / ratio;
										}
										else if (mCurFlipType == 2) {
											mFocusEngineX -= dx / ratio;
											mFocusEngineY += dy / ratio;
										}
										else if (mCurFlipType == 3) {
											mFocusEngineX += dx / ratio;
											mFocusEngineY += dy / ratio;
										}
									}
									else if (mCurRotateDegree == 270) {
										if (mCurFlipType == 0) {
											mFocusEngineY += dx / ratio;
											mFocusEngineX -= dy / ratio;
										}
										else if (mCurFlipType == 1) {
											mFocusEngineY -= dx / ratio;
											mFocusEngineX -= dy / ratio;
										}
										else if (mCurFlipType == 2) {
											mFocusEngineY += dx / ratio;
											mFocusEngineX += dy / ratio;
										}
										else if (mCurFlipType == 3) {
											mFocusEngineX -= dx / ratio;
											mFocusEngineY += dy / ratio;
										}
									}
								}
							}
							break;

						}
						ret = true;
						break;
					}
				}
				return ret;
			}
		});
		
		
		// init the effect item layout
		 initEditItem();
		
	}

	/**
	 * Distance between the first two pointers, so the event must carry at least two.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Selects the focus edit tool, then sets alpha, blur size and the inner radius with an outer
	 * radius scaled 40 px larger, plus the engine-space centre, and redraws.
	 */
	private void doFocusEffect() {
		BPhotoEngine.getInstance(curLaunchType).setPhotoEditTools(33554436);
		BPhotoEngine.getInstance(curLaunchType).focusSetAlpha(mFocusAlphaTemp);
		BPhotoEngine.getInstance(curLaunchType).focusSetBlurSize(mBlurSize);
		BPhotoEngine.getInstance(curLaunchType).setFocusParam((int) mCurFocusRadius, (int) mCurFocusRadius + ScaleUtils.scale(40), (int) mFocusEngineX, (int) mFocusEngineY);
		BPhotoEngine.getInstance(curLaunchType).drawFocus();
	}

	/**
	 * Runs in the background and only until preparation has succeeded. Handler code 2 is posted
	 * after the engine call returns; isPhotoEditorUsing stays true until MSG_BEAUTY_PREPARED or
	 * another apply clears it.
	 */
	@Background
	void prepareBeautifiedImage(){
		if (!isBeautifiedImagePrepared) {
			isPhotoEditorUsing = true;
			BPhotoEngine.getInstance(curLaunchType).prepareBeautifiedImage(mFromCamera);
			mHandler.sendEmptyMessage(2);
		}
	}
	/*
	 * Photo effect screen: animation setup, the click handlers for the edit, crop and rotate
	 * controls, and the surface size logic.
	 */

    private boolean resetDisplaySize(int imgW, int imgH) {
        // Fits the photo into the container and sizes every view that overlays it. Render, crop
        // and compare views get the fitted size; the background views get the container size. It
        // resets the engine crop rect to the full display and informs the engine. Returns false
        // for non-positive sizes or when the aspect already equals the current surface; it returns
        // true once it starts resizing, even if a later step stops early.
        boolean ret = false;
        do {
            if (imgW <= 0 || imgH <= 0) {
                break;
            }

            if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
                // Exact float comparison, so a rounding difference in the ratio is enough to
                // resize again.
                if (Float.compare(imgW * 1.0f / imgH, mSurfaceWidth * 1.0f / mSurfaceHeight) == 0) {
                    break;
                }
            }

            ret = true;

            int newSize[] = Utils.getFitInSize(imgW, imgH, surfaceContainerWidth,
                    surfaceContainerHeight);
            // Pinch focus starts at the centre of the fitted display.
            mFocusX = newSize[0] / 2;
            mFocusY = newSize[1] / 2;
            if (newSize[0] <= 0 || newSize[1] <= 0) {
                break;
            }

            mSurfaceWidth = newSize[0];
            mSurfaceHeight = newSize[1];

            mEngineCropRect = new TRect(0, 0, mSurfaceWidth, mSurfaceHeight);

            ViewGroup.LayoutParams lp = renderView.getLayoutParams();
            if (lp == null) {
                break;
            }

            lp.width = mSurfaceWidth;
            lp.height = mSurfaceHeight;
            renderView.setLayoutParams(lp);

            lp = shadowView.getLayoutParams();
            lp.width = surfaceContainerWidth;
            lp.height = surfaceContainerHeight;
            shadowView.setLayoutParams(lp);

            lp = mCropViewBg.getLayoutParams();
            lp.width = surfaceContainerWidth;
            lp.height = surfaceContainerHeight;
            mCropViewBg.setLayoutParams(lp);

            lp = mCropImageView.getLayoutParams();
            lp.width = mSurfaceWidth;
            lp.height = mSurfaceHeight;
            mCropImageView.setLayoutParams(lp);

            lp = mCropView.getLayoutParams();
            lp.width = mSurfaceWidth;
            lp.height = mSurfaceHeight;
            mCropView.setLayoutParams(lp);

            lp = mImageViewCompare.getLayoutParams();
            lp.width = mSurfaceWidth;
            lp.height = mSurfaceHeight;
            mImageViewCompare.setLayoutParams(lp);

            lp = mImageViewBgCompare.getLayoutParams();
            lp.width = surfaceContainerWidth;
            lp.height = surfaceContainerHeight;
            mImageViewBgCompare.setLayoutParams(lp);

            BPhotoEngine.getInstance(curLaunchType).setDisplaySize(mSurfaceWidth, mSurfaceHeight);
        } while (false);

        return ret;
    }

    /**
     * Builds the panel animations. Their listeners toggle panel visibility at start or end and
     * clear the isAnimRunning flags that the tab and item click handlers check.
     */
    private void initAnimation() {
        // A one-second fade of the focus cover, started by handler code 8; at its end the cover is
        // hidden.
        animationFocusHide = new AlphaAnimation(1, 0);
        animationFocusHide.setDuration(1000);
        animationFocusHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showFocusCover(false);
            }
        });
        // Slides the title bar up by its own height and makes it invisible at the end;
        // titleAnimDown reverses this and makes it visible at the start.
        titleAnimUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
        titleAnimUp.setDuration(200);
        titleAnimUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                titleBar.setVisibility(View.INVISIBLE);
            }
        });
        titleAnimDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        titleAnimDown.setDuration(200);
        titleAnimDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                titleBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        // Slides the bottom panel down by its height and at the end hides the crop-ratio, rotate
        // or slider panel, whichever the current sub-tool uses.
        aniDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        aniDown.setDuration(200);
        aniDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mCurEffectType == 3 && mCurBeautyType == 2) {
                    mCropRatioRl.setVisibility(View.GONE);
                } else if (mCurEffectType == 3 && mCurBeautyType == 3) {
                    mRotateRl.setVisibility(View.GONE);
                } else {
                    mSeekbarRl.setVisibility(View.GONE);
                }
            }
        });
        // Slides a panel up into place. At the start it shows the list or beauty view for the
        // current tab; at the end it clears isAnimRunningTop.
        aniUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        aniUp.setDuration(200);
        aniUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mCurEffectType == 0) {
                    mBeautyView.setVisibility(View.VISIBLE);
                } else if (mCurEffectType == 1) {
                    mHorListViewFilter.setVisibility(View.VISIBLE);
                } else if (mCurEffectType == 3) {
                    mHorListViewEdit.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimRunningTop = false;
            }
        });
        topAnimOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        topAnimOut.setDuration(200);
        topAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mCurEffectType == 0) {
                    mBeautyView.setVisibility(View.GONE);
                } else if (mCurEffectType == 1) {
                    mHorListViewFilter.setVisibility(View.GONE);
                } else if (mCurEffectType == 3) {
                    mHorListViewEdit.setVisibility(View.GONE);
                }
            }
        });
        // Tab buttons slide out and are hidden at the end, leaving room for a slider or tool
        // panel.
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBtnLl.setVisibility(View.GONE);
            }
        });

        animationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mSeekbarDesRl.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimRunningBtm = false;
            }
        });
        // At the end hides the crop/rotate choice row for sub-tools 2 and 3, otherwise the slider
        // description row.
        animationOut1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mCurEffectType == 3 && (mCurBeautyType == 2 ||
                        mCurBeautyType == 3)) {
                    mCropRotateChoiceRl.setVisibility(View.GONE);
                } else {
                    mSeekbarDesRl.setVisibility(View.GONE);
                }

            }
        });

        topAnimIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        topAnimIn.setDuration(200);
        topAnimIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimRunningTop = false;
            }
        });

        // Shows the tab buttons as they slide back and clears isAnimRunningBtm when done.
        animationIn1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mBtnLl.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimRunningBtm = false;
            }
        });

        // The one-key beauty icon is a frame animation that starts as soon as the views are set
        // up.
        oneKeyImg.setImageResource(R.drawable.onekey_beauty_anim);
        AnimationDrawable animationDrawable = (AnimationDrawable) oneKeyImg.getDrawable();
        animationDrawable.start();
    }

    /**
     * Confirm/cancel for slider and tool panels (iv_confirm, iv_cancel) and for crop/rotate
     * (iv_confirm_crop, iv_cancel_crop). Every branch first closes the panel with cancelEffectAnim
     * and then commits or reverts the engine state for the open sub-tool.
     */
    @Click({R.id.iv_confirm, R.id.iv_cancel, R.id.iv_cancel_crop, R.id.iv_confirm_crop})
    void confirmClick(View view) {
        switch (view.getId()) {
            case R.id.iv_confirm: {
                cancelEffectAnim();
                // Filter intensity: confirm stores the slider value into the selected list entry.
                // Tab buttons are refreshed and the sub-tool is cleared.
                if (mCurBeautyType == 8) {
                    if (filterList != null && !filterList.isEmpty()) {
                        filterList.get(mcurFilterDataIndex).filterIntensity = filterCurrIntensity;
                    }
                    setTabBtnState();
                    mCurBeautyType = -1;
                } else if (mCurBeautyType == 0 || mCurBeautyType == 1 ||
                        mCurBeautyType == 11 || mCurBeautyType == 14) {
                    // Skin sliders: the previewed parameters become the committed ones through a
                    // copy, so later previews start from this state.
                    currentBeautyParam = new TPhotoEditor.TSkinBrightParam(tempBeautyParam);
                    mCurBeautyType = -1;
                } else if (mCurBeautyType == 12 || mCurBeautyType == 13) {
                    // Mosaic/focus: removes any pending fade, hides the cover and asks the engine
                    // to bake the effect in. Engine calls stay blocked until the apply callback
                    // clears isPhotoEditorUsing.
                    mHandler.removeMessages(8);
                    mFocusView.clearAnimation();
                    showFocusCover(false);
                    isPhotoEditorUsing = true;
                    BPhotoEngine.getInstance(curLaunchType).applyMosaicFocus();
                    mCurBeautyType = -1;
                } else {
                    // Photo-fix sliders (brightness, contrast, temperature, saturation) copy their
                    // previewed parameters into the committed ones.
                    currentPhotoFixParam = new TPhotoEditor.TPhotoFixParam(tempPhotofixParam);
                    updateBottomView();
                    mCurBeautyType = -1;
                }
                break;
            }
            case R.id.iv_cancel: {
                cancelEffectAnim();
                if (mCurBeautyType == 8) {
                    // Filter cancel restores the intensity stored on the selected filter,
                    // discarding the slider's preview.
                    BPhotoEngine.getInstance(curLaunchType).changeFilterIntensity(curFilterData.filterIntensity);
                    setTabBtnState();
                    mCurBeautyType = -1;
                } else if (mCurBeautyType == 0 || mCurBeautyType == 1 ||
                        mCurBeautyType == 11 || mCurBeautyType == 14) {
                    // Skin cancel reapplies the committed parameters only when the preview
                    // differs, saving an engine pass when the slider was not moved.
                    if (!beautyParamsEqual(tempBeautyParam, currentBeautyParam)) {
                        BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(currentBeautyParam);
                    }
                    mCurBeautyType = -1;
                } else if (mCurBeautyType == 12 || mCurBeautyType == 13) {
                    mHandler.removeMessages(8);
                    mFocusView.clearAnimation();
                    showFocusCover(false);
                    cancelMosaicFocusEffect();
                } else {
                    // Photo-fix cancel reapplies the committed parameters, overwriting whatever
                    // the slider previewed.
                    BPhotoEngine.getInstance(curLaunchType).applyEditParam(currentPhotoFixParam);
                    updateBottomView();
                    mCurBeautyType = -1;
                }
                break;
            }
            case R.id.iv_cancel_crop: {
                cancelEffectAnim();
                if (mCurEffectType == 3) {
                    if (mCurBeautyType == 2) {
                        mCropView.showHightlightView(false);
                    }
                    // rotateCancel restores the rotation, flip, ratio and crop rectangle saved
                    // when the panel opened, whether the user was cropping or rotating.
                    rotateCancel();

                    updateBottomView();
                }
                break;
            }
            case R.id.iv_confirm_crop: {
                cancelEffectAnim();
                if (mCurEffectType == 3 && mCurBeautyType == 2) {
                    // Crop runs off the UI thread in EditSyncTask because it mutates engine
                    // geometry. Rotate confirm runs here and also clears the mosaic rectangle,
                    // since the crop it referred to has been replaced.
                    new EditSyncTask(2).execute(0);
                    BPhotoEngine.getInstance(curLaunchType).clearStickerItems();

                    updateBottomView();
                    mCurBeautyType = -1;
                } else if (mCurEffectType == 3 && mCurBeautyType == 3) {
                    rotateConfirm();

                    BPhotoEngine.getInstance(curLaunchType).clearStickerItems();
                    updateBottomView();
                    BPhotoEngine.getInstance(curLaunchType).setMosiacRect(null);
                }
                mCurBeautyType = -1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reverses the panel-opening animations for the current tab. It clears the three panel flags,
     * restores the list or beauty view, slides the description row out and the tab buttons back
     * in, and brings the title bar down.
     */
    private void cancelEffectAnim() {
        isSeekBarShowed = false;
        isCropRotateBarShowed = false;
        isMosaicBarShowed = false;
        if (mCurEffectType == 0) {
            mSeekbarRl.setVisibility(View.GONE);
            mBeautyView.setVisibility(View.VISIBLE);
            isAnimRunningBtm = true;
            mSeekbarDesRl.startAnimation(animationOut1);
            mBtnLl.startAnimation(animationIn1);
        } else if (mCurEffectType == 3) {
            if (mCurBeautyType == 2) {
                mCropRatioRl.setVisibility(View.GONE);
                mHorListViewEdit.setVisibility(View.VISIBLE);
                isAnimRunningBtm = true;
                mCropRotateChoiceRl.startAnimation(animationOut1);
            } else if (mCurBeautyType == 3) {
                mRotateRl.setVisibility(View.GONE);
                mHorListViewEdit.setVisibility(View.VISIBLE);
                isAnimRunningBtm = true;
                mCropRotateChoiceRl.startAnimation(animationOut1);
            } else {
                mSeekbarRl.setVisibility(View.GONE);
                mHorListViewEdit.setVisibility(View.VISIBLE);
                isAnimRunningBtm = true;
                mSeekbarDesRl.startAnimation(animationOut1);

            }
            mBtnLl.startAnimation(animationIn1);
        } else if (mCurEffectType == 1) {
            // On the filter tab the slider slides down in 150 ms, and handler code 6 slides the
            // filter list back up 300 ms later.
            isAnimRunningTop = true;
            aniDown.setDuration(150);
            mSeekbarRl.startAnimation(aniDown);
            mHandler.sendEmptyMessageDelayed(6, 300);
            isAnimRunningBtm = true;
            mSeekbarDesRl.startAnimation(animationOut1);
            mBtnLl.startAnimation(animationIn1);
        }
        titleBar.startAnimation(titleAnimDown);
    }

    /**
     * Switches between crop (2) and rotate (3) inside the open crop/rotate panel. Choosing rotate
     * hides the highlight and snapshots its rectangle into mRectF, so rotate can carry it through
     * the turn.
     */
    @Click({R.id.tv_crop_choice, R.id.tv_rotate_choice})
    void cropRotateClick(View view) {
        switch (view.getId()) {
            case R.id.tv_crop_choice: {
                mCurBeautyType = 2;
                showCropViewBg(true);
                updateCropRotateTxt();
                showRatioView(true);
                mCropView.showHightlightView(true);
                break;
            }
            case R.id.tv_rotate_choice: {
                mCurBeautyType = 3;
                showCropViewBg(true);
                updateCropRotateTxt();
                showRatioView(false);
                mCropView.showHightlightView(false);
                mRectF = new RectF(mCrop.getCropRect());
                break;
            }
        }
    }
    private void initCropTv() {
        mCropFreeTv.setSelected(false);
        mCrop1v1Tv.setSelected(false);
        mCrop3v4Tv.setSelected(false);
        mCrop4v3Tv.setSelected(false);
        mCrop2v3Tv.setSelected(false);
        mCrop3v2Tv.setSelected(false);
    }

	/** Runs rotate (3), crop (2) or flip (9, 10) off the UI thread. */
	private class EditSyncTask extends AsyncTask<Object, Object, Integer> {

		/**
		 * Sub-tool code: 3 rotate, 2 crop, 9 or 10 flip. Rotate and flip are skipped while another
		 * rotate or flip is still running; their flags are cleared in updateCropHighLightView or
		 * at the end of the rotate animation.
		 */
		private int type;

		public EditSyncTask(int type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Object... params) {
			if (type == 3) {
				if (!isRotating && !isFliping) {
					rotate();
				}
			} else if (type == 2) {
				crop();
			} else if (type == 9 || type == 10) {
				if (!isRotating && !isFliping) {
					flip(type);
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer integer) {
		}

	}

	/**
	 * Applies a crop ratio. Free keeps the current highlight rectangle; a fixed ratio clears
	 * mRectF so makeDefaultHighlightView builds the largest centred rectangle of that aspect, e.g.
	 * 600x450 for 4:3 in a 600x800 view.
	 */
	@Click({ R.id.crop_ratio_free, R.id.crop_ratio_1v1, R.id.crop_ratio_3v4,
			R.id.crop_ratio_4v3, R.id.crop_ratio_2v3, R.id.crop_ratio_3v2 })
	void cropRatioClick(View v) {
		initCropTv();

		mRectF = null;
		boolean free = false;
		switch (v.getId()) {
		case R.id.crop_ratio_free:
			mRectF = new RectF(mCrop.getCropRect());
			mCropFreeTv.setSelected(true);
			mAspectX = 0;
			mAspectY = 0;
			mCurCropRatio = 0;
			free = true;
			break;
		case R.id.crop_ratio_1v1:
			mCrop1v1Tv.setSelected(true);
			mAspectX = 1;
			mAspectY = 1;
			mCurCropRatio = 1;
			break;
		case R.id.crop_ratio_3v4:
			mCrop3v4Tv.setSelected(true);
			mAspectX = 3;
			mAspectY = 4;
			mCurCropRatio = 2;
			break;
		case R.id.crop_ratio_4v3:
			mCrop4v3Tv.setSelected(true);
			mAspectX = 4;
			mAspectY = 3;
			mCurCropRatio = 3;
			break;
		case R.id.crop_ratio_2v3:
			mCrop2v3Tv.setSelected(true);
			mAspectX = 2;
			mAspectY = 3;
			mCurCropRatio = 4;
			break;
		case R.id.crop_ratio_3v2:
			mCrop3v2Tv.setSelected(true);
			mAspectX = 3;
			mAspectY = 2;
			mCurCropRatio = 5;
			break;
		default:
			break;
		}

		ViewGroup.LayoutParams params = mCropView.getLayoutParams();
		resetHighlightView(params.width, params.height, free);
		mCropView.invalidate();
	}

	/**
	 * Flips pass their code (9 up-down, 10 left-right) through mFlipType, which flip later hands
	 * to updateCropHighLightView. Rotation sets mFlipType to 0 and runs EditSyncTask type 3.
	 */
	@Click({ R.id.rotate_flip_up_down, R.id.rotate_flip_left_right,
			R.id.rotate_degree })
	void rotateItemClick(View v) {
		switch (v.getId()) {
		case R.id.rotate_flip_up_down:
			mFlipType = 9;
			new EditSyncTask(mFlipType).execute(0);
			break;

		case R.id.rotate_flip_left_right:
			mFlipType = 10;
			new EditSyncTask(mFlipType).execute(0);
			break;

		case R.id.rotate_degree:
			mFlipType = 0;
			new EditSyncTask(3).execute(0);
			break;

		default:
			break;
		}

	}

	/**
	 * Returns to the free ratio. Because mRectF is cleared, the highlight becomes a centred square
	 * of the shorter side, e.g. 600x600 at y 100 in a 600x800 view.
	 */
	@Click(R.id.tv_reset_ratio)
	void resetCropRatio() {
		mCropFreeTv.setSelected(true);
		mCrop1v1Tv.setSelected(false);
		mCrop3v4Tv.setSelected(false);
		mCrop4v3Tv.setSelected(false);
		mCrop2v3Tv.setSelected(false);
		mCrop3v2Tv.setSelected(false);

		mAspectX = 0;
		mAspectY = 0;
		mCurCropRatio = 0;
		mRectF = null;

		ViewGroup.LayoutParams params = mCropView.getLayoutParams();
		resetHighlightView(params.width, params.height, true);
		mCropView.invalidate();
	}

	/**
	 * Opens the crop panel: it hides every other panel, slides the tab buttons out and the
	 * crop/rotate choice row in, and marks the crop choice as selected.
	 */
	private void showCropRatio() {
		titleBar.startAnimation(titleAnimUp);
		mSeekbarDesRl.setVisibility(View.GONE);
		mCropRotateChoiceRl.setVisibility(View.VISIBLE);
		mHorListViewEdit.setVisibility(View.GONE);
		mCropRatioRl.setVisibility(View.VISIBLE);
		mSeekbarRl.setVisibility(View.GONE);
		mRotateRl.setVisibility(View.GONE);
		mMosaicRl.setVisibility(View.GONE);
		mBeautyView.setVisibility(View.GONE);
		mHorListViewFilter.setVisibility(View.GONE);
		mHorListViewFrame.setVisibility(View.GONE);
		isAnimRunningBtm = true;
		mBtnLl.startAnimation(animationOut);
		mCropRotateChoiceRl.startAnimation(animationIn);
		updateCropRotateTxt();
	}

	private void showRatioView(boolean isShow) {
		if (isShow) {
			mCropRatioRl.setVisibility(View.VISIBLE);
			mRotateRl.setVisibility(View.GONE);
		} else {
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.VISIBLE);
		}
	}

	private void updateCropRotateTxt() {
		if (mCurBeautyType == 2) {
			mCropTv.setSelected(true);
			mRotateTv.setSelected(false);
		} else if (mCurBeautyType == 3) {
			mCropTv.setSelected(false);
			mRotateTv.setSelected(true);
		}
	}

	// Maps an engine parameter to a 0..100 seekbar position; the stored center maps to 50.
	private int TransforParam2Progress(int param, int type) {
		int result = 0;
		switch (type) {
		case 0:
			// A zero centre returns 0 instead of dividing by it. Below the centre the map is
			// linear onto 0..50, above it onto 50..100. Example with centre 40: param 20 gives 25
			// and param 70 gives 30*50/60+50 = 75.
			if (mWhiteningCenter == 0) {
				result = 0;
			} else if (param < mWhiteningCenter) {
				result = param * 50 / mWhiteningCenter;
			} else {
				result = ((param - mWhiteningCenter) * 50)
						/ (100 - mWhiteningCenter) + 50;
			}

			break;
		case 1:
			if (mSmoothCenter == 0) {
				result = 0;
			} else if (param < mSmoothCenter) {
				result = param * 50 / mSmoothCenter;
			} else {
				result = ((param - mSmoothCenter) * 50)
						/ (100 - mSmoothCenter) + 50;
			}

			break;
		case 11:
			// Rosy parameters span -100..100 and are halved onto 0..100; -40 gives 30.
			result = (param + 100) / 2;
			break;

		case 14:
			result = param;

		default:
			break;
		}

		return result;
	}

	/**
	 * Opens the slider for mCurBeautyType. It hides the other panels, animates the title and tabs
	 * out, and sets the slider from the committed parameters through a fresh temp copy. A position
	 * outside 0..100 falls back to 0 for skin sliders and 50 for photo-fix sliders.
	 */
	private void launchSeekbarView() {
		isSeekBarShowed = true;
		titleBar.startAnimation(titleAnimUp);
		mBeautyView.setVisibility(View.GONE);
		mHorListViewEdit.setVisibility(View.GONE);
		mHorListViewFilter.setVisibility(View.GONE);
		mHorListViewFrame.setVisibility(View.GONE);
		mSeekbarRl.setVisibility(View.VISIBLE);
		mCropRatioRl.setVisibility(View.GONE);
		mRotateRl.setVisibility(View.GONE);
		mMosaicRl.setVisibility(View.GONE);
		mCropRotateChoiceRl.setVisibility(View.GONE);

		isAnimRunningBtm = true;
		mBtnLl.startAnimation(animationOut);
		mSeekbarDesRl.startAnimation(animationIn);

		int progress = 0;

		switch (mCurBeautyType) {
		case 0:
			updateProgressStartEndTxt(1);
			mSeekbarTitleTv.setText(R.string.str_whitening);
			tempBeautyParam = new TPhotoEditor.TSkinBrightParam(currentBeautyParam);

			progress = TransforParam2Progress(tempBeautyParam.mRad, 0);
			progress = (progress < 0 || progress > 100) ? 0 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 1:
			updateProgressStartEndTxt(1);
			mSeekbarTitleTv.setText(R.string.str_smooth);
			tempBeautyParam = new TPhotoEditor.TSkinBrightParam(currentBeautyParam);

			progress = TransforParam2Progress(tempBeautyParam.mSigmaSR, 1);
			progress = (progress < 0 || progress > 100) ? 0 : progress;

			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);

			break;

		// The focus slider always opens at 50, whatever strength was last used.
		case 13:
			updateProgressStartEndTxt(1);
			mSeekbarTitleTv.setText(R.string.str_virtual);
			progress = 50;
			progress = (progress < 0 || progress > 100) ? 50 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 11:
			updateProgressStartEndTxt(2);
			mSeekbarTitleTv.setText(R.string.str_rosy);
			tempBeautyParam = new TPhotoEditor.TSkinBrightParam(currentBeautyParam);

			progress = TransforParam2Progress(tempBeautyParam.mHColor, 11);
			progress = (progress < 0 || progress > 100) ? 0 : progress;

			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 14:
			updateProgressStartEndTxt(1);
			mSeekbarTitleTv.setText(R.string.str_remove_jaundice);
			tempBeautyParam = new TPhotoEditor.TSkinBrightParam(currentBeautyParam);

			progress = TransforParam2Progress(tempBeautyParam.mRemoveHYellow, 14);

			progress = (progress < 0 || progress > 100) ? 0 : progress;

			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 4:
			updateProgressStartEndTxt(2);
			mSeekbarTitleTv.setText(R.string.str_brightness);
			tempPhotofixParam = new TPhotoEditor.TPhotoFixParam(currentPhotoFixParam);
			// Brightness and saturation are stored as -50..50 and offset onto the slider;
			// brightness 10 shows at 60.
			progress = tempPhotofixParam.mBrightness + 50;
			progress = (progress < 0 || progress > 100) ? 50 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 7:
			updateProgressStartEndTxt(2);
			mSeekbarTitleTv.setText(R.string.str_saturation);
			tempPhotofixParam = new TPhotoEditor.TPhotoFixParam(currentPhotoFixParam);
			progress = tempPhotofixParam.mSaturation + 50;
			progress = (progress < 0 || progress > 100) ? 50 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 5:
			updateProgressStartEndTxt(2);
			mSeekbarTitleTv.setText(R.string.str_contrast);
			tempPhotofixParam = new TPhotoEditor.TPhotoFixParam(currentPhotoFixParam);
			// Contrast inverts the slider mapping mContrastMin = progress - 64, so min -14 shows
			// at 50. A zero minimum uses (0+127)/2.54 = 50 instead.
			if (tempPhotofixParam.mContrastMin == 0) {
				progress = (int) ((tempPhotofixParam.mContrastMin + 127) / 2.54F);
			} else {
				progress = (tempPhotofixParam.mContrastMin + 64) / 1;
			}

			progress = (progress < 0 || progress > 100) ? 50 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		case 6:
			updateProgressStartEndTxt(2);
			mSeekbarTitleTv.setText(R.string.str_temperature);
			tempPhotofixParam = new TPhotoEditor.TPhotoFixParam(currentPhotoFixParam);
			// Temperature inverts mColorBalanceBlue = 25 - progress/2: blue 0 shows at 50 and blue
			// 10 at 30.
			progress = 50 - (tempPhotofixParam.mColorBalanceBlue * 2);
			progress = (progress < 0 || progress > 100) ? 50 : progress;
			mSeekBar.setProgress(progress);
			updateProValueTxt(progress);
			break;

		default:
			break;
		}
	}

	@Click(R.id.btn_beauty)
	void beautyBtnClick() {
		// Each tab button ignores taps while loading, saving, downloading or animating, and when
		// the tab is already selected; otherwise it switches the tab and rebuilds the bottom view.
		if (isLoading || isSavingTempScreen || isDownloading
				|| isAnimRunningBtm || isAnimRunningTop) {
			return;
		}
		if (mCurEffectType == 0) {
			return;
		}

		mCurEffectType = 0;
		// Only the beauty tab hides the crop placeholder; other tabs leave it for the engine
		// callbacks to hide.
		showCropViewBg(false);
		updateBottomView();
	}

	@Click(R.id.btn_filter)
	void filterBtnClick() {
		if (isLoading || isSavingTempScreen || isDownloading
				|| isAnimRunningBtm || isAnimRunningTop) {
			return;
		}
		if (mCurEffectType == 1) {
			return;
		}

		mCurEffectType = 1;
		updateBottomView();
	}

	@Click(R.id.btn_heart)
	void heartBtnClick() {
		if (isLoading || isSavingTempScreen || isDownloading
				|| isAnimRunningBtm || isAnimRunningTop) {
			return;
		}
		if (mCurEffectType == 4) {
			return;
		}

		mCurEffectType = 4;
		updateBottomView();
	}

	@Click(R.id.btn_frame)
	void frameBtnClick() {

		if (isLoading || isSavingTempScreen || isDownloading
				|| isAnimRunningBtm || isAnimRunningTop) {
			return;
		}
		if (mCurEffectType == 2) {
			return;
		}

		mCurEffectType = 2;
		updateBottomView();
	}

	@Click(R.id.btn_edit)
	void editBtnClick() {
		if (isLoading || isSavingTempScreen || isDownloading
				|| isAnimRunningBtm || isAnimRunningTop) {
			return;
		}
		if (mCurEffectType == 3) {
			return;
		}

		mCurEffectType = 3;
		updateBottomView();
	}

	/**
	 * Sizes the title bar and wires its buttons. "next" is ignored while anything is downloading,
	 * saving, preparing, has a panel open or is applying an effect; back is ignored only while
	 * downloading or saving.
	 */
	private void initTitleBar() {
		RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
		lpTitle.height = titleBarHeight;
		titleBar.setLayoutParams(lpTitle);
		titleBar.setTitle(R.string.str_photo_beauty);
		titleBar.setRightTool(100,
				getResources().getString(R.string.str_title_bar_rbtn_next));
		titleBar.setOnNextBaoListener(new TitleBar.OnNextBaoListener() {

			@Override
			public void onNextBao(View view) {
				if (isDownloadingPhoto || isSavingTempScreen || isLoading
						|| isDownloading || !isBeautifiedImagePrepared
						|| isSeekBarShowed || isMosaicBarShowed
						|| isCropRotateBarShowed || effectIsDoing) {
					return;
				}

				isGoingNext = true;
				addSticker();
			}
		});
		titleBar.setLeftTool(101);
		titleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {

			@Override
			public void onBackBao(View view) {
				if (isDownloadingPhoto || isSavingTempScreen || isLoading
						|| isDownloading) {
					return;
				}

				onBackPressed();
			}
		});
	}

    /**
     * Applies scaled sizes to the bottom panels, tab buttons, labels and tips. The compare
     * button's bottom margin equals the edit bar plus tab bar height, so it sits just above the
     * bottom panel.
     */
    private void initViewLayout() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtmTopLayout
                .getLayoutParams();
        params.height = editBarHeight;
        mBtmTopLayout.setLayoutParams(params);
        
        params = (LinearLayout.LayoutParams) mBottomLayout.getLayoutParams();
        params.height = bottomButtonHeight;
        mBottomLayout.setLayoutParams(params);

        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) mBeautyView.getLayoutParams();
        relParams.height = editBarHeight;
        mBeautyView.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mHorListViewEdit.getLayoutParams();
        relParams.height = editBarHeight;
        mHorListViewEdit.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mSeekbarRl.getLayoutParams();
        relParams.height = editBarHeight;
        mSeekbarRl.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mCropRatioRl.getLayoutParams();
        relParams.height = editBarHeight;
        mCropRatioRl.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mRotateRl.getLayoutParams();
        relParams.height = editBarHeight;
        mRotateRl.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mMosaicRl.getLayoutParams();
        relParams.height = editBarHeight;
        mMosaicRl.setLayoutParams(relParams);

        relParams = (RelativeLayout.LayoutParams) mDivideIv.getLayoutParams();
        relParams.width = ScaleUtils.scale(2);
        mDivideIv.setLayoutParams(relParams);
        
        relParams = (RelativeLayout.LayoutParams) oneKeyBeautyLayout.getLayoutParams();
        relParams.width = ScaleUtils.scale(150);
        oneKeyBeautyLayout.setLayoutParams(relParams);
        
        RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) effectCompare.getLayoutParams();
        lpp.width = ScaleUtils.scale(128);
        lpp.height = ScaleUtils.scale(48);
        lpp.rightMargin = ScaleUtils.scale(24);
        lpp.bottomMargin = editBarHeight + bottomButtonHeight;
        effectCompare.setLayoutParams(lpp);

        lpp = (RelativeLayout.LayoutParams) displayContainer.getLayoutParams();
        lpp.leftMargin = displayAreaMargin;
        lpp.topMargin = displayAreaMargin;
        lpp.rightMargin = displayAreaMargin;
        lpp.bottomMargin = displayAreaMargin;
        displayContainer.setLayoutParams(lpp);

        int mBtnBottomPadding = ScaleUtils.scale(36);
        mBeautyBtn.setPadding(mBtnBottomPadding, 0, mBtnBottomPadding, 0);
        mFilterBtn.setPadding(mBtnBottomPadding, 0, mBtnBottomPadding, 0);
        mHeartBtn.setPadding(mBtnBottomPadding, 0, mBtnBottomPadding, 0);
        mFrameBtn.setPadding(mBtnBottomPadding, 0, mBtnBottomPadding, 0);
        mEditBtn.setPadding(mBtnBottomPadding, 0, mBtnBottomPadding, 0);
        
        tv_onekey_beauty.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        whitening_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        smooth_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        rosy_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        jaundice_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        RelativeLayout.LayoutParams lpp2 = (RelativeLayout.LayoutParams) tv_onekey_beauty.getLayoutParams();
        lpp2.setMargins(0, ScaleUtils.scale(6), 0, 0);
        tv_onekey_beauty.setLayoutParams(lpp2);
        
        whitening_tv.setCompoundDrawablePadding(ScaleUtils.scale(6));
        smooth_tv.setCompoundDrawablePadding(ScaleUtils.scale(6));
        rosy_tv.setCompoundDrawablePadding(ScaleUtils.scale(6));
        jaundice_tv.setCompoundDrawablePadding(ScaleUtils.scale(6));
        
		mBeautyBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mFilterBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mHeartBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mFrameBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mEditBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mSeekbarTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		
        tv_reset_ratio.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_free.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_1v1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_3v4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_4v3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_2v3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        crop_ratio_3v2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mRotateFlipUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mRotateFlipLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mRotate90.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        
		mCropTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		mRotateTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		
		initMosaicView();
		
        lpp = (RelativeLayout.LayoutParams) panZoomLayout.getLayoutParams();
        lpp.width = ScaleUtils.scale(360);
        lpp.height = ScaleUtils.scale(288);
        panZoomLayout.setLayoutParams(lpp);
        
        lpp = (RelativeLayout.LayoutParams) imgTips.getLayoutParams();
        lpp.width = ScaleUtils.scale(144);
        lpp.height = ScaleUtils.scale(144);
        lpp.topMargin = ScaleUtils.scale(30);
        imgTips.setLayoutParams(lpp);
        
        lpp = (RelativeLayout.LayoutParams) txtTips.getLayoutParams();
        lpp.topMargin = ScaleUtils.scale(32);
        txtTips.setLayoutParams(lpp);
		txtTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
    }

    /**
     * 显示移动缩放提示
     */
    @UiThread
    void showPanZoomTips(boolean show) {
    }
    
    /**
     * Sizes the mosaic widgets, with the size bar at one third of the screen width. The medium
     * circle and the pen start selected, matching the default brush.
     */
    private void initMosaicView() {
		mMosaicThinTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mMosaicThickTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mMosaicEraserTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mMosaicPenTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		int size = ScaleUtils.scale(24);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMosaicLineLayout.getLayoutParams();
		params.width = (int)(screenWidth*0.33);
		params.setMargins(size, 0, size, 0);
		mMosaicLineLayout.setLayoutParams(params);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMosaicCircle1Iv.getLayoutParams();
		lp.width = size*2;
		mMosaicCircle1Iv.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) mMosaicCircle2Iv.getLayoutParams();
		lp.width = size*2;
		mMosaicCircle2Iv.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) mMosaicCircle3Iv.getLayoutParams();
		lp.width = size*2;
		mMosaicCircle3Iv.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) mMosaicLineIv.getLayoutParams();
		lp.height = ScaleUtils.scale(2);
		lp.setMargins(size, 0, size, 0);
		mMosaicLineIv.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) mMosaicLayoutRight.getLayoutParams();
		lp.setMargins(size*2, 0, 0, 0);
		mMosaicLayoutRight.setLayoutParams(lp);
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mMosaicEraserTv.getLayoutParams();
		params1.width = ScaleUtils.scale(100);
		mMosaicEraserTv.setLayoutParams(params1);
		params1 = (LinearLayout.LayoutParams) mMosaicPenTv.getLayoutParams();
		params1.width = ScaleUtils.scale(100);
		mMosaicPenTv.setLayoutParams(params1);
		
		mMosaicCircle2Iv.setSelected(true);
		mMosaicPenTv.setSelected(true);
	}

    private void addSticker() {
        // Stays true until the engine reports MSG_SAVE_TEMP_4STICKER, which starts the sticker
        // screen and clears it.
        isSavingTempScreen = true;
        boolean noeffect = false;
        // noeffect is only computed on the beauty tab (from the frame index) and the filter tab
        // (from the filter index); every other tab passes false.
        if (mCurEffectType == 0) {
            noeffect = mCurFrameIndex == 0 ? true : false;
        }else if(mCurEffectType == 1){
            noeffect = mcurFilterDataIndex == 0 ? true : false;
        }
        //移除textBg
        mFrameLayout.removeTextBg();
        // The text bitmaps go to the engine, and every text container is made unclickable so the
        // text cannot be edited during the save. AddStickerResult makes them clickable again.
        BPhotoEngine.getInstance(curLaunchType).setTextBmp(mFrameLayout.getTextBmps());
        textFrameList.clear();
        if (mFrameLayout != null) {
            int textFrameCount = mFrameLayout.getChildCount();
            for (int i = 0; i < textFrameCount; i++) {
                TextLayout container = (TextLayout) mFrameLayout.getChildAt(i);
                if (container.getChildCount() > 0) {
                    for (int j = 0; j < container.getChildCount(); j++) {
                        View view = container.getChildAt(j);
                        if (view instanceof TextContainer) {
                            view.setClickable(false);
                        }
                    }
                }
                textFrameList.add(container);
            }
        }
        BPhotoEngine.getInstance(curLaunchType).setTextFrameList(textFrameList);
        BPhotoEngine.getInstance(curLaunchType).setWindowRatio(mWindowRatioWidth,
                mWindowRatioHeight);
        BPhotoEngine.getInstance(curLaunchType).saveTemp4Sticker(noeffect, resetTempScreen);
    }

    /**
     * 等确定具体的比例之后，刷新预览图窗口的大小
     *
     * @param new_ori_rect 相对具体的比例的位置，但是包含了窗口 的大小
     */
    private int[] getCropThemeAspect(TRect new_ori_rect) {
        // Picks the frame's aspect and computes the window rectangle. It uses the first template
        // frame of type 6: a single aspect entry is taken as is; otherwise the first entry whose
        // orientation matches the input (landscape when width >= height). It returns {0,0} when
        // the theme has none, and curFrameData must not be null.
        int width = (new_ori_rect.right - new_ori_rect.left);
        int height = (new_ori_rect.bottom - new_ori_rect.top);
        int aspWidth = 0, aspHeight = 0;

        TTheme theme = curFrameData.theme;
        if (theme != null) {
            List<TTemplateFrame> frameList = theme.frameList;
            List<TAspectInfo> aspectList = null;
            if (frameList != null) {
                TTemplateFrame borderFrame = null;
                for (TTemplateFrame frame : frameList) {
                    if (frame.type == 6) {
                        borderFrame = frame;
                        break;
                    }
                }
                if (borderFrame != null) {
                    aspectList = borderFrame.aspectList;
                }
            }
            if (aspectList != null && !aspectList.isEmpty()) {
                if (aspectList.size() == 1) {
                    mCurInfo = aspectList.get(0);//默认取第一个比例
                    aspWidth = mCurInfo.aspectWidth;
                    aspHeight = mCurInfo.aspectHeight;
                } else {
                    for (int i = 0; i < aspectList.size(); i++) {
                        TAspectInfo info = aspectList.get(i);
                        int w = info.aspectWidth;
                        int h = info.aspectHeight;
                        if (width >= height) {
                            if (w > h) {
                                aspWidth = w;
                                aspHeight = h;
                                mCurInfo = info;
                                break;
                            }
                        } else {//height larger
                            if (w < h) {
                                aspWidth = w;
                                aspHeight = h;
                                mCurInfo = info;
                                break;
                            }
                        }
                    }
                }
            }
        }
        /**
         * 以windowList为主情况下：
         * 比例变换一定是window的比例的更改
         */
        float windowRatioW = aspWidth;
        float windowRatioH = aspHeight;
        //预览图窗口尺寸
        mWindowRatioWidth = 1.0f;
        mWindowRatioHeight = 1.0f;
        mHasWindow = false;
        mCurWindow = null;
        // When the aspect defines windows, the first window's fractional rectangle scales the
        // aspect. Example: aspect 3:4 with a 0.8x0.8 window gives a 2.4:3.2 window ratio.
        if (mCurInfo != null && mCurInfo.windowList != null && !mCurInfo.windowList.isEmpty()) {
            mCurWindow = mCurInfo.windowList.get(0);
            TRectF windowRect = mCurWindow.rect;
            windowRatioW = (windowRect.right - windowRect.left) * aspWidth;
            windowRatioH = (windowRect.bottom - windowRect.top) * aspHeight;
            mWindowRatioWidth = (float) (windowRect.right - windowRect.left);
            mWindowRatioHeight = (float) (windowRect.bottom - windowRect.top);
            mHasWindow = true;
        }

        // Fits the largest rectangle of the window ratio inside the input, centred. Example: a
        // 1200x900 input with ratio 2.4:3.2 is height-bound, giving 675x900 with left offset
        // (1200-675)/2 = 262.
        if (windowRatioW > 0 && windowRatioH > 0) {
            if (width / windowRatioW > height / windowRatioH) {
                mOriWindowHeight = height;
                mOriWindowWidth = (int) (height * windowRatioW / windowRatioH);
                mWindowRect = new Rect(new_ori_rect.left + (width - mOriWindowWidth) / 2,
                        new_ori_rect.top,
                        new_ori_rect.left + (mOriWindowWidth + width) / 2,
                        new_ori_rect.bottom);
            } else if (width / windowRatioW < height / windowRatioH) {
                mOriWindowWidth = width;
                mOriWindowHeight = (int) (width * windowRatioH / windowRatioW);
                mWindowRect = new Rect(new_ori_rect.left,
                        new_ori_rect.top + (height - mOriWindowHeight) / 2,
                        new_ori_rect.right,
                        new_ori_rect.top + (mOriWindowHeight + height) / 2);
            } else {
                mOriWindowWidth = width;
                mOriWindowHeight = height;
                mWindowRect = new Rect(new_ori_rect.left, new_ori_rect.top, new_ori_rect.right, new_ori_rect.bottom);
            }
        }
        int[] frameSize = new int[]{aspWidth, aspHeight};
        return frameSize;
    }
    
	/**
	 * Delivery point for loaded thumbnails. The bitmap is set only when the item at position is
	 * currently on screen, found by its offset from the first visible child. Filter entries
	 * (isImageFilter 1) update the filter list, type 1 the frame list and type 15 the heart list.
	 */
	@UiThread
	void updateThumb(final V2ResData data, Bitmap bitmap, final int position) {
		if (data instanceof ThemeDataNew) {
			ThemeDataNew themeData = (ThemeDataNew)data;
			if (themeData.isImageFilter == 1) { //滤镜
				if (mHorListViewFilter != null) { 
					View view = null;
					int first = mHorListViewFilter.getFirstVisiblePosition();
					int count = mHorListViewFilter.getChildCount();
					if (position >= first && position < first + count) {
						view = mHorListViewFilter.getChildAt(position - first);
					}
					if (view != null) {
						HoriListItem item = (HoriListItem)view;
						item.image.setImageBitmap(bitmap);
					}
				}
			}
			if (themeData.type == 1) {//相框
				if (mHorListViewFrame != null) { 
					View view = null;
					int first = mHorListViewFrame.getFirstVisiblePosition();
					int count = mHorListViewFrame.getChildCount();
					if (position >= first && position < first + count) {
						view = mHorListViewFrame.getChildAt(position - first);
					}
					if (view != null) {
						HoriListItem item = (HoriListItem)view;
						item.image.setImageBitmap(bitmap);
					}
				}
			} else if (themeData.type == 15) {//爱心
				if (mHorListViewHeart != null) { 
					View view = null;
					int first = mHorListViewHeart.getFirstVisiblePosition();
					int count = mHorListViewHeart.getChildCount();
					if (position >= first && position < first + count) {
						view = mHorListViewHeart.getChildAt(position - first);
					}
					if (view != null) {
						HoriListItem item = (HoriListItem)view;
						item.image.setImageBitmap(bitmap);
					}
				}
			}
		}
	}
    /**
     * 菜单下方三个按钮UI选择逻辑
     */
    @UiThread
    protected void initBottomUI() {
        // Creates the shared thumbnail loader once, then builds each list's adapter and click
        // handling, but only on the first call or when the reloaded list differs from the snapshot
        // taken in onPause.
        setTabBtnState();

        if (imageLoader == null) {
            imageLoader = new ImageLoader(128);
            imageLoader.setImageLoadListener(new ImageLoader.ImageLoadListener() {
                @Override
                public void onImageLoaded(V2ResData data, Bitmap bitmap, int position) {
                    updateThumb(data, bitmap, position);
                }
            });
        }

        // 加载Frame List数据
        if (frameListBack == null || !Utils.equals(frameListBack, frameList)) {
            mAdapterFrame = new HorizontalListViewAdapter(this, frameList, 0);
            mAdapterFrame.setImageLoader(imageLoader);
            mHorListViewFrame.setAdapter(mAdapterFrame);
            mAdapterFrame.setSelectIndex(mCurFrameIndex);
            mHorListViewFrame.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Frame taps are ignored when busy or on the current item. A local frame is
                    // applied now and resets the heart index, so only one of the two templates is
                    // active. checkFrameDisplaySize resizes and applies it, and the text state is
                    // reset for the new frame.
                    if (!isLoading && !isSavingTempScreen && mCurFrameIndex != position && !effectIsDoing) {
                        final int indexTemp = position;
                        final ThemeDataNew dataTemp = frameList.get(position);
                        if (dataTemp.isLocal) {
                            applyAfterDownloaded = false;
                            curFrameData = dataTemp;
                            mCurFrameIndex = indexTemp;
                            mCurHeartIndex = 0;

                            showLoading(true);
                            mAdapterFrame.setSelectIndex(position);
                            mAdapterFrame.notifyDataSetChanged();
                            BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
                            checkFrameDisplaySize();
                            resetTextFrameState();
                        } else {
                            // A remote frame starts a download only when none is running and the
                            // network is up. The list highlight moves even when offline, but the
                            // selection state only changes when the download starts.
                            if (isDownloading) {
                                showToastShort(R.string.download_not_finished);
                            } else {
                                mAdapterFrame.setSelectIndex(position);
                                mAdapterFrame.notifyDataSetChanged();

                                if (!Utils.networkIsAvailable(BaoPhotoEffectActivity.this)) {
                                    CommonUI.showError(BaoPhotoEffectActivity.this, 200);
                                } else {
                                    curFrameData = dataTemp;
                                    mCurFrameIndex = indexTemp;
                                    mCurHeartIndex = 0;
                                    curDownloadIndex = mCurFrameIndex;
                                    applyAfterDownloaded = true;
                                    DownloadTemplate(dataTemp, indexTemp);
                                }
                            }
                        }
                    }
                }
            });
        }

        // 加载Filter List数据
        if (filterListBack == null || !Utils.equals(filterListBack, filterList)) {
            mAdapterFilter = new HorizontalListViewAdapter(this, filterList, 0);
            mAdapterFilter.setImageLoader(imageLoader);
            mHorListViewFilter.setAdapter(mAdapterFilter);
            mAdapterFilter.setSelectIndex(mcurFilterDataIndex);

            mHorListViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!isLoading && !isSavingTempScreen && !isAnimRunningTop
                            && !isAnimRunningBtm && !effectIsDoing) {
                        // Tapping the filter that is already selected opens its intensity slider;
                        // the "none" entry at index 0 has nothing to adjust.
                        if (mcurFilterDataIndex == position) {
                            if (mcurFilterDataIndex != 0) {
                                launchFilterAdjust();
                            }
                        } else {
                            final int indexTemp = position;
                            final ThemeDataNew data = filterList.get(position);

                            if (data.isLocal) {
                                applyAfterDownloaded = false;
                                curFilterData = data;
                                mcurFilterDataIndex = indexTemp;

                                showLoading(true);

                                mAdapterFilter.setSelectIndex(position);
                                mAdapterFilter.notifyDataSetChanged();

                                BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
                                effectIsDoing = true;
                                BPhotoEngine.getInstance(curLaunchType).applyEffect(curFilterData);
                            } else {
                                if (isDownloading) {
                                    showToastShort(R.string.download_not_finished);
                                } else {
                                    mAdapterFilter.setSelectIndex(position);
                                    mAdapterFilter.notifyDataSetChanged();

                                    if (!Utils.networkIsAvailable(BaoPhotoEffectActivity.this)) {
                                        CommonUI.showError(BaoPhotoEffectActivity.this, 200);
                                    } else {
                                        curFilterData = data;
                                        mcurFilterDataIndex = indexTemp;
                                        curDownloadIndex = mcurFilterDataIndex;
                                        applyAfterDownloaded = true;
                                        DownloadTemplate(data, indexTemp);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        // 加载Heart List数据
        if (heartListBack == null || !Utils.equals(heartListBack, heartList)) {
            mAdapterHeart = new HorizontalListViewAdapter(this, heartList, 0);
            mAdapterHeart.setImageLoader(imageLoader);
            mHorListViewHeart.setAdapter(mAdapterHeart);
            mAdapterHeart.setSelectIndex(mCurHeartIndex);
            mHorListViewHeart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Heart taps mirror frame taps but also require no running animation. They
                    // write into curFrameData and reset the frame index.
                    if (!isLoading && !isSavingTempScreen && !isAnimRunningTop && !isAnimRunningBtm && mCurHeartIndex != position && !effectIsDoing) {
                        final int indexTemp = position;
                        final ThemeDataNew data = heartList.get(position);

                        if (data.isLocal) {
                            applyAfterDownloaded = false;
                            curFrameData = data;
                            mCurHeartIndex = indexTemp;
                            mCurFrameIndex = 0;

                            showLoading(true);
                            mAdapterHeart.setSelectIndex(position);
                            mAdapterHeart.notifyDataSetChanged();
                            BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
                            checkFrameDisplaySize();
                            resetTextFrameState();
                        } else {
                            if (isDownloading) {
                                showToastShort(R.string.download_not_finished);
                            } else {
                                mAdapterHeart.setSelectIndex(position);
                                mAdapterHeart.notifyDataSetChanged();

                                if (!Utils.networkIsAvailable(BaoPhotoEffectActivity.this)) {
                                    CommonUI.showError(BaoPhotoEffectActivity.this, 200);
                                } else {
                                    curFrameData = data;
                                    mCurHeartIndex = indexTemp;
                                    mCurFrameIndex = 0;
                                    curDownloadIndex = mCurHeartIndex;

                                    applyAfterDownloaded = true;
                                    DownloadTemplate(data, indexTemp);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 显示调节滤镜参数界面
     */
    private void launchFilterAdjust() {
        // Opens the intensity slider. The filter list slides out, and handler code 5 slides the
        // slider in 300 ms later. The slider and label start at the stored intensity, and
        // mCurBeautyType becomes 8.
        if (1 != mCurEffectType) {
            mCurEffectType = 1;
        }
        mCropRotateChoiceRl.setVisibility(View.GONE);
        mHorListViewFrame.setVisibility(View.GONE);
        mHorListViewEdit.setVisibility(View.GONE);
        mBeautyView.setVisibility(View.GONE);

        topAnimOut.setDuration(150);
        mHorListViewFilter.startAnimation(topAnimOut);
        isAnimRunningTop = true;
        mHandler.sendEmptyMessageDelayed(5, 300);

        titleBar.startAnimation(titleAnimUp);
        isAnimRunningBtm = true;
        mBtnLl.startAnimation(animationOut);
        mSeekbarDesRl.startAnimation(animationIn);

        if (!TextUtils.isEmpty(curFilterData.title)) {
            mSeekbarTitleTv.setText(curFilterData.title);
        }

        mCurBeautyType = 8;

        if (mSeekBar != null) {
            mSeekBar.setProgress(curFilterData.filterIntensity);
        }

        updateProgressStartEndTxt(1);
        updateProValueTxt(curFilterData.filterIntensity);

        isSeekBarShowed = true;
    }

    /**
     * Refreshes only the adapter of the current tab, so the download callbacks redraw the list the
     * user is looking at.
     */
    @UiThread
    void refreshAdapter() {
        if (2 == mCurEffectType && mAdapterFrame != null) {
            mAdapterFrame.setData(frameList);
            mAdapterFrame.notifyDataSetChanged();
        } else if (1 == mCurEffectType && mAdapterFilter != null) {
            mAdapterFilter.setData(filterList);
            mAdapterFilter.notifyDataSetChanged();
        } else if (4 == mCurEffectType && mAdapterHeart != null) {
            mAdapterHeart.setData(heartList);
            mAdapterHeart.notifyDataSetChanged();
        }
    }

	/**
	 * Downloads one template zip. The listener runs on the download thread: it unzips into the
	 * directory of the current tab and deletes the zip. Then, on the UI thread, it merges the
	 * result into the database and list, logs an event with the title, and applies the template if
	 * applyAfterDownloaded is still set. An unzip error or a non-zero result clears the flag and
	 * refreshes the list; a non-zero result also shows an error.
	 */
	private void DownloadTemplate(final ThemeDataNew data, final int position) {
		if (isLoading || isSavingTempScreen) {
			return;
		}
		if (isDownloading) {
			return;
		} else {
			isDownloading = true;
		}

		DownloadFileThread.OnDownloadListener l = new DownloadFileThread.OnDownloadListener() {

			@Override
			public void onDownload(final int result, Bitmap bitmap, String url, final String path) {
				if (result == 0) {
					try {
						File fileZip = new File(path);
						if (mCurEffectType == 2) {
							Utils.unZipFile(fileZip, Config.MH_DIR + "/");
						} else if (mCurEffectType == 1) {
							Utils.unZipFile(fileZip, Config.FILTER_DIR + "/");
						} else if (mCurEffectType == 4) {
							Utils.unZipFile(fileZip, Config.HEART_DIR + "/");
						}
						fileZip.delete();
					} catch (ZipException e) {
						e.printStackTrace();
						isDownloading = false;
						refreshAdapter();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						isDownloading = false;
						refreshAdapter();
						return;
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							View itemView = null;
							int index = -1;
							if (mCurEffectType == 2) {
								int firstPos = mHorListViewFrame.getFirstVisiblePosition();
								int count = mHorListViewFrame.getChildCount();
								if (position >= firstPos && position < (firstPos + count)) {
									// The item view is looked up at the current selection index.
									// The visibility test uses the position that started the
									// download.
									itemView = mHorListViewFrame.getChildAt(mCurFrameIndex - firstPos);
								}
								index = mCurFrameIndex;
							} else if (mCurEffectType == 1) {
								int firstPos = mHorListViewFilter.getFirstVisiblePosition();
								int count = mHorListViewFilter.getChildCount();
								if (position >= firstPos && position < (firstPos + count)) {
									itemView = mHorListViewFilter.getChildAt(mcurFilterDataIndex - firstPos);
								}
								index = mcurFilterDataIndex;
							} else if (mCurEffectType == 4) {
								int firstPos = mHorListViewHeart.getFirstVisiblePosition();
								int count = mHorListViewHeart.getChildCount();
								if (position >= firstPos && position < (firstPos + count)) {
									itemView = mHorListViewHeart.getChildAt(mCurHeartIndex - firstPos);
								}
								index = mCurHeartIndex;
							}
							if (itemView != null) {
								HoriListItem item = (HoriListItem) itemView;
								item.showProgress(false);
							}

							showLoading(true);

							if (!TextUtils.isEmpty(path)) {
								if (mCurEffectType == 2) {
									mergeLocalMH(path, data.resId);
									Map<String, String> map = new HashMap<String, String>();
									map.put("MH_downlaod", data.title);
									Flurry.logEvent("MH_Event", map);
								} else if (mCurEffectType == 1) {
									mergeLocalFilter(path, data.resId);
									Map<String, String> map = new HashMap<String, String>();
									map.put("Filter_download", data.title);
									Flurry.logEvent("Filter_Event", map);
								} else if (mCurEffectType == 4) {
									mergeLocalHeart(path, data.resId);
									Map<String, String> map = new HashMap<String, String>();
									map.put("Heart_download", data.title);
									Flurry.logEvent("Heart_Event", map);
								}
							}
							if (applyAfterDownloaded) {
								applyEffect(index);
							}
							refreshAdapter();
						}
					});

				} else {
					refreshAdapter();

					CommonUI.showError(BaoPhotoEffectActivity.this, result);
				}
				// Cleared on the download thread right after the UI work is posted, so a new
				// download can start before the merge has run.
				isDownloading = false;
			}

			@Override
			public void onProgress(final String url, String path, final int currsize, final int totalSize) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						View itemView = null;
						ThemeDataNew currentDownloadingData = null;
						if (mCurEffectType == 2) {
							int firstPos = mHorListViewFrame.getFirstVisiblePosition();
							int count = mHorListViewFrame.getChildCount();
							if (position >= firstPos && position < (firstPos + count)) {
								itemView = mHorListViewFrame.getChildAt(curDownloadIndex - firstPos);
							}
							if (frameList != null && position >= 0 && position < frameList.size()) {
								currentDownloadingData = frameList.get(position);
							}
						} else if (mCurEffectType == 1) {
							int firstPos = mHorListViewFilter.getFirstVisiblePosition();
							int lastPos = mHorListViewFilter.getLastVisiblePosition();
							if (position >= firstPos && position < (firstPos + lastPos)) {
								itemView = mHorListViewFilter.getChildAt(curDownloadIndex - firstPos);
							}
							if (filterList != null) {
								currentDownloadingData = filterList.get(position);
							}
						} else if (mCurEffectType == 4) {
							int firstPos = mHorListViewHeart.getFirstVisiblePosition();
							int lastPos = mHorListViewHeart.getLastVisiblePosition();
							if (position >= firstPos && position < (firstPos + lastPos)) {
								itemView = mHorListViewHeart.getChildAt(curDownloadIndex - firstPos);
							}
							if (heartList != null) {
								currentDownloadingData = heartList.get(position);
							}
						}
						if (itemView != null) {
							final HoriListItem item = (HoriListItem) itemView;
							if (item.downloadIcon.getVisibility() == View.VISIBLE) {
								item.setDownloaded(true);
							}
							if (currentDownloadingData != null) {
								String identify = currentDownloadingData.identification;
								if (item.identification.equals(identify)) {
									int progress = (int) (currsize * 1.0f / totalSize * 100);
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
		mDownloadThread = new DownloadFileThread(data.url, getDownLoadFileName(data), false, l);
		mDownloadThread.start();
	}

	private void DownloadFont(final TFontData font) {

	}

	/**
	 * Marks the button and underline of the current tab as selected and every other tab as not
	 * selected.
	 */
	private void setTabBtnState() {
		mBeautyBtn.setSelected(mCurEffectType == 0);
		mBeautyLineIv.setSelected(mCurEffectType == 0);

		mFilterBtn.setSelected(mCurEffectType == 1);
		mFilterLineIv.setSelected(mCurEffectType == 1);

		mHeartBtn.setSelected(mCurEffectType == 4);
		mHeartLineIv.setSelected(mCurEffectType == 4);

		mFrameBtn.setSelected(mCurEffectType == 2);
		mFrameLineIv.setSelected(mCurEffectType == 2);

		mEditBtn.setSelected(mCurEffectType == 3);
		mEditLineIv.setSelected(mCurEffectType == 3);
	}

	/**
	 * Shows the tab buttons, hides the slider, and makes only the current tab's list or panel
	 * visible. The filter, frame and heart tabs first reload their list from the database through
	 * refreshHlvUI.
	 */
	private void updateBottomView() {
		mBtnLl.setVisibility(View.VISIBLE);
		mSeekbarRl.setVisibility(View.GONE);
		setTabBtnState();

		switch (mCurEffectType) {
		case 0:
			// beauty
			mBeautyView.setVisibility(View.VISIBLE);
			mHorListViewFilter.setVisibility(View.GONE);
			mHorListViewFrame.setVisibility(View.GONE);
			mHorListViewHeart.setVisibility(View.GONE);
			mHorListViewEdit.setVisibility(View.GONE);
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.GONE);
			mMosaicRl.setVisibility(View.GONE);
			mCropRotateChoiceRl.setVisibility(View.GONE);
			showPanZoomTips(false);

			break;
		case 1:
			// filter
			refreshHlvUI(0);
			mBeautyView.setVisibility(View.GONE);
			mHorListViewFilter.setVisibility(View.VISIBLE);
			mHorListViewFrame.setVisibility(View.GONE);
			mHorListViewHeart.setVisibility(View.GONE);
			mHorListViewEdit.setVisibility(View.GONE);
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.GONE);
			mMosaicRl.setVisibility(View.GONE);
			mSeekbarDesRl.setVisibility(View.GONE);
			mCropRotateChoiceRl.setVisibility(View.GONE);
			showPanZoomTips(false);
			break;
		case 2:
			// frame
			refreshHlvUI(1);
			mBeautyView.setVisibility(View.GONE);
			mHorListViewFilter.setVisibility(View.GONE);
			mHorListViewFrame.setVisibility(View.VISIBLE);
			mHorListViewHeart.setVisibility(View.GONE);
			mHorListViewEdit.setVisibility(View.GONE);
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.GONE);
			mMosaicRl.setVisibility(View.GONE);
			mSeekbarDesRl.setVisibility(View.GONE);
			mCropRotateChoiceRl.setVisibility(View.GONE);
			showPanZoomTips(true);
			break;
		case 3:
			// edit
			mBeautyView.setVisibility(View.GONE);
			mHorListViewFilter.setVisibility(View.GONE);
			mHorListViewFrame.setVisibility(View.GONE);
			mHorListViewHeart.setVisibility(View.GONE);
			mHorListViewEdit.setVisibility(View.VISIBLE);
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.GONE);
			mMosaicRl.setVisibility(View.GONE);
			mCropRotateChoiceRl.setVisibility(View.GONE);
			showPanZoomTips(false);
			break;
		case 4:
			// heart
			refreshHlvUI(2);
			mBeautyView.setVisibility(View.GONE);
			mHorListViewFilter.setVisibility(View.GONE);
			mHorListViewFrame.setVisibility(View.GONE);
			mHorListViewHeart.setVisibility(View.VISIBLE);
			mHorListViewEdit.setVisibility(View.GONE);
			mCropRatioRl.setVisibility(View.GONE);
			mRotateRl.setVisibility(View.GONE);
			mMosaicRl.setVisibility(View.GONE);
			mSeekbarDesRl.setVisibility(View.GONE);
			mCropRotateChoiceRl.setVisibility(View.GONE);
			showPanZoomTips(false);
			break;
		}
	}

	@UiThread
	void showCropViewBg(boolean show) {
		mCropViewBg.setVisibility(show ? View.VISIBLE : View.GONE);
		mCropView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Changes visibility only when it differs from the requested state.
	 */
	@UiThread
	void showFocusCover(boolean show) {
		if (mFocusView != null) {
			if (show && mFocusView.getVisibility() != View.VISIBLE) {
				mFocusView.setVisibility(View.VISIBLE);
			} else if (!show && mFocusView.getVisibility() == View.VISIBLE) {
				mFocusView.setVisibility(View.GONE);
			}
		}
	}

	@UiThread
	void showCompareImageViewCover(boolean show) {
		if (mImageViewBgCompare != null)
			mImageViewBgCompare.setVisibility(show ? View.VISIBLE : View.GONE);
		if (mImageViewCompare != null)
			mImageViewCompare.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Applies the template at index after its download has been merged, reading the entry again
	 * from the list so the merged local data is used.
	 */
	void applyEffect(int index) {
		if (mCurEffectType == 2) {
			curFrameData = frameList.get(index);
			BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
			checkFrameDisplaySize();
			resetTextFrameState();
		} else if (1 == mCurEffectType) {
			curFilterData = filterList.get(index);
			BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
			effectIsDoing = true;
			BPhotoEngine.getInstance(curLaunchType).applyEffect(curFilterData);
		} else if (4 == mCurEffectType) {
			curFrameData = heartList.get(index);
			BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(false);
			checkFrameDisplaySize();
			resetTextFrameState();
		}
	}

	private void releaseEngine() {
		BPhotoEngine.getInstance(curLaunchType).unInitDisplayContext();
		mRenderCreated = false;
	}

	/**
	 * Asks before discarding edits. Confirming deletes the temp photo, marks the photo saved and
	 * calls onBackPressed again, which then leaves.
	 */
	private void showQuitDlg() {
		MessageDialog msgDialog = new MessageDialog(this, 0);
		msgDialog.setTitle(getResources().getString(R.string.str_prompt));
		msgDialog.setMessage(getResources().getString(R.string.str_sure_to_giveup_change));
		msgDialog.setPositive(getResources().getString(R.string.ok));
		msgDialog.setNegative(getResources().getString(R.string.cancel));
		msgDialog.setOnBtnListener(new MessageDialog.MessageListener() {

			@Override
			public void onPositive(String code) {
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
		msgDialog.show();
	}

	/**
	 * Dispatches delayed UI work and engine follow-ups posted through mHandler.
	 */
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 3:
			if (blingCover != null) {
				blingCover.setVisibility(View.GONE);
			}
			isBlingPlaying = false;
			break;
		case 7:
			showPanZoomTips(false);
			break;
		case 8:
			mFocusView.startAnimation(animationFocusHide);
			break;
		// Code 2 arrives once prepareBeautifiedImage's engine call returns. If one-key beauty was
		// requested, the auto parameters are applied, except for camera photos whose callback has
		// already applied them; otherwise the committed parameters are applied.
		case 2:
			if (oneKeyBeautyClicked) {
				if (!mFromCamera) {
					BPhotoEngine.getInstance(curLaunchType).applyOneKeyBeauty();
					showBlingEffect();
					currentBeautyParam = new TPhotoEditor.TSkinBrightParam(autoBeautyParam);
					setEffectCompareEnable(true);
				}
			} else {
				tempBeautyParam = new TPhotoEditor.TSkinBrightParam(currentBeautyParam);
				BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(tempBeautyParam);
			}
			break;
		// A zero move makes the engine redraw the display area.
		case 1000:
			BPhotoEngine.getInstance(curLaunchType).moveDisplayArea(0, 0);
			break;
		case 16:
			// wait until authorized, polling while the network is available
			if (BTEngine.singleton().isAuth()) {
				mHandler.removeMessages(16);
				BTEngine.singleton().getCommonMgr().remindUpdate();
				break;
			}
			if (!Utils.networkIsAvailable(this)) {
				mHandler.removeMessages(16);
				break;
			}
			mHandler.sendEmptyMessageDelayed(16, 500L);
			break;
		case 5:
			if (mSeekbarRl != null) {
				topAnimIn.setDuration(150);
				mSeekbarRl.setVisibility(View.VISIBLE);
				mSeekbarRl.startAnimation(topAnimIn);
			}
			break;
		case 6:
			if (mHorListViewFilter != null) {
				aniUp.setDuration(150);
				mHorListViewFilter.startAnimation(aniUp);
				mHorListViewFilter.setVisibility(View.VISIBLE);
			}
			break;
		case 9:
			showDownloadLoading(false);
			break;
		// Posted by crop when the chosen area is smaller than 10 px on a side.
		case 257:
			showToastShort(R.string.str_crop_is_minimum);
			break;
		default:
			break;
		}
	}

    /**
     * Result of the sticker screen (request code 2). The text layouts the engine borrowed are
     * re-enabled and reattached to mFrameLayout after leaving any other parent. For caller
     * launches with RESULT_OK, the saved paths and extra info are returned, the engine is released
     * and the activity finishes.
     */
    @OnActivityResult(2)
    void AddStickerResult(int resultCode, Intent data) {
        BTLog.e(TAG, "AddStickerResult");
        if (textFrameList != null && !textFrameList.isEmpty()) {
            for (TextLayout container : textFrameList) {

                if (container.getChildCount() > 0) {
                    for (int j = 0; j < container.getChildCount(); j++) {
                        View v = container.getChildAt(j);
                        if (v instanceof TextContainer) {
                            v.setClickable(true);
                        }
                    }
                }
                if (container.getParent() != null) {
                    ViewGroup vg = (ViewGroup) container.getParent();
                    vg.removeView(container);
                }
                mFrameLayout.addView(container);
            }
            showFrameText(true);
        }
        if (curLaunchType != -1) {
            Intent it = new Intent();
            if (resultCode == RESULT_OK) {
                it.putExtra("saved_path", QbbMgr.getInstance().mSavedPathList);
                it.putExtra("ext_info", QbbMgr.getInstance().extraInfo);
                setResult(resultCode, it);
                releaseEngine();
                finish();
            }
        }
    }

    /**
     * Result of the text editor (request code 1). On OK the edited text replaces the text in the
     * frame's text layout.
     */
    @OnActivityResult(1)
    void textEditResult(int resultCode, Intent data) {
        BTLog.i(TAG, "heart text edit Result");
        if (resultCode == RESULT_OK) {
            String mInputHeartStr = data.getStringExtra("text_edit_result");
            mFrameLayout.updateTextContent(mInputHeartStr);
        }
    }

    @UiThread
    void notifyError(int errType, boolean exit) {
        Toast.makeText(BaoPhotoEffectActivity.this, "error = " + errType, Toast.LENGTH_LONG).show();
        if (exit) {
            finish();
        }
    }

    @UiThread
    void showLoading(boolean b) {
    }

    /**
     * For each open panel, closes it and reverts the preview to the committed state: filter
     * intensity, skin or fix params, mosaic/focus, or crop/rotate. Returns true when anything was
     * open, so one back press only closes the panel.
     */
    private boolean checkIfNeedRollUp() {
        boolean needRollup = false;
        if (isSeekBarShowed) {
            needRollup = true;
            cancelEffectAnim();
            if (mCurBeautyType == 8) {
                BPhotoEngine.getInstance(curLaunchType).changeFilterIntensity(curFilterData.filterIntensity);
            } else if (mCurBeautyType == 0 || mCurBeautyType == 1
                    || mCurBeautyType == 11 || mCurBeautyType == 14) {
                BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(currentBeautyParam);
            } else if (mCurBeautyType == 13) {
                cancelMosaicFocusEffect();
            } else {
                BPhotoEngine.getInstance(curLaunchType).applyEditParam(currentPhotoFixParam);
            }
        }
        if (isCropRotateBarShowed) {
            needRollup = true;
            cancelEffectAnim();
            if (mCurEffectType == 3) {
                if (mCurBeautyType == 2) {
                    mCropView.showHightlightView(false);
                }
                rotateCancel();
            }
        }
        if (isMosaicBarShowed) {
            needRollup = true;
            cancelEffectAnim();
            if (mCurEffectType == 3 && mCurBeautyType == 12) {
                cancelMosaicFocusEffect();
            }
        }
        return needRollup;
    }

    /**
     * Ignored until the beautified image is prepared, while saving, or when back only closed a
     * panel. Unsaved edits ask first. Otherwise it stops the sound, cancels any download and
     * clears stickers; it then sets mBackPressed so the surface teardown releases the engine, and
     * gives caller launches a cancel result.
     */
    @Override
    public void onBackPressed() {
        BTLog.e(TAG, "life-cycle onBackPressed");
        if (!isBeautifiedImagePrepared || checkIfNeedRollUp() || isSavingTempScreen) {
            return;
        }
        if (!photoSaved) {
            showQuitDlg();
        } else {
            if (blingSoundPlayer != null) {
                try {
                    blingSoundPlayer.stop();
                    blingSoundPlayer.release();
                    blingSoundPlayer = null;
                } catch (IllegalStateException e) {
                }
            }
            if (mDownloadThread != null) {
                mDownloadThread.cancel();
                mDownloadThread = null;
            }
            showLoading(false);
            BPhotoEngine.getInstance(curLaunchType).clearStickerItems();
            mBackPressed = true;
            if (curLaunchType != -1) {
                Intent it = new Intent();
                it.putExtra("ext_info", QbbMgr.getInstance().extraInfo);
                setResult(RESULT_CANCELED, it);
            }
            super.onBackPressed();
        }
    }

    /**
     * Stops late downloads from applying, snapshots the lists for the change check in
     * initBottomUI, and freezes the last rendered frame into shadowView so the screen is not blank
     * while the surface is gone.
     */
    @Override
    protected void onPause() {
        BTLog.e(TAG, "life-cycle onPause");

        applyAfterDownloaded = false;
        filterListBack = filterList;
        frameListBack = frameList;
        heartListBack = heartList;

        if (!mBackPressed) {
            shadowView.setImageBitmap(renderView.getBitmap());
        }
        super.onPause();
    }

    /**
     * Reloads templates and reminders, and re-attaches this activity as listener of the engine
     * instance before the surface returns.
     */
    @Override
    protected void onResume() {
        BTLog.e(TAG, "life-cycle onResume");
        isGoingNext = false;

        loadTemplate();
        remindUpdate();
        BPhotoEngine.getInstance(curLaunchType).setPhotoEngineListener(BaoPhotoEffectActivity.this);
        super.onResume();
    }

    /**
     * Shows the frozen frame while stopped; onSurfaceTextureUpdated hides it once a fresh frame
     * has been drawn.
     */
    @Override
    public void onStop() {
        BTLog.e(TAG, "life-cycle onStop");
        if (!mBackPressed) {
            shadowView.setVisibility(View.VISIBLE);
        }
        super.onStop();
    }

    /**
     * Clears the picked date and shared list positions, closes the image list, removes text views,
     * unregisters the receiver and releases the thumbnail loader.
     */
    @Override
    public void onDestroy() {
        BTLog.e(TAG, "life-cycle onDestroy");
        BTEngine.singleton().getConfig().setPickDate(0L);
        if (mImageList != null) {
            mImageList.close();
        }
        if (mFrameLayout != null) {
            mFrameLayout.removeAllViews();
        }
        if (receiveBroadCast != null) {
            unregisterReceiver(receiveBroadCast);
            receiveBroadCast = null;
        }
        if (imageLoader != null) {
            imageLoader.release();
        }
        resetPosition();
        super.onDestroy();
    }

    /**
     * The first surface creates the engine's display context; later surfaces, e.g. after returning
     * from another screen, only resume rendering into it.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureAvailable");
        if (!mRenderCreated) {
            BPhotoEngine.getInstance(curLaunchType).initDisplayContext(surface);
            mRenderCreated = true;
        } else {
            BPhotoEngine.getInstance(curLaunchType).resumeRender(surface);
        }
    }

    /**
     * Completes work deferred by updateRenderViewSize. It applies the frame, or removes the theme,
     * using the new size, and re-centres the focus cover when the focus tool is active.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureSizeChanged");
        if (needEngineProcess) {
            needEngineProcess = false;
            BPhotoEngine.getInstance(curLaunchType).setDisplaySize(width, height);
            BPhotoEngine.getInstance(curLaunchType).applyEffect(curFrameData);
        }
        if (removeThemeEffect) {
            removeThemeEffect = false;
            if (mCurBeautyType == 13) {
                initFocusCover();
            }
            BPhotoEngine.getInstance(curLaunchType).setDisplaySize(width, height);
            BPhotoEngine.getInstance(curLaunchType).cancelTheme(mCurBeautyType);
        }
    }

    /**
     * Pauses rendering on an ordinary surface loss and fully releases the engine when leaving
     * through back. Returning true tells the TextureView to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureDestroyed");
        if (mRenderCreated) {
            if (!mBackPressed) {
                BPhotoEngine.getInstance(curLaunchType).pauseRender();
            } else {
                releaseEngine();
            }
        }
        return true;
    }

    /**
     * The first drawn frame replaces the frozen snapshot.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureUpdated");
        shadowView.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the photo-download indicator. A hide within one second of showing is retried
     * every 50 ms, so an indicator shown at t=0 and hidden at 300 ms actually disappears at about
     * 1000 ms. isDownloadingPhoto follows the visible state.
     */
    @UiThread
    void showDownloadLoading(final boolean show) {
        if (mProgress != null) {
            if (show) {
                isDownloadingPhoto = true;
                startLoadingTime = System.currentTimeMillis();
                if (mProgress.getVisibility() == View.GONE || mProgress.getVisibility() == View.INVISIBLE) {
                    mProgress.setVisibility(View.VISIBLE);
                    if (mProgressTv != null) {
                        mProgressTv.setText(R.string.str_photo_is_downloading);
                    }
                    if (mLoadingAnim != null && mProgressIv != null) {
                        mProgressIv.startAnimation(mLoadingAnim);
                    }
                }
            } else {
                // keep the indicator visible for at least one second
                if (System.currentTimeMillis() - startLoadingTime < 1000) {
                    mHandler.removeMessages(9);
                    mHandler.sendEmptyMessageDelayed(9, 50);
                } else {
                    if (mProgressIv != null) {
                        mProgressIv.clearAnimation();
                    }
                    if (mProgress.getVisibility() == View.VISIBLE) {
                        mProgress.setVisibility(View.GONE);
                    }
                    isDownloadingPhoto = false;
                }
            }
        }
    }

    /**
     * Listens for "action_photo_saved" broadcasts; onDestroy unregisters the receiver.
     */
    private void registerBroadcast() {
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_photo_saved");
        registerReceiver(receiveBroadCast, filter);
    }

    /**
     * Resets the selected text tab and clears the position and list-top maps held in the shared
     * Config.
     */
    private void resetPosition() {
        BTEngine.singleton().getConfig().setCurTextTab(0);

        BTEngine.singleton().getConfig().getPositionMap().clear();
        BTEngine.singleton().getConfig().getListTopMap().clear();
    }

    /**
     * Engine event sink.
     */
    @Override
    public void callback(int callbackType, Object data) {
        TFrame mTFrame = null;
        BTLog.e(TAG, "PhotoEffect callback msg = " + callbackType);
        switch (callbackType) {
            case BPhotoEngine.MSG_APPLY_EFFECT:
                // Frame applied: a TFrame, when present, builds the text overlay. Busy state and
                // gesture scale are reset, and the view is shown again. If this apply finished a
                // crop, the photo is marked cropped, the highlight is hidden and the sub-tool is
                // closed.
                effectIsDoing = false;
                if (data != null) {
                    mTFrame = (TFrame) data;
                    addTextFrame(mTFrame);
                } else {
                    addTextFrame(null);
                }
                showCropViewBg(false);
                setEffectCompareEnable(true);
                isPhotoEditorUsing = false;
                mScaleChanged = 1.0f;
                if (mIsCroping) {
                    mIsCroping = false;
                    isCroped = true;
                    showHightLightView(false);
                    showEffectCompare(true);
                    mCurBeautyType = -1;
                }
                showRenderView();
                break;
            case BPhotoEngine.MSG_APPLY_EFFECT_FILTER:
                effectIsDoing = false;
                showCropViewBg(false);
                setEffectCompareEnable(true);
                break;
            case BPhotoEngine.MSG_SAVE_TEMP_4STICKER:
               {
                    Intent it = new Intent(BaoPhotoEffectActivity.this, StickerAddActivity_.class);
                    it.putExtra("filename", mPhotoFile);
                    it.putExtra("launch_type", curLaunchType);
                    it.putExtra("filedate", mPhotoTime);
                    try {
                        startActivityForResult(it, 2);
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("Entrance_Type", "Entrance_STT");
                        Flurry.logEvent("Entr_Event", parameters);
                    } catch (ActivityNotFoundException ex) {

                    }
                    isSavingTempScreen = false;
                }
                break;
            case BPhotoEngine.MSG_APPLY_PARAM:
                // Hides the crop placeholder unless the crop/rotate choices are on screen, so the
                // highlight stays usable while editing.
                if (mCropRotateChoiceRl.getVisibility() != View.VISIBLE) {
                    showCropViewBg(false);
                }
                break;
            case BPhotoEngine.MSG_APPLY_EDIT_PARAM:
                showCropViewBg(false);
                setEffectCompareEnable(true);
                break;
            // Preparation done: stores the auto parameters and makes their whitening and smoothing
            // values the slider centres. Camera photos get one-key beauty applied straight away.
            case BPhotoEngine.MSG_BEAUTY_PREPARED:
                if (data != null) {
                    isPhotoEditorUsing = false;
                    isBeautifiedImagePrepared = true;
                    autoBeautyParam = new TPhotoEditor.TSkinBrightParam((TPhotoEditor.TSkinBrightParam) data);
                    mWhiteningCenter = autoBeautyParam.mRad;
                    mSmoothCenter = autoBeautyParam.mSigmaSR;
                    if (mFromCamera) {
                        BPhotoEngine.getInstance(curLaunchType).applyOneKeyBeauty();
                        oneKeyBeautyClicked = true;
                        showBlingEffect();
                        currentBeautyParam = new TPhotoEditor.TSkinBrightParam(autoBeautyParam);
                        setEffectCompareEnable(true);
                    }
                }
                break;
            case BPhotoEngine.MSG_PHOTO_EDITOR_INITED_NOBEAUTY:
                // Initial photo-fix parameters from the engine, plus its current skin parameters,
                // become the committed state.
                if (data != null) {
                    currentPhotoFixParam = new TPhotoEditor.TPhotoFixParam((TPhotoEditor.TPhotoFixParam) data);
                    currentBeautyParam = BPhotoEngine.getInstance(curLaunchType).getCurBeautyParam();
                }
                break;
            case BPhotoEngine.MSG_APPLY_EDIT_BEAUTY_PARAM:
                isPhotoEditorUsing = false;
                break;
            case BPhotoEngine.MSG_CANCEL_EFFECT:
                showFrameText(false);
                showRenderView();
                break;
            case BPhotoEngine.MSG_SAVE_BEAUTIFIED_IMG_FROM_CAMERA:
                if (mFromCamera && data != null) {
                    try {
                        String bPath = (String) data;
                        if (!TextUtils.isEmpty(bPath)) {
                            CommonUtils.scanFileAsync(this, bPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // After mosaic/focus is baked in, switches back to the normal edit tool and reapplies
            // the committed skin, fix, filter and frame settings, like cancelMosaicFocusEffect
            // does.
            case BPhotoEngine.MSG_MOSAIC_FOCUS_APPLY:
                BPhotoEngine.getInstance(curLaunchType).setPhotoEditTools(33554434);
                BPhotoEngine.getInstance(curLaunchType).setCurBeautyParam(currentBeautyParam);
                BPhotoEngine.getInstance(curLaunchType).setCurFixParam(currentPhotoFixParam);
                if (curFilterData != null && !curFilterData.isEmpty) {
                    BPhotoEngine.getInstance(curLaunchType).setFilter(curFilterData);
                }
                if(curFrameData != null && !curFrameData.isEmpty) {
                    BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(true);
                    checkFrameDisplaySize();
                } else {
                    BPhotoEngine.getInstance(curLaunchType).applyEditBeauty();
                }
                break;
            case 55:
                // Shows the focus cover and fades it out 800 ms later through handler code 8.
                if (mFocusView != null) {
                    showFocusCover(true);
                    mHandler.sendEmptyMessageDelayed(8, 800);
                }
                break;
            default:
                break;
        }
    }

    @UiThread
    protected void showRenderView() {
        renderView.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the one-key sparkle animation and, if enabled in Config, its sound. Handler code 3
     * hides it after one second; until then isBlingPlaying blocks another one-key tap.
     */
    @UiThread
    protected void showBlingEffect() {
        isBlingPlaying = true;
        if (blingCover != null) {
            blingCover.setVisibility(View.VISIBLE);
            blingCover.setImageResource(R.drawable.photo_effect_bling);
            AnimationDrawable animationDrawable = (AnimationDrawable) blingCover.getDrawable();
            animationDrawable.start();
        }
        if (BTEngine.singleton().getConfig().isBeautyVoiceShow()) {
            if (blingSoundPlayer == null) {
                blingSoundPlayer = MediaPlayer.create(this, R.raw.beautifysound);
            }
            if (blingSoundPlayer != null) {
                try {
                    blingSoundPlayer.start();
                } catch (IllegalStateException e) {
                }
            }
        }
        mHandler.sendEmptyMessageDelayed(3, 1000);
    }

    /**
     * Beauty panel items: four open their slider, and one-key applies the auto parameters once
     * preparation is done.
     */
    @Click({R.id.whitening_tv, R.id.smooth_tv, R.id.rosy_tv, R.id.onekey_beauty_layout, R.id.jaundice_tv})
    void beautyBtnClick(View v) {
        if (isAnimRunningBtm || isAnimRunningTop || isDownloadingPhoto) {
            return;
        }
        switch (v.getId()) {
            case R.id.whitening_tv:
                mCurBeautyType = 0;
                launchSeekbarView();
                break;
            case R.id.smooth_tv:
                mCurBeautyType = 1;
                launchSeekbarView();
                break;
            case R.id.rosy_tv:
                mCurBeautyType = 11;
                launchSeekbarView();
                break;
            case R.id.jaundice_tv:
                mCurBeautyType = 14;
                launchSeekbarView();
                break;
            case R.id.onekey_beauty_layout:
                oneKeyBeautyClicked = true;
                if(!isBlingPlaying && isBeautifiedImagePrepared) {
                    // The auto parameters carry no jaundice value of their own, so the current
                    // jaundice value is passed to the engine first and copied into the new
                    // committed parameters.
                    int jaundiceValue = 0;
                    if(currentBeautyParam != null) {
                        jaundiceValue = currentBeautyParam.mRemoveHYellow;
                        BPhotoEngine.getInstance(curLaunchType).setJaundiceValue(jaundiceValue);
                    }
                    BPhotoEngine.getInstance(curLaunchType).applyOneKeyBeauty();
                    showBlingEffect();
                    currentBeautyParam = new TPhotoEditor.TSkinBrightParam(autoBeautyParam);
                    if(jaundiceValue != 0) {
                        currentBeautyParam.mRemoveHYellow = jaundiceValue;
                        currentBeautyParam.mRemoveLYellow = jaundiceValue;
                    }
                    showCropViewBg(false);
                    setEffectCompareEnable(true);
                }
                break;
            default:
                launchSeekbarView();
                break;
        }
    }

    /**
     * Maps a seek bar progress (0-100) to a beauty parameter value; for whitening and
     * smoothing the middle position maps to the auto-beauty value.
     */
    private int TransforPro2Param(int pro, int type) {
        int val = 0;
        switch (type) {
            case 0:
                // Inverse of TransforParam2Progress. Example with centre 40: progress 25 gives 20,
                // and progress 75 gives 25*60/50+40 = 70.
                if (pro <= 50) {
                    val = mWhiteningCenter * pro / 50;
                } else {
                    val = (pro - 50) * (100 - mWhiteningCenter) / 50 + mWhiteningCenter;
                }
                break;
            case 1:
                if (pro <= 50) {
                    val = mSmoothCenter * pro / 50;
                } else {
                    val = (pro - 50) * (100 - mSmoothCenter) / 50 + mSmoothCenter;
                }
                break;
            case 11:
                // Rosy maps 0..100 onto -100..100, so progress 30 gives -40.
                val = pro * 2 - 100;
                break;

            case 14:
                val = pro;
                break;
            default:
                break;
        }
        return val;
    }

    @SeekBarTouchStart(R.id.sb_progress)
    void onStartTrackingTouch(SeekBar seekBar) {
        // The floating value label is visible only while the thumb is held.
        if (mProValTv != null && mProValTv.getVisibility() != View.VISIBLE) {
            mProValTv.setVisibility(View.VISIBLE);
        }
    }

    @SeekBarTouchStop(R.id.sb_progress)
    void onStopTrackingTouch(SeekBar seekBar) {
        if (mProValTv != null) {
            mProValTv.setVisibility(View.GONE);
        }
    }
	
	
    /**
     * Previews the slider for the active sub-tool. Each change starts from a fresh copy of the
     * committed parameters, so only this slider's values differ. The skin sliders call the engine
     * only when the result differs from the committed state.
     */
    @SeekBarProgressChange(R.id.sb_progress)
    void onProgressChangeOnSeekBar(SeekBar seekBar, int progress){
    	if (mCurBeautyType == 0) {
    		tempBeautyParam = new TPhotoEditor.TSkinBrightParam(this.currentBeautyParam);
    		tempBeautyParam.mRad = TransforPro2Param(progress, 0);
    		// Whitening also sets mAlp to half of mRad, and rosy sets mLColor to half of mHColor;
    		// jaundice sets both yellow values equal.
    		tempBeautyParam.mAlp = tempBeautyParam.mRad / 2;
    		if(!beautyParamsEqual(tempBeautyParam, this.currentBeautyParam)){
    			BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(tempBeautyParam);
    		}
    	} else if (mCurBeautyType == 1) {
    		tempBeautyParam = new TPhotoEditor.TSkinBrightParam(this.currentBeautyParam);
    		tempBeautyParam.mSigmaSR = TransforPro2Param(progress, 1);
    		if(!beautyParamsEqual(tempBeautyParam, this.currentBeautyParam)){
    			BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(tempBeautyParam);
    		}
    	} else if (mCurBeautyType == 11) {
    		tempBeautyParam = new TPhotoEditor.TSkinBrightParam(this.currentBeautyParam);
    		tempBeautyParam.mHColor = TransforPro2Param(progress, 11);
    		tempBeautyParam.mLColor = tempBeautyParam.mHColor / 2;
    		if(!beautyParamsEqual(tempBeautyParam, this.currentBeautyParam)){
    			BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(tempBeautyParam);
    		}
    	} else if (mCurBeautyType == 14) {
    		tempBeautyParam = new TPhotoEditor.TSkinBrightParam(this.currentBeautyParam);
    		tempBeautyParam.mRemoveHYellow = TransforPro2Param(progress, 14);
    		tempBeautyParam.mRemoveLYellow = tempBeautyParam.mRemoveHYellow;
    		if(!beautyParamsEqual(tempBeautyParam, this.currentBeautyParam)){
    			BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(tempBeautyParam);
    		}
    	}else if (mCurBeautyType == 8) {
    		filterCurrIntensity = progress;
    		BPhotoEngine.getInstance(curLaunchType).changeFilterIntensity(progress);
    	}else if (mCurBeautyType == 13) {
    		mFocusAlphaTemp=progress;
			BPhotoEngine.getInstance(curLaunchType).focusSetAlpha(mFocusAlphaTemp);
			BPhotoEngine.getInstance(curLaunchType).drawFocus();
    	}else {
    		tempPhotofixParam = new TPhotoEditor.TPhotoFixParam(this.currentPhotoFixParam);
    		switch (mCurBeautyType) {
    		case 4: {
                // 亮度
                tempPhotofixParam.mBrightness = progress - 50;
                break;
            }
            case 5: {
                //对比度
                tempPhotofixParam.mContrastMin = progress * 1 - 64;
                tempPhotofixParam.mContrastMax = 320 - (int) (progress * 1.27f);
            	break;
            }
            case 6: {
                // 色温
                tempPhotofixParam.mColorBalanceBlue = 25 - (int) (progress * 0.5f);
                break;
            }
            case 7: {
                // 饱和度
                tempPhotofixParam.mSaturation = progress - 50;
                break;
            }
            default:
            	break;
            }
    		BPhotoEngine.getInstance(curLaunchType).applyEditParam(tempPhotofixParam);
    	}
    	setEffectCompareEnable(true);
        updateProValueTxt(progress);
    }

    /**
     * Maps a crop rectangle drawn on the rotated or flipped crop view back to unrotated view
     * coordinates. 90 and 270 degrees swap axes and divide by mRatio to undo the refit scale.
     * Example with no flip at 180 degrees in a 600x800 view: (100,200,300,400) becomes
     * (300,400,500,600). No rotation and no flip is left to crop, which copies the rectangle
     * directly.
     */
    private void map2OriRect(Rect tempCrop) {
		ViewGroup.LayoutParams layoutParams = mCropView.getLayoutParams();
		int width = layoutParams.width;
		int height = layoutParams.height;
		if (mCurFlipType == 0) {
			if (mCurRotateDegree == 90) {
				mOriRect.left = (int) (tempCrop.top / mRatio);
				mOriRect.right = (int) (tempCrop.bottom / mRatio);
				mOriRect.top = (int) ((width - tempCrop.right) / mRatio);
				mOriRect.bottom = (int) ((width - tempCrop.left) / mRatio);
			} else if (mCurRotateDegree == 180) {
				mOriRect.left = width - tempCrop.right;
				mOriRect.right = width - tempCrop.left;
				mOriRect.top = height - tempCrop.bottom;
				mOriRect.bottom = height - tempCrop.top;
			} else if (mCurRotateDegree == 270) {
				mOriRect.top = (int) (tempCrop.left / mRatio);
				mOriRect.bottom = (int) (tempCrop.right / mRatio);
				mOriRect.left = (int) ((height - tempCrop.bottom) / mRatio);
				mOriRect.right = (int) ((height - tempCrop.top) / mRatio);
			}

		} else if (mCurFlipType == 1) {
			if (mCurRotateDegree == 0) {
				mOriRect.top = tempCrop.top;
				mOriRect.bottom = tempCrop.bottom;
				mOriRect.left = width - tempCrop.right;
				mOriRect.right = width - tempCrop.left;
			} else if (mCurRotateDegree == 90) {
				mOriRect.left = (int) (tempCrop.top / mRatio);
				mOriRect.right = (int) (tempCrop.bottom / mRatio);
				mOriRect.top = (int) (tempCrop.left / mRatio);
				mOriRect.bottom = (int) (tempCrop.right / mRatio);
			} else if (mCurRotateDegree == 180) {
				mOriRect.top = height - tempCrop.bottom;
				mOriRect.bottom = height - tempCrop.top;
				mOriRect.left = tempCrop.left;
				mOriRect.right = tempCrop.right;
			} else if (mCurRotateDegree == 270) {
				mOriRect.left = (int) ((height - tempCrop.bottom) / mRatio);
				mOriRect.right = (int) ((height - tempCrop.top) / mRatio);
				mOriRect.top = (int) ((width - tempCrop.right) / mRatio);
				mOriRect.bottom = (int) ((width - tempCrop.left) / mRatio);
			}
		} else if (mCurFlipType == 2) {
			if (mCurRotateDegree == 0) {
				mOriRect.top = (int) ((height) - tempCrop.bottom);
				mOriRect.bottom = (int) ((height) - tempCrop.top);
				mOriRect.left = (int) (tempCrop.left);
				mOriRect.right = (int) (tempCrop.right);
			} else if (mCurRotateDegree == 90) {
				mOriRect.left = (int) (((height) - tempCrop.bottom) / mRatio);
				mOriRect.right = (int) (((height) - tempCrop.top) / mRatio);
				mOriRect.top = (int) ((width - tempCrop.right) / mRatio);
				mOriRect.bottom = (int) ((width - tempCrop.left) / mRatio);
			} else if (mCurRotateDegree == 180) {
				mOriRect.top = (int) (tempCrop.top);
				mOriRect.bottom = (int) (tempCrop.bottom);
				mOriRect.left = (int) (width - tempCrop.right);
				mOriRect.right = (int) (width - tempCrop.left);
			} else if (mCurRotateDegree == 270) {
				mOriRect.left = (int) ((tempCrop.top) / mRatio);
				mOriRect.right = (int) ((tempCrop.bottom) / mRatio);
				mOriRect.top = (int) (tempCrop.left / mRatio);
				mOriRect.bottom = (int) (tempCrop.right / mRatio);
			}
		} else if (mCurFlipType == 3) {
			if (mCurRotateDegree == 0) {
				mOriRect.left = (int) (width - tempCrop.right);
				mOriRect.right = (int) (width - tempCrop.left);
				mOriRect.top = (int) (height - tempCrop.bottom);
				mOriRect.bottom = (int) (height - tempCrop.top);
			} else if (mCurRotateDegree == 90) {
				mOriRect.top = (int) (tempCrop.left / mRatio);
				mOriRect.bottom = (int) (tempCrop.right / mRatio);
				mOriRect.left = (int) (((height) - tempCrop.bottom) / mRatio);
				mOriRect.right = (int) (((height) - tempCrop.top) / mRatio);
			} else if (mCurRotateDegree == 180) {
				mOriRect.left = (int) (tempCrop.left);
				mOriRect.right = (int) (tempCrop.right);
				mOriRect.top = (int) (tempCrop.top);
				mOriRect.bottom = (int) (tempCrop.bottom);
			} else if (mCurRotateDegree == 270) {
				mOriRect.left = (int) ((tempCrop.top) / mRatio);
				mOriRect.right = (int) ((tempCrop.bottom) / mRatio);
				mOriRect.top = (int) ((width - tempCrop.right) / mRatio);
				mOriRect.bottom = (int) ((width - tempCrop.left) / mRatio);
			}
		}
	}
    
    /**
     * Runs in EditSyncTask. It takes the highlight rectangle, maps it back, and sets it as the
     * mosaic rect. For areas of at least 10x10 it sets rotation, flip and crop in the engine,
     * refits the view to the crop or to the frame's window, and applies.
     */
    private void crop() {
    	rememberTextState();
		ViewGroup.LayoutParams layoutParams = mCropView.getLayoutParams();
		tempImageWidth=layoutParams.width;
		tempImageHeight=layoutParams.height;
		if(mOriRect==null){
			mOriRect = new Rect();
		}
		Rect tempCrop = mCrop.getCropRect();
		if (mCurRotateDegree == 0 && mCurFlipType == 0) {
			mRectF = new RectF(tempCrop);
			mOriRect = new Rect(tempCrop);
		} else {
			mRectF = new RectF(tempCrop);
			map2OriRect(tempCrop);
		}
		BPhotoEngine.getInstance(curLaunchType).setMosiacRect(mOriRect);
		int cropWidth = tempCrop.right - tempCrop.left;
		int cropHeight = tempCrop.bottom - tempCrop.top;
		if (cropWidth < 10 || cropHeight < 10) {
			// crop area too small
			Message msg = mHandler.obtainMessage();
			msg.what = 257;
			mHandler.sendMessage(msg);
		} else {
			int[] new_self_size_filter = Utils.getFitInSize(cropWidth, cropHeight,
					surfaceContainerWidth, surfaceContainerHeight);
			if (new_self_size_filter[0] > 0 && new_self_size_filter[1] > 0) {
				// set rotate
				BPhotoEngine.getInstance(curLaunchType)
						.setRotateFlip(mCurRotateDegree, mCurFlipType);

				// 将Rect转换成引擎的TRect
				mEngineCropRect = getNewOriRect(mOriRect);
				BPhotoEngine.getInstance(curLaunchType).setIsCroped(true);

				if (curFilterData != null && !curFilterData.isEmpty) { // set
																		// filter
					BPhotoEngine.getInstance(curLaunchType).setFilter(curFilterData);
				}

				// Frame and heart templates fit the view to the frame aspect and set the window
				// rectangle and scale. Without one, the frame rectangle is just the crop.
				if (curFrameData != null && !curFrameData.isEmpty
						&& (curFrameData.type == 1
							|| curFrameData.type == 15)) {
					int[] aspect_size = getCropThemeAspect(mEngineCropRect);
					BPhotoEngine.getInstance(curLaunchType).setFrameRectF(mWindowRect);
					new_self_size_filter = Utils.getFitInSize(aspect_size[0],
							aspect_size[1], surfaceContainerWidth,
							surfaceContainerHeight);
					getNewScale(new_self_size_filter[0]);
					BPhotoEngine.getInstance(curLaunchType)
							.setScaleFactor(mScaleFactor);
				} else {
					Rect mFrameRetRect = new Rect(mEngineCropRect.left,
							mEngineCropRect.top, mEngineCropRect.right,
							mEngineCropRect.bottom);
					BPhotoEngine.getInstance(curLaunchType).setFrameRectF(
							mFrameRetRect);
				}
				// Consumed by the MSG_APPLY_EFFECT callback to finish the crop state.
				mIsCroping = true;
				ViewGroup.LayoutParams params = renderView
						.getLayoutParams();
				// Applies now when the render view already has the target size. Otherwise it
				// resizes and lets onSurfaceTextureSizeChanged apply, because the engine needs the
				// new display size first.
				if (params.width == new_self_size_filter[0]
						&& params.height == new_self_size_filter[1]) {
					BPhotoEngine.getInstance(curLaunchType).applyEffect(curFrameData);
				} else {
					needEngineProcess = true;
					updateRenderViewSize(new_self_size_filter[0],
							new_self_size_filter[1]);
				}
			}
		}
	}
	
    /**
     * Converts a view-space rectangle to the engine output frame using the output size, reversing
     * the flip and swapping axes at 90 and 270 degrees. Example with no rotation and flip 1 on an
     * output 1000 wide: left 100 and right 300 become 700 and 900.
     */
    private TRect getNewOriRect(Rect rect) {
    	int output_size[] = BPhotoEngine.getInstance(curLaunchType).getCurOutputSize();
    	TRect tmp_rect = new TRect();
		if (mCurRotateDegree == 0) {
			if (mCurFlipType == 0) {
				tmp_rect.left = rect.left;
				tmp_rect.right = rect.right;
				tmp_rect.top = rect.top;
				tmp_rect.bottom = rect.bottom;
			} else if (mCurFlipType == 1) {
				tmp_rect.left = (output_size[0] - rect.right);
				tmp_rect.right = (output_size[0] - rect.left);
				tmp_rect.top = rect.top;
				tmp_rect.bottom = rect.bottom;
			} else if (mCurFlipType == 2) {
				tmp_rect.left = (rect.left);
				tmp_rect.right = (rect.right);
				tmp_rect.top = (output_size[1] - rect.bottom);
				tmp_rect.bottom = (output_size[1] - rect.top);
			} else if (mCurFlipType == 3) {
				tmp_rect.left = (output_size[0] - rect.right);
				tmp_rect.right = (output_size[0] - rect.left);
				tmp_rect.top = (output_size[1] - rect.bottom);
				tmp_rect.bottom = (output_size[1] - rect.top);
			}
		} else if (mCurRotateDegree == 90) {
			if (mCurFlipType == 0) {
				tmp_rect.left = (output_size[1] - rect.bottom);
				tmp_rect.right = (output_size[1] - rect.top);
				tmp_rect.top = (rect.left);
				tmp_rect.bottom = (rect.right);
			} else if (mCurFlipType == 1) {
				tmp_rect.left = (rect.top);
				tmp_rect.right = (rect.bottom);
				tmp_rect.top = (rect.left);
				tmp_rect.bottom = (rect.right);
			} else if (mCurFlipType == 2) {
				tmp_rect.left = (output_size[1] - rect.bottom);
				tmp_rect.right = (output_size[1] - rect.top);
				tmp_rect.top = (output_size[0] - rect.right);
				tmp_rect.bottom = (output_size[0] - rect.left);
			} else if (mCurFlipType == 3) {
				tmp_rect.left = (rect.top);
				tmp_rect.right = (rect.bottom);
				tmp_rect.top = (output_size[0] - rect.right);
				tmp_rect.bottom = (output_size[0] - rect.left);
			}
		} else if (mCurRotateDegree == 180) {
			if (mCurFlipType == 0) {
				tmp_rect.left = (output_size[0] - rect.right);
				tmp_rect.right = (output_size[0] - rect.left);
				tmp_rect.top = (output_size[1] - rect.bottom);
				tmp_rect.bottom = (output_size[1] - rect.top);
			} else if (mCurFlipType == 1) {
				tmp_rect.left = (rect.left);
				tmp_rect.right = (rect.right);
				tmp_rect.top = (output_size[1] - rect.bottom);
				tmp_rect.bottom = (output_size[1] - rect.top);
			} else if (mCurFlipType == 2) {
				tmp_rect.left = (output_size[0] - rect.right);
				tmp_rect.right = (output_size[0] - rect.left);
				tmp_rect.top = (rect.top);
				tmp_rect.bottom = (rect.bottom);
			} else if (mCurFlipType == 3) {
				tmp_rect.left = (rect.left);
				tmp_rect.right = (rect.right);
				tmp_rect.top = (rect.top);
				tmp_rect.bottom = (rect.bottom);
			}
		} else if (mCurRotateDegree == 270) {
			if (mCurFlipType == 0) {
				tmp_rect.left = (rect.top);
				tmp_rect.right = (rect.bottom);
				tmp_rect.top = (output_size[0] - rect.right);
				tmp_rect.bottom = (output_size[0] - rect.left);
			} else if (mCurFlipType == 1) {
				tmp_rect.left = output_size[1] - rect.bottom;
				tmp_rect.right = output_size[1] - rect.top;
				tmp_rect.top = (output_size[0] - rect.right);
				tmp_rect.bottom = (output_size[0] - rect.left);
			} else if (mCurFlipType == 2) {
				tmp_rect.left = (rect.top);
				tmp_rect.right = (rect.bottom);
				tmp_rect.top = (rect.left);
				tmp_rect.bottom = (rect.right);
			} else if (mCurFlipType == 3) {
				tmp_rect.left = output_size[1] - rect.bottom;
				tmp_rect.right = output_size[1] - rect.top;
				tmp_rect.top = (rect.left);
				tmp_rect.bottom = (rect.right);
			}
		}
    	return tmp_rect;
	}

    /**
     * Animates the crop image about its centre. fillAfter keeps the final rotation and scale. The
     * end clears isRotating and, when rotateCancel asked for it, hides the crop background.
     */
    @UiThread
    protected void rotateAndScaleCropImageView(int duration, float fromDegree, float toDegree, float fromScale, float toScale) {
    	AnimationSet animationset = new AnimationSet(true);
		animationset.setDuration(duration);
		animationset.setFillAfter(true);
		animationset.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isRotating = false;
				if (needHideCropBg) {
					showCropViewBg(false);
				}
			}
		});
		Animation scaleAnimation = new ScaleAnimation(
		        fromScale, toScale, fromScale, toScale,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		RotateAnimation rotateAnimation = new RotateAnimation(
		        fromDegree, toDegree,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animationset.addAnimation(rotateAnimation);
		animationset.addAnimation(scaleAnimation);
		mCropImageView.startAnimation(animationset);
    }
	/**
	 * Turns the crop view 90 degrees. The swapped size is refitted to the container, and mRatio
	 * becomes new width over old height; e.g. a 600x800 view refitted as 672x504 gives 672/800 =
	 * 0.84. With exactly one mirror bit set the turn goes the other way (-90) to match the
	 * mirrored picture. The degree is reduced modulo 360 once the animation and highlight are
	 * updated.
	 */
	private void rotate() {
        if(isRotating)return;
        isRotating = true;
		rememberTextState();
		ViewGroup.LayoutParams layoutParams = mCropView.getLayoutParams();
		int surWidth = layoutParams.width;
		int surHeight = layoutParams.height;
		//旋转90度可能超出容器范围，需要再适应大小
		int[] new_self_size_filter = Utils.getFitInSize(surHeight, surWidth, surfaceContainerWidth,
				surfaceContainerHeight);
		if (new_self_size_filter[0] > 0 && new_self_size_filter[1] > 0) {
			surWidth = new_self_size_filter[0];
			surHeight = new_self_size_filter[1];
		}

		mRatio = (float) surWidth / layoutParams.height;
		float fromScaleFactor = mLastRatio;
		float toScaleFactor = mRatio;
		// Coming back from 90 or 270 degrees the image returns to its upright size, so the
		// animation ends at scale 1.
		if (mCurRotateDegree == 90 || mCurRotateDegree == 270) {
			toScaleFactor = 1;
		}
		
		int mDegreefrom = mCurRotateDegree;
		int mDegreeTo;
		if(mCurFlipType == 1 || mCurFlipType == 2) {
			mDegreeTo = mDegreefrom - 90;
			mCurRotateDegree = mDegreeTo < 0 ? mDegreeTo + 360 : mDegreeTo;
		} else {
			mDegreeTo = mDegreefrom + 90;
			mCurRotateDegree = mDegreeTo;
		}
		needHideCropBg = false;
        rotateAndScaleCropImageView(200, mDegreefrom, mDegreeTo, fromScaleFactor, toScaleFactor);
		resetCropViewSize(surWidth, surHeight);
        updateCropHighLightView(3);
		mCurRotateDegree = mCurRotateDegree % 360; // control mCurRotateDegree < 360
		mLastRatio = toScaleFactor;
	}
	
	/**
	 * Sets the crop view size only when it actually changes, avoiding a needless relayout.
	 */
	@UiThread
	protected void resetCropViewSize(int surWidth, int surHeight) {
		if (surWidth > 0 && surHeight > 0) {
			ViewGroup.LayoutParams layoutParams = mCropView
					.getLayoutParams();
			if (layoutParams.width != surWidth
					|| layoutParams.height != surHeight) {
				layoutParams.width = surWidth;
				layoutParams.height = surHeight;
				mCropView.setLayoutParams(layoutParams);
			}
		}
	}
	
	/**
	 * Recomputes the highlight for the crop view's current size (3 for a rotate, 9 or 10 for a
	 * flip), then clears the rotating and flipping flags so EditSyncTask accepts the next turn or
	 * flip.
	 */
	@UiThread
	protected void updateCropHighLightView(int reSizeType) {
		ViewGroup.LayoutParams lp = mCropView.getLayoutParams();
		calcHightLightView(lp.width, lp.height, reSizeType);
		if (mRectF != null) {
			mCrop.mCropRect = new RectF(mRectF);
		}
		mCrop.setFocus(true);
        isRotating = false;
        isFliping = false;
	}

	/**
	 * Commits rotation and flip to the engine without a crop. The shown region becomes the whole
	 * output, swapped at 90 and 270 degrees. The view is refitted to the frame aspect or to the
	 * crop view size, and the panel is closed.
	 */
	private void rotateConfirm() {
		if (isCroped) {
			isCroped = false;
		}

		BPhotoEngine.getInstance(curLaunchType).setIsCroped(false);
		BPhotoEngine.getInstance(curLaunchType).setRotateFlip(mCurRotateDegree, mCurFlipType);
		int[] output_size = BPhotoEngine.getInstance(curLaunchType).getCurOutputSize();
		if (mCurRotateDegree == 90 || mCurRotateDegree == 270) {
			mEngineCropRect.left = 0;
			mEngineCropRect.top = 0;
			mEngineCropRect.right = output_size[1];
			mEngineCropRect.bottom = output_size[0];

		} else {
			mEngineCropRect.left = 0;
			mEngineCropRect.top = 0;
			mEngineCropRect.right = output_size[0];
			mEngineCropRect.bottom = output_size[1];

		}
		int surfaceContWidth;
		int surfaceContHeight;
		ViewGroup.LayoutParams lp = renderView.getLayoutParams();
		ViewGroup.LayoutParams crop_lp = mCropView.getLayoutParams();
		
		if (curFilterData != null && !curFilterData.isEmpty) {
			BPhotoEngine.getInstance(curLaunchType).setFilter(curFilterData);
		}
		if (curFrameData != null && !curFrameData.isEmpty
				&& (curFrameData.type == 1 || curFrameData.type == 15)) {
			int[] aspectSize = getCropThemeAspect(mEngineCropRect);
			BPhotoEngine.getInstance(curLaunchType).setFrameRectF(mWindowRect);
			int[] size = Utils.getFitInSize(aspectSize[0], aspectSize[1],
					surfaceContainerWidth, surfaceContainerHeight);
			surfaceContWidth = size[0];
			surfaceContHeight = size[1];
			getNewScale(surfaceContWidth);
			BPhotoEngine.getInstance(curLaunchType).setScaleFactor(mScaleFactor);
			if (lp.width == surfaceContWidth && lp.height == surfaceContHeight) {
				BPhotoEngine.getInstance(curLaunchType).applyEffect(curFrameData);
			} else {
				needEngineProcess = true;
				updateRenderViewSize(surfaceContWidth, surfaceContHeight);
			}

		} else {
			Rect rect = new Rect(mEngineCropRect.left, mEngineCropRect.top,
					mEngineCropRect.right, mEngineCropRect.bottom);
			BPhotoEngine.getInstance(curLaunchType).setFrameRectF(rect);
			if (lp.width == crop_lp.width && lp.height == crop_lp.height) {
				BPhotoEngine.getInstance(curLaunchType).setDisplaySize(crop_lp.width, crop_lp.height);
				BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(true);
				BPhotoEngine.getInstance(curLaunchType).applyEffect(curFrameData);
			} else {
				needEngineProcess = true;
				updateRenderViewSize(crop_lp.width, crop_lp.height);
			}

			
		}
		
		// Remembers the committed crop view size so a later cancel returns to it.
		if (tempImageWidth != crop_lp.width || tempImageHeight != crop_lp.height) {
			tempImageWidth = crop_lp.width;
			tempImageHeight = crop_lp.height;
		}
		
		cancelEffectAnim();
		
		showEffectCompare(true);
	}
	
	/**
	 * Restores rotation, flip, ratio and highlight from the snapshot taken when the panel opened.
	 * A 0 ms animation jumps the crop image to that state, and the background is hidden at its
	 * end; at 0 or 180 degrees the scale is 1.
	 */
	private void rotateCancel() {
		mCurRotateDegree = mTempRotateDegree;
		mCurFlipType = mTempFlipType;

		mRatio = mTempRatio;
		mRectF = new RectF(tempRectF);
		
		if (hideTextFrame) {
			showFrameText(true);
			hideTextFrame = false;
		}

		resetCropViewSize(tempImageWidth, tempImageHeight);
		float ration = mRatio;
		if (mCurRotateDegree == 0 || mCurRotateDegree == 180) {
			ration = 1f;
		} 
		needHideCropBg = true;
		rotateAndScaleCropImageView(0, 0f, mCurRotateDegree, 1f, ration);
		mCropViewBg.setAlpha(0);
		flipCropViewBg();
		
		setEffectCompareEnable(true);
		showEffectCompare(true);

		mCurBeautyType = -1;
	}

	/**
	 * Toggles one mirror bit: code 9 toggles bit 2 and code 10 toggles bit 1. Pressing left-right
	 * twice takes mCurFlipType from 0 to 1 and back to 0. The background and highlight are then
	 * mirrored to match.
	 */
	private void flip(int type) {
		rememberTextState();
		isFliping = true;
		// flip type bits: 1 mirrors horizontally, 2 mirrors vertically
		int flipTp = 0;		
		if (type == 9) {
			flipTp = 2;
		} else if (type == 10) {
			flipTp = 1;
		}

		if ((mCurFlipType & flipTp) == flipTp) {
			mCurFlipType &= ~flipTp;
		} else {
			mCurFlipType |= flipTp;
		}

		flipCropViewBg();
		updateCropHighLightView(mFlipType);
	}

	/**
	 * Creates the highlight on first use. It seeds it with mRectF when set, or else a centred
	 * rectangle: a square of the shorter side when free, or the largest rectangle of the chosen
	 * aspect.
	 */
	private void makeDefaultHighlightView(int width, int height) {
		HighlightView hv = mCrop;

		if (hv == null) {
			hv = new HighlightView(mCropView);
			mCropView.setHView(hv);
			mCrop = hv;
		}

		Rect imageRect = new Rect(mLeft, mTop, mLeft + width, mTop + height);

		int x = 0;
		int y = 0;
		RectF cropRect;
		if (mRectF != null) {
			cropRect = mRectF;
		} else {
			int cropWidth = Math.min(width, height);
			int cropHeight = cropWidth;
			if (mAspectX != 0 && mAspectY != 0) {
				int[] size = calCropWH(width, height);
				cropWidth = size[0];
				cropHeight = size[1];
			}
			x = (width - cropWidth) / 2 + mLeft;
			y = (height - cropHeight) / 2 + mTop;
			cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			mRectF = cropRect;
		}
		boolean maintainAspectRatio = (mAspectX != 0 && mAspectY != 0);
		hv.setup(new Matrix(), imageRect, cropRect, mCircleCrop,
				maintainAspectRatio);
		hv.setFreeRatio(!maintainAspectRatio);
	}

	/**
	 * Carries the existing highlight through a change of the crop view. 10 mirrors it horizontally
	 * and 9 vertically. 3 rotates it 90 degrees: new top = old left*r and new left = width - old
	 * bottom*r. Example with width 672, r 0.84 and (100,200,300,400): left 336, top 84, right 504,
	 * bottom 252.
	 */
	private void calcHightLightView(int width, int height, int reSizeType) {
		Rect imageRect = new Rect(mLeft, mTop, mLeft + width, mTop + height);
		int x = 0;
		int y = 0;
		RectF cropRect;
		if (mRectF != null) {
			float left;
			float right;
			float top;
			float bottom;
			if (reSizeType == 10) {
				right = width - mRectF.left;
				left = width - mRectF.right;
				mRectF.left = left;
				mRectF.right = right;
			} else if (reSizeType == 9){
				top = height - mRectF.bottom;
				bottom = height - mRectF.top;
				mRectF.top = top;
				mRectF.bottom = bottom;
			} else if (reSizeType == 3) {
				left = mRectF.left * mRatio;
				right = mRectF.right * mRatio;
				top = width - mRectF.bottom * mRatio;
				bottom = width - mRectF.top * mRatio;
				mRectF.top = left;
				mRectF.bottom = right;
				mRectF.left = top;
				mRectF.right = bottom;
			}
			cropRect = mRectF;
		} else {
			int cropWidth = Math.min(width, height);
			int cropHeight = cropWidth;
			if (mAspectX != 0 && mAspectY != 0) {
				int[] size = calCropWH(width, height);
				cropWidth = size[0];
				cropHeight = size[1];
			}
			x = (width - cropWidth) / 2 + mLeft;
			y = (height - cropHeight) / 2 + mTop;
			cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			mRectF = cropRect;
		}
		boolean maintainAspectRatio = (mAspectX != 0 && mAspectY != 0);
		mCrop.setup(new Matrix(), imageRect, cropRect, mCircleCrop,
				maintainAspectRatio);

		mCrop.setFreeRatio(!maintainAspectRatio);
	}

	/**
	 * Largest width and height of the aspect inside the view. Example: a 600x800 view at 4:3 is
	 * width-bound, giving 600x450.
	 */
	private int[] calCropWH(int width, int height) {
		int cropWidth;
		int cropHeight;
		if (width * 1.0f / mAspectX > height * 1.0f / mAspectY) {
			cropHeight = height;
			cropWidth = cropHeight * mAspectX / mAspectY;
		} else {
			cropWidth = width;
			cropHeight = cropWidth * mAspectY / mAspectX;
		}
		int[] size = { cropWidth, cropHeight };
		return size;
	}

	/**
	 * Rebuilds the highlight and snapshots its rectangle into tempRectF, which rotateCancel
	 * restores.
	 */
	void resetHighlightView(int width, int height, boolean free) {
		makeDefaultHighlightView(width, height);
		if (mRectF != null) {
			mCrop.mCropRect = new RectF(mRectF);
			tempRectF = new RectF(mRectF);
		}

		mCrop.setFreeRatio(free);
		mCrop.setFocus(true);
	}
	
	/**
	 * Starts the crop panel in free mode with the free button selected.
	 */
	private void initCropView(int width, int height) {
		initCropTv();
		mCropFreeTv.setSelected(true);

		mAspectX = 0;
		mAspectY = 0;
		mCurCropRatio = 0;
		resetHighlightView(width, height, true);
	}
	
	protected void onHightlightMove() {
	}

	/**
	 * Resizes the render view behind a frozen snapshot. The view is hidden until showRenderView
	 * runs after the engine re-renders, so the resize does not flash.
	 */
	@UiThread
	void updateRenderViewSize(int surfaceW, int surfaceH) {
		ViewGroup.LayoutParams lp = renderView.getLayoutParams();
		if (lp != null) {
			shadowView.setImageBitmap(renderView.getBitmap());
			shadowView.setVisibility(View.VISIBLE);
			renderView.setVisibility(View.INVISIBLE);
				
			lp.width = surfaceW;
			lp.height = surfaceH;
			renderView.setLayoutParams(lp);
		}
	}
	
	@UiThread
	void showHightLightView(boolean show) {
		mCropView.showHightlightView(show);
	}
	
	
	/**
	 * Mirrors the crop background with negative scale on each axis whose flip bit is set.
	 */
	@UiThread
	void flipCropViewBg() {
		if ((mCurFlipType & 1) == 1) {
			mCropViewBg.setScaleX(-1);
		} else {
			mCropViewBg.setScaleX(1);
		}

		if ((mCurFlipType & 2) == 2) {
			mCropViewBg.setScaleY(-1);
		} else {
			mCropViewBg.setScaleY(1);
		}
	}
	
	@UiThread
	void showEffectCompare(boolean show) {
		effectCompare.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@UiThread
	void setEffectCompareEnable(boolean enabled) {
		effectCompare.setEnabled(enabled);
	}

	/**
	 * Background download of the first URL into PHOTO_EDIT_DIR under its last path segment. On
	 * success the file becomes the photo, is stored as the first shared local path and is given to
	 * the engine, and initEngineParams finishes the setup. On failure a tip is shown and the
	 * activity closes.
	 */
	@Background
	void downloadPhoto() {
		if (mQbbMgr.mUrlList != null && !mQbbMgr.mUrlList.isEmpty()) {
			mPhotoUrl = mQbbMgr.mUrlList.get(0);
			if (!TextUtils.isEmpty(mPhotoUrl)) {
				String tempPath = Config.PHOTO_EDIT_DIR + mPhotoUrl.substring(mPhotoUrl.lastIndexOf("/"));
				DownloadFileThread.OnDownloadListener l = new DownloadFileThread.OnDownloadListener() {
					@Override
					public void onProgress(String url, String path,
							int downloadedSize, int totalSize) {
						
					}
					
					@Override
					public void onDownload(int result, Bitmap bitmap, final String url,
							final String localPath) {
						showDownloadLoading(false);
						if (result == 0) {
							if (!TextUtils.isEmpty(localPath)) {
								mPhotoFile = localPath;
								mPhotoTime = Utils.getExifDateTime(
										mPhotoFile, 0L);
								mUri = Uri
										.fromFile(new File(mPhotoFile));
								if (mQbbMgr.mLocalPathList == null) {
									mQbbMgr.mLocalPathList = new ArrayList<String>();
								}
								if (mQbbMgr.mLocalPathList.size() == 0) {
									mQbbMgr.mLocalPathList.add(mPhotoFile);
								} else {
									mQbbMgr.mLocalPathList.set(0, mPhotoFile);
								}
								
							}
							loadImgInfo();
							
							PhotoParam pp = new PhotoParam();
							pp.photoFile = mPhotoFile;
							pp.frameData = curFrameData;
							pp.filterData = curFilterData;
							BPhotoEngine.getInstance(curLaunchType).setDataSource(pp);
							initEngineParams();
						} else {
							CommonUI.showTipInfo(BaoPhotoEffectActivity.this,
									R.string.str_photo_download_failed);
							finish();
						}
					}
				};
				mDownloadThread = new DownloadFileThread(
						mPhotoUrl, tempPath, false, l);

				mDownloadThread.start();
			}
		}
	}
	
	/**
	 * Repeats the image-dependent part of init once a downloaded photo is available: placeholder,
	 * compare image, display fit and beautify preparation.
	 */
	@UiThread
	void initEngineParams() {

		loadAndShowImage();
		mImageViewCompare.setImageBitmap(originBitmap);
		int w = mOrigWidth;
		int h = mOrigHeight;
		if (mOrientation == 90 || mOrientation == 270) {
			int tt = w;
			w = h;
			h = tt;
		}
		resetDisplaySize(w, h);
	
		prepareBeautifiedImage();
	}

	/**
	 * Background sync of bundled templates. After an app version change the sticker directory is
	 * cleared and update times are reset. For each kind whose preset check reports a fresh copy,
	 * the directory is enumerated; preset flags are cleared, then existing rows are updated and
	 * new ones inserted. The version keys are then stored.
	 */
	@Background
	void loadLocalTemplate() {
		checkDirExist();

		int oldVersionCode = mPreferences.getInt(
				"key_version_code", 0);

		if (oldVersionCode < CommonUtils
				.getApkVersionCode(this, getPackageName())) {
			CommonUtils.clearDirectory(Config.STICKER_DIR);
			RemindUpdateDao.Instance().resetAllUpdateTime();
		}

		PresetResourceManager.checkResWaterMark(mPreferences, this);
		PresetResourceManager.checkResCommon(
				mPreferences, this);
		boolean copied = PresetResourceManager
				.checkResMH(mPreferences, this);
		List<ThemeDataNew> mLocalMHList;
		List<ThemeDataNew> mLocalFilterList;
		List<TMusicData> mLocalMusicList;
		List<ThemeDataNew> mLocalMVList;
		int i;
		if (copied) {
			TemplateManager.enumMHs(Config.MH_DIR);
			mLocalMHList = TemplateManager
					.getMHList();
			MHResDao.Instance().updateAllPreset(0);
			if (mLocalMHList != null && !mLocalMHList.isEmpty()) {
				for (i = 0; i < mLocalMHList.size(); i++) {
					ThemeDataNew themeData = mLocalMHList.get(i);
					if (themeData != null) {
						ArrayList<ThemeDataNew> list = MHResDao.Instance()
								.queryMHResList("resId",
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

		if (PresetResourceManager.checkResFilter(mPreferences, this)) {
			TemplateManager.enumFilters(Config.FILTER_DIR);
			mLocalFilterList = TemplateManager.getFilterList();
			FilterResDao.Instance().updateAllPreset(0);
			if (mLocalFilterList != null && !mLocalFilterList.isEmpty()) {
				for (i = 0; i < mLocalFilterList.size(); i++) {
					ThemeDataNew themeData = mLocalFilterList.get(i);
					if (themeData != null) {
						ThemeDataNew dbData = FilterResDao.Instance()
								.queryFilterData(themeData.resId);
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

		if (PresetResourceManager.checkResMusic(mPreferences, this)) {
			TemplateManager.enumMusic(Config.MUSIC_DIR);
			mLocalMusicList = TemplateManager.getMusicList();
			MusicTemplateDao.Instance().updateAllPreset(0);
			if (mLocalMusicList != null && !mLocalMusicList.isEmpty()) {
				for (i = 0; i < mLocalMusicList.size(); i++) {
					TMusicData musicData = mLocalMusicList.get(i);
					if (musicData != null) {
						ArrayList<TMusicData> list = MusicTemplateDao
								.Instance().queryMusicTemplateList(
										"localPath",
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

		if (PresetResourceManager.checkResMV(
				mPreferences, this)) {
			TemplateManager.enumMVs(Config.MV_DIR);
			mLocalMVList = TemplateManager.getMVList();
			MVResDao.Instance().updateAllPreset(0);
			if (mLocalMVList != null && !mLocalMVList.isEmpty()) {
				for (i = 0; i < mLocalMVList.size(); i++) {
					ThemeDataNew themeData = mLocalMVList.get(i);
					if (themeData != null) {
						ArrayList<ThemeDataNew> list = MVResDao.Instance()
								.queryMVResList("resId",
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
		
		SharedPreferences.Editor edt = mPreferences.edit();
		edt.putInt("key_assets_copied_version",
				Config.COPY_ASSET_VERSION);
		edt.putInt(
				"key_version_code",
				CommonUtils.getApkVersionCode(this,
						getPackageName()));
		edt.commit();
		remindUpdate();
		
		// Launch type 1 reloads the lists so templates written here show up.
		if (curLaunchType == 1) {
			loadTemplate();
		}
	}

    /**
     * Creates every template and work directory used by this screen before presets are copied into
     * them.
     */
    private void checkDirExist(){
        File dir = new File(Config.TEMPLATE_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.PHOTO_EDIT_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.NO_MEDIA_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.BAOPAI_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.COMMON_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.MV_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.MUSIC_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.MH_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.FILTER_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.STICKER_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        dir = new File(Config.HEART_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
    }

    /**
     * For each resource kind flagged as needing an update, asks the common manager to reload it.
     * Kinds are matched by substring of the stored name.
     */
    @Background
    void requestResourcesUpdate() {
        ArrayList<RemindModUpdateData> needUpdateList = RemindUpdateDao.Instance().queryNeedUpdateList();
        if (needUpdateList == null || needUpdateList.isEmpty()) {
            return;
        }
        for (int i = 0; i < needUpdateList.size(); i++) {
            RemindModUpdateData needUpdateData = needUpdateList.get(i);
            if (needUpdateData == null) {
                continue;
            }
            String need_name = needUpdateData.getName();
            if (TextUtils.isEmpty(need_name)) {
                continue;
            }
            if (need_name.contains("tpl.mh.xy")) {
                BTEngine.singleton().getCommonMgr().loadHeartRes();
            }
            if (need_name.contains("template.mh")) {
                BTEngine.singleton().getCommonMgr().loadMHRes();
            }
            if (need_name.contains("tpl.filter.image")) {
                BTEngine.singleton().getCommonMgr().loadFilterImageRes();
            }
            if (need_name.contains("tpl.text")) {
                BTEngine.singleton().getCommonMgr().loadTextTemplate();
            }
            if (need_name.contains("template.sp")) {
                BTEngine.singleton().getCommonMgr().loadStickerRes();
            }
        }
    }

    /**
     * "/remind-update" results trigger requestResourcesUpdate on success and show the error code
     * otherwise.
     */
    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/remind-update", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (isMessageOK(msg)) {
                    //后台悄悄拉取最新更新提醒，有更新之后，拉取需要更新的资源列表
                    requestResourcesUpdate();
                } else {
                    CommonUI.showError(BaoPhotoEffectActivity.this, msg.arg1);
                }
            }
        });
        registerMessageReceiver("/v2resource", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                if(isMessageOK(msg)){

                }
            }
        });
    }

    /**
     * Reloads one list from the database (0 filter, 1 frame, 2 heart), re-adds the "none" entry if
     * missing, and refreshes its adapter with the current selection.
     */
    private void refreshHlvUI(int type) {
        switch (type) {
            case 0:
                getFilterTemplateFromDB();
                if (filterList != null && !existNoneFilter(filterList)) {
                    ThemeDataNew data = new ThemeDataNew();
                    data.type = 5;
                    data.isLocal = true;
                    data.isEmpty = true;
                    data.title = getResources().getString(R.string.no_mh);
                    data.thumbId = R.drawable.ic_filter_none;
                    filterList.add(0, data);
                }
                if (mAdapterFilter != null) {
                    mAdapterFilter.setData(filterList);
                    mAdapterFilter.setSelectIndex(mcurFilterDataIndex);
                    mAdapterFilter.notifyDataSetChanged();
                }
                break;
            case 1:
                getMHTemplateFromDB();
                if (frameList != null && !existNoneFilter(frameList)) {
                    ThemeDataNew data = new ThemeDataNew();
                    data.type = 1;
                    data.isLocal = true;
                    data.isEmpty = true;
                    data.title = getResources().getString(R.string.no_mh);
                    data.thumbId = R.drawable.ic_frame_none;
                    frameList.add(0, data);
                }
                if (mAdapterFrame != null) {
                    mAdapterFrame.setData(frameList);
                    mAdapterFrame.setSelectIndex(mCurFrameIndex);
                    mAdapterFrame.notifyDataSetChanged();
                }
                break;
            case 2:
                getHeartTemplateFromDB();
                if(heartList != null && !existNoneFilter(heartList)){
                    ThemeDataNew data = new ThemeDataNew();
                    data.type = 15;
                    data.isLocal = true;
                    data.isEmpty = true;
                    data.title = getResources().getString(R.string.no_mh);
                    data.thumbId = R.drawable.ic_frame_none;
                    heartList.add(0, data);
                }
                if(mAdapterHeart != null){
                    mAdapterHeart.setData(heartList);
                    mAdapterHeart.setSelectIndex(mCurHeartIndex);
                    mAdapterHeart.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only for launch type 1: an authorized session asks for update reminders; otherwise it starts
     * authorization and polls with handler code 16.
     */
    private void remindUpdate() {
        if(curLaunchType == 1) {
            if (BTEngine.singleton().isAuth()) {
                if (Utils.networkIsAvailable(this)) {
                    BTEngine.singleton().getCommonMgr().remindUpdate();
                }
            } else {
                if (Utils.networkIsAvailable(this)) {
                    BTEngine.singleton().doAuth(this);
                    mHandler.sendEmptyMessageDelayed(16, 500);
                }
            }
        }
    }

    /**
     * Sizes the slider row. The value label's margin at progress 0 and the pixels per unit are
     * derived from it. At scale 1 on a 720-px screen: proTvLeft = 10+60+20-29 = 61 and moveStep =
     * (720-120-40-20)/100 = 5.4.
     */
    private void initProgressView() {
        int label_width = ScaleUtils.scale(60);
        int sb_padding = ScaleUtils.scale(20);
        int valueTvWidth = ScaleUtils.scale(58);
        int valueTvHeight = ScaleUtils.scale(40);
        int marginTvHor = ScaleUtils.scale(10);

        mProStartTv.setText("0");
        mProStartTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(28));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProStartTv.getLayoutParams();
        params.width = label_width;
        params.leftMargin = marginTvHor;
        mProStartTv.setLayoutParams(params);

        mProEndTv.setText("100");
        mProEndTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(28));
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mProEndTv.getLayoutParams();
        params1.width = label_width;
        params1.rightMargin = marginTvHor;
        mProEndTv.setLayoutParams(params1);

        mSeekBar.setPadding(sb_padding,0,sb_padding,0);
        mProValTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(24));
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mProValTv.getLayoutParams();
        params2.width = valueTvWidth;
        params2.height = valueTvHeight;
        mProValTv.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) progressRl.getLayoutParams();
        params3.setMargins(0,0,0,ScaleUtils.scale(15));
        progressRl.setLayoutParams(params3);

        proTvLeft = marginTvHor + label_width + sb_padding - valueTvWidth/2;
        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) mProValTv.getLayoutParams();
        params4.setMargins(proTvLeft,0,0,0);
        mProValTv.setLayoutParams(params4);

        moveStep = (screenWidth - label_width*2-sb_padding*2-marginTvHor*2) / 100.0f;
    }

    private void updateProgressStartEndTxt(int type) {
        progressType = type;
        switch (progressType) {
            case 1:
                if (mProStartTv != null)
                    mProStartTv.setText("0");
                if (mProEndTv != null)
                    mProEndTv.setText("100");
                break;
            case 2:
                if (mProStartTv != null)
                    mProStartTv.setText("-50");
                if (mProEndTv != null)
                    mProEndTv.setText("50");
                break;
            default:
                break;
        }
    }

    /**
     * Moves the value label over the thumb: margin = progress*moveStep + proTvLeft, e.g. 50*5.4+61
     * = 331. When progressType gives no text, the label is left as it is.
     */
    private void updateProValueTxt(int progress) {
        String displayVal = getProgressDisplayValue(progress);
        if (!TextUtils.isEmpty(displayVal)) {
            int leftMargin = (int)(progress*moveStep)+proTvLeft;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProValTv.getLayoutParams();
            params.setMargins(leftMargin,0,0,0);
            mProValTv.setLayoutParams(params);
            if (mProValTv != null)
                mProValTv.setText(displayVal);
        }
    }

    private String getProgressDisplayValue(int progress) {
        String str_value = null;
        switch (progressType) {
            case 1:
                str_value = String.valueOf(progress);
                break;
            case 2:
                str_value = String.valueOf(progress - 50);
                break;
            default:
                break;
        }
        return str_value;
    }

    /**
     * Edit items by position: 0 crop/rotate, 1 brightness, 2 contrast, 3 saturation, 4
     * temperature, 5 mosaic, 6 focus. Every handled tap sets the edit tab.
     */
    private void initEditItem() {
        mAdapterEdit = new EditHlvAdapter(this);
        mHorListViewEdit.setAdapter(mAdapterEdit);
        mHorListViewEdit.setDivider(null);
        mHorListViewEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isAnimRunningBtm || isAnimRunningTop || isGoingNext)
                    return;
                switch (position) {
                    case 0: //旋转
                        // Snapshots rotation, flip and ratio for rotateCancel, hides the text
                        // overlay while cropping, and opens the panel in crop mode with a free
                        // highlight.
                        mTempRotateDegree = mCurRotateDegree;
                        mTempFlipType = mCurFlipType;
                        mTempRatio = mRatio;
                        mCropViewBg.setAlpha(1f);
                        if (tempImageWidth == 0 && tempImageHeight == 0) {
                            tempImageWidth = mSurfaceWidth;
                            tempImageHeight = mSurfaceHeight;
                        }
                        if (mFrameLayout.getVisibility() == View.VISIBLE) {
                            hideTextFrame = true;
                            showFrameText(false);
                        }
                        showCropViewBg(true);
                        mCurBeautyType = 2;
                        showCropRatio();
                        mCropView.showHightlightView(true);
                        showEffectCompare(false);
                        initCropView(tempImageWidth,tempImageHeight);
                        isCropRotateBarShowed = true;
                        break;
                    case 1:
                        mCurBeautyType = 4;
                        launchSeekbarView();
                        break;
                    case 2:
                        mCurBeautyType = 5;
                        launchSeekbarView();
                        break;
                    case 3:
                        mCurBeautyType = 7;
                        launchSeekbarView();
                        break;
                    case 4:
                        mCurBeautyType = 6;
                        launchSeekbarView();
                        break;
                    case 5: //马赛克
                        // Mosaic is ignored while the engine is busy. It resets the brush to the
                        // medium pen and removes the filter. A frame is removed first through
                        // cancelThemeEffect, which may defer the change until the resize;
                        // otherwise the brush and mosaic tool are set now.
                        if(isPhotoEditorUsing)
                            return;
                        mCurBeautyType = 12;
                        showMosaicView(true);
                        showEffectCompare(true);
                        ViewGroup.LayoutParams lp = renderView.getLayoutParams();
                        BPhotoEngine.getInstance(curLaunchType).setRenderViewSize(lp.width, lp.height);
                        BPhotoEngine.getInstance(curLaunchType).setPhotoEditorParam();
                        mMosaicCircle1Iv.setSelected(false);
                        mMosaicCircle2Iv.setSelected(true);
                        mMosaicCircle3Iv.setSelected(false);
                        mCurMosaicSize = 60;
                        mMosaicEraserTv.setSelected(false);
                        mMosaicPenTv.setSelected(true);
                        mCurMosaicType = 0XFF;
                        if(curFilterData != null){
                            BPhotoEngine.getInstance(curLaunchType).setFilter(null);
                        }
                        if(curFrameData != null && !curFrameData.isEmpty)
                            cancelThemeEffect();
                        else {
                            BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
                            BPhotoEngine.getInstance(curLaunchType).selectPhotoEditTools(33554435);
                        }
                        break;
                    case 6:
                        if(isPhotoEditorUsing)
                            return;
                        mCurBeautyType = 13;
                        launchSeekbarView();
                        showEffectCompare(true);
                        // The focus centre starts at the middle of the crop, or at the output
                        // centre when nothing has been cropped. The filter is removed, and a frame
                        // is taken off before the focus tool is selected.
                        if(mOriRect != null) {
                            mFocusEngineX = (mOriRect.right + mOriRect.left) / 2;
                            mFocusEngineY = (mOriRect.bottom + mOriRect.top) / 2;
                        } else {
                            int[] output_size = BPhotoEngine.getInstance(curLaunchType).getCurOutputSize();
                            mFocusEngineX = output_size[0] / 2;
                            mFocusEngineY = output_size[1] / 2;
                        }
                        BPhotoEngine.getInstance(curLaunchType).setFocusSize(mFocusEngineX, mFocusEngineY);
                        BPhotoEngine.getInstance(curLaunchType).setPhotoEditorParam();
                        BPhotoEngine.getInstance(curLaunchType).setFilter(null);
                        if(curFrameData != null && !curFrameData.isEmpty){
                            cancelThemeEffect();
                        }else {
                            BPhotoEngine.getInstance(curLaunchType).selectPhotoEditTools(33554436);
                            initFocusCover();
                        }
                        break;
                    default:
                        break;
                }
                mCurEffectType = 3;
            }
        });
    }

    /**
     * Opens the mosaic panel, hiding the other panels and animating the title and tabs out.
     */
    private void showMosaicView(boolean show){
        if(show){
            isMosaicBarShowed = true;
            titleBar.startAnimation(titleAnimUp);
            mBeautyView.setVisibility(View.GONE);
            mHorListViewEdit.setVisibility(View.GONE);
            mSeekbarRl.setVisibility(View.GONE);
            mCropRatioRl.setVisibility(View.GONE);
            mRotateRl.setVisibility(View.GONE);
            mMosaicRl.setVisibility(View.VISIBLE);
            mCropRotateChoiceRl.setVisibility(View.GONE);
            isAnimRunningBtm = true;
            mBtnLl.startAnimation(animationOut);
            mSeekbarDesRl.startAnimation(animationIn);
            mSeekbarTitleTv.setText(R.string.str_mosaic);
        }
    }

	/**
	 * Each circle sets the brush thickness (20, 60 or 100) and resends colour and thickness to the
	 * engine.
	 */
	@Click({R.id.iv_circle1, R.id.iv_circle2, R.id.iv_circle3})
	void mosaicIvClick(View v) {
		switch (v.getId()) {
			case R.id.iv_circle1:
				mMosaicCircle1Iv.setSelected(true);
				mMosaicCircle2Iv.setSelected(false);
				mMosaicCircle3Iv.setSelected(false);
				mCurMosaicSize = 20;
				BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
				break;
			case R.id.iv_circle2:
				mMosaicCircle1Iv.setSelected(false);
				mMosaicCircle2Iv.setSelected(true);
				mMosaicCircle3Iv.setSelected(false);
				mCurMosaicSize = 60;
				BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
				break;
			case R.id.iv_circle3:
				mMosaicCircle1Iv.setSelected(false);
				mMosaicCircle2Iv.setSelected(false);
				mMosaicCircle3Iv.setSelected(true);
				mCurMosaicSize = 100;
				BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
				break;
		}
	}

	/**
	 * Pen paints with 255 and eraser with 0; the current thickness is kept.
	 */
	@Click({R.id.tv_pen, R.id.tv_eraser})
	void mosaicTvClick(View v) {
		switch (v.getId()) {
			case R.id.tv_pen:
				mMosaicEraserTv.setSelected(false);
				mMosaicPenTv.setSelected(true);
				mCurMosaicType = 255;
				BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
				break;
			case R.id.tv_eraser:
				mMosaicEraserTv.setSelected(true);
				mMosaicPenTv.setSelected(false);
				mCurMosaicType = 0;
				BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
				break;
		}
	}

	/**
	 * Removes the frame from the preview so mosaic or focus work on the bare photo. The frame
	 * rectangle becomes the crop, and the view is refitted. If the view already has that size the
	 * theme is cancelled now; otherwise it is cancelled in onSurfaceTextureSizeChanged.
	 */
	private void cancelThemeEffect() {
		showFrameText(false);
		rememberTextState();
		Rect rect = new Rect(mEngineCropRect.left, mEngineCropRect.top, mEngineCropRect.right, mEngineCropRect.bottom);
		BPhotoEngine.getInstance(curLaunchType).setFrameRectF(rect);
		int[] size_fitin = Utils.getFitInSize(mEngineCropRect.getWidth(), mEngineCropRect.getHeight(), surfaceContainerWidth, surfaceContainerHeight);
		getNewScale(size_fitin[0]);
		BPhotoEngine.getInstance(curLaunchType).setScaleFactor(mScaleFactor);
		ViewGroup.LayoutParams params = renderView.getLayoutParams();
		if (params.width == size_fitin[0] && params.height == size_fitin[1]) {
			BPhotoEngine.getInstance(curLaunchType).cancelTheme(mCurBeautyType);
			if(mCurBeautyType == 13){
				initFocusCover();
			}
		} else {
			removeThemeEffect = true;
			updateRenderViewSize(size_fitin[0], size_fitin[1]);
		}
		BPhotoEngine.getInstance(curLaunchType).setRenderViewSize(size_fitin[0], size_fitin[1]);

	}

	/**
	 * 美容，滤镜，都不应用，只修改相框的绘制
	 * 不使用动画代码逻辑
	 */
	private void checkFrameDisplaySize() {
		// Marks an apply in progress until the engine callback. An empty template ("none") resets
		// the window ratios and fits the crop; a real one fits the template's window. Either way
		// the view is refitted and the apply happens now or after the resize.
		showFrameText(false);
		effectIsDoing = true;

		int[] size_fitin;

		if (curFrameData.isEmpty) {
			Rect rect = new Rect(mEngineCropRect.left, mEngineCropRect.top, mEngineCropRect.right, mEngineCropRect.bottom);
			BPhotoEngine.getInstance(curLaunchType).setFrameRectF(rect);
			mWindowRatioWidth = 1.0f;
			mWindowRatioHeight = 1.0f;
			size_fitin = Utils.getFitInSize(mEngineCropRect.right - mEngineCropRect.left,
					mEngineCropRect.bottom - mEngineCropRect.top,
					surfaceContainerWidth, surfaceContainerHeight);
		} else {
			int[] aspectSize = getCropThemeAspect(mEngineCropRect);
			BPhotoEngine.getInstance(curLaunchType).setFrameRectF(mWindowRect);
			size_fitin = Utils.getFitInSize(aspectSize[0], aspectSize[1], surfaceContainerWidth, surfaceContainerHeight);
		}
		getNewScale(size_fitin[0]);
		BPhotoEngine.getInstance(curLaunchType).setScaleFactor(mScaleFactor);
		ViewGroup.LayoutParams params = renderView.getLayoutParams();
		if (params.width == size_fitin[0] && params.height == size_fitin[1]) {
			BPhotoEngine.getInstance(curLaunchType).applyEffect(curFrameData);
		} else {
			needEngineProcess = true;
			updateRenderViewSize(size_fitin[0], size_fitin[1]);
		}
	}

	/**
	 * Scale from the window's pixel width to the render width. With a window: width * fraction /
	 * window width, e.g. 672*0.8/900 = 0.597. Without one it is render width over window width.
	 */
	private void getNewScale(int rendViewWidth) {
		if (mHasWindow && mCurWindow != null) {
			mScaleFactor = rendViewWidth * (mCurWindow.rect.right - mCurWindow.rect.left) / mOriWindowWidth;
		} else {
			mScaleFactor = (float) rendViewWidth / (float) mOriWindowWidth;
		}
	}

	/**
	 * 美容时，需将效果取消，再重新选择
	 */
	private void cancelMosaicFocusEffect() {
		// Returns the engine to the normal edit tool and reapplies the committed skin, fix and
		// filter settings. With a frame it re-renders through checkFrameDisplaySize, otherwise
		// through applyEditBeauty. The sub-tool is closed.
		BPhotoEngine.getInstance(curLaunchType).selectPhotoEditTools(33554434);
		BPhotoEngine.getInstance(curLaunchType).setCurBeautyParam(currentBeautyParam);
		BPhotoEngine.getInstance(curLaunchType).setCurFixParam(currentPhotoFixParam);
		if (curFilterData != null && !curFilterData.isEmpty) {
			BPhotoEngine.getInstance(curLaunchType).setFilter(curFilterData);
		}
		if (curFrameData != null && !curFrameData.isEmpty) {
			BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(true);
			checkFrameDisplaySize();
		} else {
			BPhotoEngine.getInstance(curLaunchType).applyEditBeauty();
		}
		mCurBeautyType = -1;
	}

	/**
	 * Names for the mCurCropRatio values set in cropRatioClick.
	 */
	private static class CROP_RATIO {
		public static final int FREE = 0;
		public static final int V11 = 1;
		public static final int V34 = 2;
		public static final int V43 = 3;
		public static final int V23 = 4;
		public static final int V32 = 5;
	}

	/**
	 * Zooms the display about the pinch focus. The gesture's total scale is capped at 3: with
	 * mScaleChanged 2.5 and a step of 1.5 the total would be 3.75, so the step becomes 1.2 and the
	 * total 3.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = mScaleChanged * detector.getScaleFactor();
			float detectorFactor = detector.getScaleFactor();
			if  (factor > 3.0f) {
				factor = 3.0f;
				detectorFactor =  factor / mScaleChanged;
				mScaleFactor *= detectorFactor;
				mScaleChanged = 3.0f;
			} else {
				mScaleFactor *= detector.getScaleFactor();
				mScaleChanged *= detector.getScaleFactor();
			}
			BTLog.e(TAG, "onScale factor = " + mScaleFactor);
			Point ptFocus = new Point((int)(mFocusX + 0.5f), (int)(mFocusY + 0.5f));
			BPhotoEngine.getInstance(curLaunchType).scaleDisplayArea(detectorFactor, ptFocus);
			return true;
		}

	}

	/**
	 * Pans only with one finger, and moves the pinch focus point by the same delta so a later zoom
	 * stays centred on what is under the fingers.
	 */
	private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			if (singleTouch) {
				PointF d = detector.getFocusDelta();
				mFocusX += d.x;
				mFocusY += d.y;
				BTLog.e(TAG, "onMove focusDeltaX = " + d.x + ", focusDeltaY = " + d.y);
				BPhotoEngine.getInstance(curLaunchType).moveDisplayArea(d.x, d.y);
			}
			return true;
		}
	}

	/**
	 * Rebuilds the text overlay after a frame is applied. Only frames of type 3 get text views,
	 * sized to the render view and filled from the template, the photo time and any remembered
	 * text. An exception from getFrameType is printed and the text is still built.
	 */
	@UiThread
	protected void addTextFrame(TFrame tFrame) {
		try {
			mFrameLayout.removeAllViews();
			if (tFrame == null) {
				return;
			}
			if (tFrame.getFrameType() != 3) {
				return;
			}
		} catch (TException e) {
			e.printStackTrace();
		}

		initTextLayout();
		int heartTextSize = Utils.getFitTextSize(screenWidth);

		mFrameLayout.initTextView(this, tFrame, null, curFrameData.fontId, curFrameData.thumbPath, mPhotoTime, rememberTextContent, heartTextSize, textBackHide);
		mFrameLayout.setOnTextClickListener(new TextContainerLayout.OnTextClickListener() {
			@Override
			public void onTextClick(TextContainer container) {
				// Text taps are ignored while a sub-tool is open. Otherwise user text opens the
				// text editor and age or date text opens the date picker.
				if (mCurBeautyType != -1) {
					return;
				}
				mFrameLayout.removeTextBg();
				// 0: user text, 2: age, 1: date
				if (container.getType() == 0) {
					launchTextEdit(container.getContent(), container.getMaxLineCount(), container.getMaxCountPerCol());
				} else if (container.getType() == 2 || container.getType() == 1) {
					showBirthChooseDlg(container.getType(), container.getDateFormat());
				}
			}
		});


	}

	@UiThread
	protected void showFrameText(boolean show) {
		if (show) {
			if(mFrameLayout.getVisibility() != View.VISIBLE){
				mFrameLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if(mFrameLayout.getVisibility() == View.VISIBLE){
				mFrameLayout.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Opens the date picker for age (2) or date (1) text, starting from the stored birthday or
	 * picked date, or today. Setting a date updates the text and stores it. Cancelling removes the
	 * layout holding that text type, clears the stored value and marks it deleted.
	 */
	private void showBirthChooseDlg(final int type, final SimpleDateFormat dateFormat) {
		Calendar calendar = Calendar.getInstance();
		if (type == 2) {
			long birthTimeMiles = BTEngine.singleton().getConfig().getBirthday();
			if (birthTimeMiles > 0) {
				calendar.setTime(new Date(birthTimeMiles));
			} else {
				calendar.setTime(new Date());
			}
		} else if (type == 1) {
			long dateTimeMilis = BTEngine.singleton().getConfig().getPickDate();
			if (dateTimeMilis > 0) {
				calendar.setTime(new Date(dateTimeMilis));
			} else {
				calendar.setTime(new Date());
			}
		}

		if (mBTDatePickerDialog == null) {
			mBTDatePickerDialog = new BTDatePickerDialog(this, true, 0L, System.currentTimeMillis());
		}
		mBTDatePickerDialog.updateTitle(type);
		mBTDatePickerDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		mBTDatePickerDialog.setOnBTDateSetListener(new BTDatePickerDialog.OnBTDateSetListener() {
			@Override
			public void onBTDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				Date newDate = calendar.getTime();
				if (type == 2) {
					Date nowDate = new Date();
					String ageStr = Utils.formatInfo(BaoPhotoEffectActivity.this, newDate, nowDate);
					if (!TextUtils.isEmpty(ageStr)) {
						mFrameLayout.updateTextContent(ageStr);
					}
					BTEngine.singleton().getConfig().setBirthday(newDate.getTime());
				} else if (type == 1) {
					if (dateFormat != null) {
						String modifyDateStr = dateFormat.format(newDate);
						if (!TextUtils.isEmpty(modifyDateStr)) {
							mFrameLayout.updateTextContent(modifyDateStr);
						}
					}
					BTEngine.singleton().getConfig().setPickDate(newDate.getTime());
				}
			}

			@Override
			public void onBTDateCancel() {
				for (int i = 0; i < mFrameLayout.getChildCount(); i++) {
					TextLayout textLayout = (TextLayout) mFrameLayout.getChildAt(i);
					if (textLayout.getChildCount() > 0) {
						for (int j = 0; j < textLayout.getChildCount(); j++) {
							View view = textLayout.getChildAt(j);
							if (view instanceof TextContainer){
								if(((TextContainer)view).getType() == type){
									textLayout.removeAllViews();
									break;
								}
							}
						}
					}
				}
				if (type == 2) {
					BTEngine.singleton().getConfig().setBirthday(0L);
					mFrameLayout.setAgeDeleted(true);
				} else if (type == 1) {
					BTEngine.singleton().getConfig().setPickDate(0L);
					mFrameLayout.setDateDeleted(true);
				}
			}
		});
		mBTDatePickerDialog.show();
	}

	/**
	 * Hides the divider line when there is no network and shows it otherwise.
	 */
	@UiThread
	void showNoNetworkView(boolean showNoNetwork){
		if(showNoNetwork){
			if(mDivideLine.getVisibility() == View.VISIBLE){
				mDivideLine.setVisibility(View.GONE);
			}
		}else {
			if(mDivideLine.getVisibility() != View.VISIBLE){
				mDivideLine.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Saves the user's free text (type 0) from the last layout that contains some, and sets
	 * textBackHide, so the next frame apply restores both.
	 */
	private void rememberTextState() {
		textBackHide = true;
		if (mFrameLayout != null) {
			int textFrameCount = mFrameLayout.getChildCount();
			for (int i = 0; i < textFrameCount; i++) {
				TextLayout container =  (TextLayout) mFrameLayout.getChildAt(i);
				if (container.getChildCount() > 0) {
					for (int j = 0; j < container.getChildCount(); j++) {
						View child = container.getChildAt(j);
						if (child instanceof TextContainer) {
							if (((TextContainer) child).getType() == 0) {
								rememberTextContent = ((TextContainer) child).getContent();
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the remembered text and deleted flags so a newly chosen template starts with its own
	 * defaults.
	 */
	private void resetTextFrameState() {
		rememberTextContent = null;
		mFrameLayout.setAgeDeleted(false);
		mFrameLayout.setDateDeleted(false);
		textBackHide = false;
	}

	/**
	 * Equal when both are the same reference or both null, unequal when only one is null;
	 * otherwise the ten skin fields are compared one by one.
	 */
	private static boolean beautyParamsEqual(TPhotoEditor.TSkinBrightParam param1, TPhotoEditor.TSkinBrightParam param2){
		boolean eq = true;
		do {
			if(param1 == param2){
				break;
			}

			if(param1 == null || param2 == null){
				eq = false;
				break;
			}

			if(param1.mAlp != param2.mAlp){
				eq = false;
				break;
			}

			if(param1.mHColor != param2.mHColor){
				eq = false;
				break;
			}

			if(param1.mLColor != param2.mLColor){
				eq = false;
				break;
			}

			if(param1.mRad != param2.mRad){
				eq = false;
				break;
			}

			if(param1.mRemoveHYellow != param2.mRemoveHYellow){
				eq = false;
				break;
			}

			if(param1.mRemoveLYellow != param2.mRemoveLYellow){
				eq = false;
				break;
			}

			if(param1.mSigmaD != param2.mSigmaD){
				eq = false;
				break;
			}

			if(param1.mSigmaR != param2.mSigmaR){
				eq = false;
				break;
			}

			if(param1.mSigmaSD != param2.mSigmaSD){
				eq = false;
				break;
			}

			if(param1.mSigmaSR != param2.mSigmaSR){
				eq = false;
				break;
			}
		}while (false);

		return eq;

	}

	/**
	 * Opens the text editor with the current text and the container's line and character limits;
	 * the result returns to textEditResult under request code 1.
	 */
	private void launchTextEdit(String textContent, int maxLineCount, int maxCharCountPerLine) {
		Intent intent = new Intent(this, TextEditActivity_.class);
		intent.putExtra("heart_text", textContent);
		intent.putExtra("max_line", maxLineCount);
		intent.putExtra("max_count", maxCharCountPerLine);
		startActivityForResult(intent, 1);
	}

	/**
	 * Makes the text overlay exactly cover the render view, so text positions match the frame.
	 */
	private void initTextLayout() {
		ViewGroup.LayoutParams surfaceViewParams = renderView.getLayoutParams();
		RelativeLayout.LayoutParams textFrameParams = (RelativeLayout.LayoutParams) mFrameLayout.getLayoutParams();
		textFrameParams.width = surfaceViewParams.width;
		textFrameParams.height = surfaceViewParams.height;
		mFrameLayout.setLayoutParams(textFrameParams);
	}

	/**
	 * Centres the focus circle in the render view and resets it to the scaled 80-px radius. The
	 * maximum radius is half the shorter side plus 20, e.g. 320 for a 600x800 view.
	 */
	private void initFocusCover() {
		ViewGroup.LayoutParams params = renderView.getLayoutParams();
		mFocusCoverCircleX = params.width / 2;
		mFocusCoverCircleY = params.height / 2;
		mCurFocusRadius = ScaleUtils.scale(80);
		mFocusRadiusMax = params.width > params.height ? (params.height / 2) + 20 : (params.width / 2) + 20;
		mFocusView.setScreenSize(params.width, params.height);
		mFocusView.setRadius(ScaleUtils.scale(80));
		mFocusView.setCircleCenter(params.width / 2, params.height / 2);
		mFocusView.invalidate();
	}
}
