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

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements
		TextureView.SurfaceTextureListener, BPhotoEngine.PhotoEngineListener{
	

	private int titleBarHeight;

	long startLoadingTime;
	boolean isLoading;

	// Marks the photo as saved and restores the display position
	public class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			BaoPhotoEffectActivity.this.photoSaved = true;
			BaoPhotoEffectActivity.this.resetPosition();
		}

	}
	private int curLaunchType;



	private boolean effectIsDoing;

	private ImageLoader imageLoader;
	private SharedPreferences mPreferences;
	private static final String TAG = BaoPhotoEffectActivity.class
			.getSimpleName();
	public static final int MOSAIC_TYPE_ERASER = 0;
	public static final int MOSAIC_TYPE_PEN = 255;
	public static final int MOSAIC_SIZE_SMALL = 20;
	public static final int MOSAIC_SIZE_MEDIUM = 60;
	public static final int MOSAIC_SIZE_LARGE = 100;
	public static final int TAB_TYPE_BEAUTY = 0;
	public static final int TAB_TYPE_FILTER = 1;
	public static final int TAB_TYPE_FRAME = 2;
	public static final int TAB_TYPE_EDIT = 3;
	public static final int TAB_TYPE_HEART = 4;
	private int mCurTextTabIndex ;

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

	private static final int MSG_HIDE_LOADING = 1;
	private static final int MSG_PREPARE_BEAUTIFIED_IMG_DONE = 2;
	private static final int MSG_HIDE_BLING_EFFECT = 3;
	private static final int MSG_LOAD_REMIND = 16;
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
	private int mCurEffectType = 0;
	private int mCurFrameIndex = 0;
	private int mcurFilterDataIndex = 0;
	private int mCurHeartIndex = 0;
	private int mCurBeautyType = -1;
	private EditHlvAdapter mAdapterEdit;
	private HorizontalListViewAdapter mAdapterFilter;
	private HorizontalListViewAdapter mAdapterFrame;
	private HorizontalListViewAdapter mAdapterHeart;
	private List<ThemeDataNew> filterList;
	private List<ThemeDataNew> frameList;
	private List<ThemeDataNew> heartList;
	private List<ThemeDataNew> filterListBack;
	private List<ThemeDataNew> frameListBack;
	private List<ThemeDataNew> heartListBack;
	private ThemeDataNew curFilterData;
	private ThemeDataNew curFrameData;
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
	private int mCurRotateDegree = 0;
	private int mCurFlipType = 0;
	private int mTempRotateDegree = 0;
	private int mTempFlipType = 0;
	private float mCurFocusRadius;
	private int mFocusRadiusMax;
	private int mFocusRadiusMin;
	private int mFocusAlphaTemp = 50;
	private float mFocusCoverCircleX;
	private float mFocusCoverCircleY;
	private DownloadMgr downloadMgr;
	private DownloadFileThread mDownloadThread;
	private int bottomButtonHeight;
	private int editBarHeight;
	private int displayAreaMargin;
	private boolean mHasWindow;
	private boolean isGoingNext;
	private boolean mBackPressed;
	private float mFocusEngineX;
	private float mFocusEngineY;

	private boolean mRenderCreated;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int surfaceContainerWidth;
	private int surfaceContainerHeight;
	private int screenWidth;
	private int screenHeight;
	private int mOrientation;

	TPhotoEditor.TSkinBrightParam currentBeautyParam;
	private boolean hideTextFrame;
	private Animation aniUp, aniDown;
	private Animation titleAnimUp, titleAnimDown;
	TPhotoEditor.TSkinBrightParam autoBeautyParam;
	boolean isSavingTempScreen;
	private boolean resetTempScreen = true;
	private boolean photoSaved = true;
	private boolean needEngineProcess;
	private boolean removeThemeEffect = false;
	private boolean isDownloadingPhoto = false;
	private boolean isDownloading = false;
	private boolean isPhotoLocal;
	private boolean textBackHide;
	private String rememberTextContent;
	private int textSize;

	/************* Corp Begin ******************************/
	private static final int CANCEL_CROP = 0x101;
	private int mCurCropRatio = 0;
	private float mRatio = 1.0f;
	private Rect mOriRect;
	private float mTempRatio = 1.0f;
	private float moveStep = 0;
	private float oldDist;
	int curDownloadIndex;
	private int mAspectX;
	private int mAspectY;
	private boolean isPhotoEditorUsing;
	boolean mWaitingToPick;
	int mRotationDegrees;
	private boolean isCroped;
	boolean mSaving;
	private boolean needHideCropBg;
	private boolean isCropRotateBarShowed;
	private boolean isBeautifiedImagePrepared = false;
	private Rect mWindowRect;
	private RectF mRectF;
	private RectF tempRectF;
	private TRect mEngineCropRect;
	HighlightView mCrop;
	private int mOriWindowWidth;
	private int mOriWindowHeight;
	private float mWindowRatioWidth = 1.0f;
	private float mWindowRatioHeight = 1.0f;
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
	private boolean isMosaicBarShowed;
	private int mBlurSize = 20;

	/************* Progress Begin ******************************/
	private int progressType;

	private List<TextLayout> textFrameList = new ArrayList<TextLayout>();
	TPhotoEditor.TPhotoFixParam currentPhotoFixParam;
	boolean applyAfterDownloaded = true;
	private String mPhotoUrl;
	private String mPhotoFile;
	private IImage mImage;
	private IImageList mImageList;
	private boolean mFromCamera;
	private int mOrigWidth;
	private int mOrigHeight;
	boolean oneKeyBeautyClicked;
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

	float mFocusX, mFocusY;

	float mLastRatio = 1;
	
	private boolean mCircleCrop = false; 

	private boolean mIsCroping;
	private int mode;
	private boolean singleTouch;
	private boolean mIsSingleFingerAction;
	private float mLastTouchX;
	private float mLastTouchY;
	private MoveGestureDetector mMoveDetector;
	private ScaleGestureDetector mScaleDetector;
	float mScaleFactor = 1.0f;
	private float mScaleChanged = 1.0f;

	TPhotoEditor.TSkinBrightParam tempBeautyParam = new TPhotoEditor.TSkinBrightParam();
	TPhotoEditor.TPhotoFixParam tempPhotofixParam = new TPhotoEditor.TPhotoFixParam();

	private int mWhiteningCenter;
	private int mSmoothCenter;

}
