/*
 * Runs a camera screen that works in two modes: taking still photos and recording video as a
 * series of pausable segments. onCreate copies the launch extras into the shared QbbMgr singleton,
 * initUI sizes the views and picks the starting mode, and onResume opens and configures the camera
 * through prepareCamera. Taps, flings and volume keys lead to takePicture or to the background
 * start and stop recording tasks, and those tasks report back through the @UiThread updateUI,
 * which owns the currentStatus state machine. Finished video segments pile up in three
 * index-aligned lists that launchMV hands to MVActivity_. In launch type 0, photos pile up in
 * QbbMgr lists and sendResultToQbb returns them to the caller.
 */
package com.dw.bcamera.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.QbbMgr;
import com.dw.bcamera.mv.MVActivity_;
import com.dw.bcamera.photoeffect.BaoPhotoEffectActivity_;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.MessageDialog;
import com.dw.bcamera.widget.ProgressView;
import com.dw.bcamera.widget.ProgressView.State;
import com.dw.bcamera.widget.RotateImageView;
import com.dw.bcamera.widget.RotateTextView;
import com.dw.common.BTLog;
import com.dw.common.BitmapUtils;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
import org.androidannotations.annotations.res.AnimationRes;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DimensionRes;

/**
 * The preview can start only once both the camera and the TextureView's surface exist. onResume
 * and onSurfaceTextureAvailable each try to attach the camera, so whichever of them runs when both
 * are ready starts the preview.
 */
@EActivity(R.layout.activity_camera2)
public class SimpleCameraActivity1 extends BaseActivity implements TextureView.SurfaceTextureListener{
    // 通用常量
    private static final String TAG = SimpleCameraActivity1.class.getSimpleName();

    /**
     * 0x01 << 8 is 256, so MSG_RESUME_RECORD is 257 and MSG_MEDIA_RECORD_TASK_STOPPED is 261 in
     * handleMessage.
     */
    private static final int MSG_BASE = 0x01 << 8;

    private static final int MSG_RESUME_RECORD = MSG_BASE + 1;

    /**
     * These heights and margins are in design units, not pixels. initUI passes each one through
     * ScaleUtils.scale before writing it into layout params.
     */
    int cm_top_height = 88;

    int cm_top_cancel_left = 24;

    int cm_bottom_height = 244;

    /**
     * Device orientation, rounded by CommonUtils.roundOrientation. It is frozen while a recording
     * session is running or paused, and it feeds both the JPEG rotation in onPictureTaken and the
     * video orientation hint in prepareVideoRecorder.
     */
    private int mCurrentOrientation;

    /**
     * This is height divided by width and is compared with exact float equality. For example, a
     * 640x480 size gives 480f/640 = 0.75, which matches.
     */
    private static final float ratio4_3 = 3f / 4f;

    private static final float ratio16_9 = 9f / 16f;

    // 画面比例常量
    private static final int V4_3 = 1;

    private static final int V16_9 = 2;

    /**
     * With VFree the size pickers' ratio test is always true, so every supported size qualifies on
     * aspect.
     */
    private static final int VFree = 0;
    // photo
     private static final int PREFER_PREVIEW_WIDTH = 640;

    private static final int PREFER_PREVIEW_HEIGHT = 480;

    /**
     * getNearestPictureSize returns an exact 2000x1500 match at once. Otherwise it keeps the size
     * whose pixel count is closest to 2000*1500, among sizes of at most 3,000,000 pixels.
     */
    private static final int PREFER_PICTURE_WIDTH = 2000;

    private static final int PREFER_PICTURE_HEIGHT = 1500;

    /**
     * The TYPE_ values are the dialog kinds that showErrorDlg switches on. TYPE_RECORD_ERROR
     * matches a case that shows nothing.
     */
    private static final int TYPE_CAMERA_ERROR = 2;

    private static final int TYPE_CAPTURE_IMAGE_ERROR = 3;

    private static final int MSG_UPDATE_UI_STATUS = MSG_BASE + 4;

    private static final int MSG_MEDIA_RECORD_TASK_STOPPED = MSG_BASE + 5;

    private static final int TYPE_RECORD_ERROR = 1;

    private static final int TYPE_RECORD_TOO_SHORT_ERROR = 4;

    private static final int TYPE_RECORD_FILE_NOT_EXIST = 5;

    /**
     * These are public and not final. initUI passes them to progressView.setTimePoints, and the
     * timing, confirm-button and auto-stop checks read them live: 60 s is the cap and 5 s is the
     * minimum before confirm appears.
     */
    public static int RECORDING_TIME_MAX = 60 * 1000;

    public static int RECORDING_TIME_MIN = 5 * 1000;

    @ViewById(R.id.svCamera)
    TextureView mPreview;

    private Display display;

    private Camera mCamera;

    private int mCameraId;

    @ViewById(R.id.focusView)
    FocusView mFocusView;

    private MediaRecorder mMediaRecorder;

    /**
     * True from the first segment's start until every segment has been removed. updateUI and
     * handleMessage use it to tell a fresh start, which resets the clock, from a resume, which
     * adds the pause length.
     */
    volatile boolean recording = false;

    private String curMediaPath;

    /**
     * The screen states. updateUI returns early when the new value equals currentStatus, so only
     * real transitions run its timing code. removeLastMedia and recoverProgressView assign
     * currentStatus directly and then refresh only the bottom bar.
     */
    private static class RecordStatus {
        public static final int TO_RECORD = 0x100;

        public static final int TO_CAPTURE = 0x102;

        public static final int RECORDING = 0x103;

        public static final int PAUSE_BUT_SHORT = 0x104;

        public static final int PAUSE = 0x105;
    }

    /**
     * Starts at 0, which matches no RecordStatus value, so the first updateUI call from initUI
     * always applies.
     */
    private int currentStatus;

    /**
     * The live timer is totalTime = now - firstTime - pausedTime - FRAME_INTERVAL. For example,
     * with firstTime 1000, 3000 ms spent paused and now 12000, the elapsed recording is 8000 ms
     * before the FRAME_INTERVAL term.
     */
    long firstTime = 0L;

    long startPauseTime = 0L;

    long stopPauseTime = 0L;

    /**
     * Holds the length of the most recent pause, measured from startPauseTime (set on pause) to
     * stopPauseTime (set on resume). It is then added into pausedTime.
     */
    long pauseTimeInteval = 0L;

    long pausedTime = 0L;

    long totalTime = 0L;

    /**
     * True only while a segment is being timed. onSurfaceTextureUpdated advances totalTime only
     * when both recording and rec are true, so pausing freezes the counter.
     */
    volatile boolean rec = false;

    private int FRAME_RATE = 30;

    private long FRAME_INTERVAL = (long) (1.0 / FRAME_RATE) * 1000;

    /**
     * Registered in onCreate for the action "action_video_saved". Receiving it sets videoSaved, so
     * onBackPressed stops asking before it discards segments.
     */
    public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            videoSaved = true;
        }
    }

     /**
      * Read from the extra "launch_type" and set to -1 when there is no intent. The value 0
      * disables mode switching by fling or label and makes the confirm button return photos
      * through setResult.
      */
     private int launchType;
    private boolean isRecording = false;

    /**
     * Segment file paths in recording order. videoOrientationList and isByFrontCameraList hold the
     * orientation hint and camera id at the same index, so all three must be added to and removed
     * from together.
     */
    private ArrayList<String> currentPathList = new ArrayList<>();

    private ReceiveBroadCast receiveBroadCast;

    /**
     * False after each saved segment and true once the broadcast arrives or the user agrees to
     * discard. While it is false with segments present, back opens showQuitDlg.
     */
    private boolean videoSaved;

    private PhotoHlvAdapter mPhotoAdapter;

    private QbbMgr mQbbMgr;

    private Camera.Size mPreviewSize;

    private Camera.Size mPictureSize;

    private boolean showCameraGridView;

    private ArrayList<Integer> videoOrientationList = new ArrayList<>();

    private ArrayList<Integer> isByFrontCameraList = new ArrayList<>();

    private OrientationEventListener mOrientationEventListener;

    // 拍照View
    @ViewById(R.id.center)
    TextView center;

    @ViewById(R.id.left)
    TextView leftText;

    @ViewById(R.id.right)
    TextView rightText;

    @ColorRes(R.color.camera_bottom_switch_button)
    int bottomSwitchTextColor;

    @ColorRes(R.color.camera_bottom_switch_button_sel)
    int bottomSwitchTextColorSel;

    @DimensionRes
    float cm_bottom_side_margin;

    @DimensionRes
    float cm_bottom_up_margin;

    @DimensionRes
    float cm_bottom_button_up_margin;

    @DimensionRes
    float cm_top_switch_camera_right;

    @DimensionRes
    float cm_top_cancel_top;

    @ViewById(R.id.hlv_photos)
    HorizontalListView mHorListViewPhotos;

    @ViewById(R.id.rl_photo_thumb)
    LinearLayout mThumbLayout;

    @ViewById(R.id.rl_photo_thumb_lv)
    RelativeLayout mThumbLvLayout;

    @ViewById(R.id.tv_bottom_left)
    RotateTextView mBtmLeftTv;

    @AnimationRes(R.anim.fade_in)
    Animation animFadeIn;

    @AnimationRes(R.anim.fade_out)
    Animation animFadeOut;

    /**
     * Built in initUI rather than injected. When previewHide ends, previewShow starts, so a mode
     * switch dims the preview to 15% and brings it back over 500 ms each way.
     */
    Animation previewHide;

    Animation previewShow;

    @AnimationRes(R.anim.cm_capture_frame_shrink)
    Animation animFrameShrink;

    @AnimationRes(R.anim.cm_capture_frame_expand)
    Animation animFrameExpand;

    @AnimationRes(R.anim.cm_capture_shrink)
    Animation animCaptureShrink;

    @AnimationRes(R.anim.cm_capture_expand)
    Animation animCaptureExpand;

    @ViewById(R.id.cameraTopBar)
    CameraTopBar cameraTopBar;

    @ViewById(R.id.cameraBottomBar)
    CameraBottomBar cameraBottomBar;

    @ViewById(R.id.bottom_switch_button)
    CaptureSwitch captureSwitch;

    @ViewById(R.id.cameraGrid)
    CameraGrid cameraGrid;

    @ViewById(R.id.progressBar)
    ProgressView progressView;

    @ViewById(R.id.bottomLeftIndicator)
    RotateImageView blIndicator;

    @ViewById(R.id.bottomRightIndicator)
    RotateImageView brIndicator;

    @ViewById(R.id.bottomCenterIndicator)
    RelativeLayout bcIndicator;

    @ViewById(R.id.bottomCenterRecord)
    RotateImageView bcRecord;

    @ViewById(R.id.bottomCenterFrame)
    RotateImageView bcFrame;

    @ViewById(R.id.bottomCenterCapture)
    RotateImageView bcCapture;

    @ViewById(R.id.topRightGrid)

    RotateImageView topRightGrid;

    @ViewById
    RotateImageView topLeftIndicator;

    @ViewById
    RotateImageView topRightIndicator;

    private GestureDetector gestureDetector;

    /**
     * Spacing of the first two fingers at the previous pinch event. handleZoom compares each new
     * spacing with it to choose the zoom direction.
     */
    float mDist;

    /**
     * Deletion takes two taps. The first tap arms this flag and highlights the last progress
     * segment; the second tap deletes that segment. Starting a new segment disarms it.
     */
    private boolean preDelete;

    private boolean isLaunchingMv;

    /**
     * Stops a second capture while one is pending. The click and volume-key paths set it before
     * takePicture; onPictureTaken and onResume clear it.
     */
    private boolean isPicTaking;

    /**
     * Screen size, filled by display.getSize in initUI. onSingleTapUp reads its y value to find
     * where the bottom bar begins.
     */
    Point displayPt = new Point();

    /**
     * The focus region handed to FocusAdaptor.init. initUI sets it from the preview's scaled
     * position and size.
     */
    Rect previewRect = new Rect();

    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            // Only horizontal travel counts. A rightward fling calls doResult(RIGHT), a leftward
            // one calls doResult(LEFT), and zero horizontal travel does nothing.
            if (null != e1 && null != e2) {
                if ((e2.getX() - e1.getX()) > 0) {
                    doResult(RIGHT);
                } else if ((e2.getX() - e1.getX()) < 0) {
                    doResult(LEFT);
                }
            }

            return true;
        }

        public boolean onSingleTapUp(MotionEvent event) {
            if (null != mFocusAdaptor) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int topH = cameraTopBar.getHeight();
                int bottomH = cameraBottomBar.getHeight();
                // Taps on either bar are ignored. For example, with a 1280 px screen, a top bar 88
                // high and a bottom bar 300 high, only y from 88 to 980 triggers touch focus.
                if (y >= topH && y <= displayPt.y - bottomH) {
                    mFocusAdaptor.touchToFocus(x, y);
                }
            }
            return true;
        }
    };

    /**
     * Starts a fresh session clock: the elapsed time counts from now, and all accumulated pause
     * time is cleared.
     */
    private void resetRecordData() {
        firstTime = System.currentTimeMillis();
        recording = true;
        pauseTimeInteval = 0;
        pausedTime = 0;
    }

    @Override
    protected void handleMessage(Message msg) {
        // MSG_RESUME_RECORD repeats updateUI's RECORDING branch: it starts or resumes the clock,
        // re-enables timing and restarts the progress bar.
        switch (msg.what) {
            case MSG_RESUME_RECORD:
                if (!recording) {
                    resetRecordData();
                } else {
                    stopPauseTime = System.currentTimeMillis();
                    pauseTimeInteval = stopPauseTime - startPauseTime
                            - FRAME_INTERVAL;
                    pausedTime = pausedTime + pauseTimeInteval;
                }

                rec = true;
                resetCameraBottomBarUI(currentStatus);
                progressView.setCurrentState(State.START);
                break;

            case MSG_MEDIA_RECORD_TASK_STOPPED:
                // stopMediaRecordTask posts this message only after the segment has been added to
                // currentPathList. Launching here means MVActivity_ receives the final segment,
                // which a launch during the stop would miss.
                if (needLaunchMV) {
                    launchMV();
                    needLaunchMV = false;
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any ScaleUtils.scale call, and initUI makes those calls after
        // onCreate.
        ScaleUtils.scaleInit(this, 1280, 720, 320);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        display = getWindowManager().getDefaultDisplay();
        startOrientationChangeListener();
        mQbbMgr = QbbMgr.getInstance();
        // QbbMgr is a shared singleton, so photos saved in an earlier session are cleared here.
        // Otherwise they would be returned again by sendResultToQbb.
        mQbbMgr.mSavedPathList.clear();
        gestureDetector = new GestureDetector(this, onGestureListener);

         Intent intent = getIntent();
        if (null != intent) {
            // Each missing extra falls back to the default given in its call. The camera type,
            // photo count, edit flag and deletable flag are stored on QbbMgr, where the photo
            // callbacks and initUI read them.
            launchType = intent.getIntExtra("launch_type", -1);
            mQbbMgr.mCameraType = intent.getIntExtra("camera_type", 2);
            mQbbMgr.mPhotoNum = intent.getIntExtra("photo_number", 9);
            mQbbMgr.mCamera2Edit = intent.getIntExtra("camera2edit", 0);
            mQbbMgr.mPhotoDeletable = intent.getIntExtra("photo_deletable", 1);
            String info = intent.getStringExtra("ext_info");
            if (info != null) {
                mQbbMgr.extraInfo = info;
            }

        } else {
            launchType = -1;
        }
        if (null != mQbbMgr.mLocalPathList) {
            mQbbMgr.mLocalPathList.clear();
        }
        // Paired with the unregisterReceiver call in onDestroy.
        registerBroadcast();
    }

    private final void startOrientationChangeListener() {

        // The listener is created and enabled here, then disabled in onPause and re-enabled in
        // onResume.
        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {

                    // While recording or paused, the orientation stays frozen, so every segment
                    // gets the same orientation hint and the rotated controls do not turn
                    // mid-session.
                    if (currentStatus == RecordStatus.RECORDING
                        || currentStatus == RecordStatus.PAUSE
                        || currentStatus == RecordStatus.PAUSE_BUT_SHORT) {
                        return;
                    }
                    int roundOrien = CommonUtils.roundOrientation(orientation, mCurrentOrientation);
                    if (roundOrien != mCurrentOrientation) {
                        mCurrentOrientation = roundOrien;
                    }
                    // The bars are re-rotated on every sensor event, even when the rounded
                    // orientation did not change.
                    cameraTopBar.setOrientation(mCurrentOrientation,true);
                    cameraBottomBar.setOrientation(mCurrentOrientation,true);
                    mBtmLeftTv.setOrientation(mCurrentOrientation,true);
                }
            }
        };

        mOrientationEventListener.enable();

    }

    /**
     * Runs after the views are injected, so the layout params read here are the inflated ones. The
     * display field from onCreate is already set.
     */
    @AfterViews
    void initUI() {
        // With fewer than two cameras the switch-camera button is hidden, because switchCamera
        // only toggles between the back and front ids.
        if (Camera.getNumberOfCameras() < 2) {
            topRightIndicator.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams lp = (LayoutParams) progressView.getLayoutParams();
        lp.height = ScaleUtils.scale(16);
        progressView.setLayoutParams(lp);

        RelativeLayout.LayoutParams lpTop = (LayoutParams) cameraTopBar.getLayoutParams();
        lpTop.height = ScaleUtils.scale(cm_top_height);

        display.getSize(displayPt);

        RelativeLayout.LayoutParams params = (LayoutParams) mPreview.getLayoutParams();
        params.width = displayPt.x;
        // The preview is given a portrait 4:3 shape to match the V4_3 preview size chosen in
        // prepareCamera. For example, a width of 720 gives a height of 960.
        params.height = displayPt.x * 4 / 3;
        params.addRule(RelativeLayout.BELOW, R.id.cameraTopBar);

        previewRect.set(0, lpTop.height, params.width,
                            params.height);

        RelativeLayout.LayoutParams lpBottom = (LayoutParams) cameraBottomBar.getLayoutParams();
        // The bottom bar fills whatever height the top bar and preview leave, with the scaled
        // cm_bottom_height as a floor. For example, 1280 - 88 - 960 leaves 232, and the larger of
        // 232 and scale(244) is used.
        int heightLeft = displayPt.y - lpTop.height - params.height;
        lpBottom.height = Math.max(ScaleUtils.scale(cm_bottom_height), heightLeft);

        // 初始化进度条
        progressView.setTimePoints(RECORDING_TIME_MAX, RECORDING_TIME_MIN);

        // The screen starts in video mode only for launch type 0 with camera type 1; every other
        // launch starts in photo mode.
        if (launchType == 0 && mQbbMgr.mCameraType == 1) {
            updateUI(RecordStatus.TO_RECORD);
        } else {
            updateUI(RecordStatus.TO_CAPTURE);
        }
        mPreview.setSurfaceTextureListener(this);

        RelativeLayout.LayoutParams lpHlv = (LayoutParams) mThumbLayout.getLayoutParams();
        lpHlv.setMargins(0, 0, 0, ScaleUtils.scale(172));
        mThumbLayout.setLayoutParams(lpHlv);

        LinearLayout.LayoutParams lpLv = (LinearLayout.LayoutParams) mThumbLvLayout.getLayoutParams();
        lpLv.height = ScaleUtils.scale(144);
        mThumbLvLayout.setLayoutParams(lpLv);

        LinearLayout.LayoutParams lpLv1 = (LinearLayout.LayoutParams) mBtmLeftTv.getLayoutParams();
        lpLv1.setMargins(ScaleUtils.scale(24), ScaleUtils.scale(16), 0, 0);

        mBtmLeftTv.setLayoutParams(lpLv1);
        mBtmLeftTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(22));

        RelativeLayout.LayoutParams lpHlv1 = (LayoutParams) mHorListViewPhotos.getLayoutParams();
        lpHlv1.height = ScaleUtils.scale(100);
        mHorListViewPhotos.setLayoutParams(lpHlv1);

        mPreview.setScaleX(1.00001f);
        mHorListViewPhotos.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Exactly the tapped thumbnail becomes selected and all others are cleared.
                    // Nothing happens when the selection list is null or empty.
                    if (mQbbMgr.mPhotosSelected != null
                        && !mQbbMgr.mPhotosSelected.isEmpty()) {
                        for (int i = 0; i < mQbbMgr.mPhotosSelected.size(); i++) {
                            if (i == position) {
                                mQbbMgr.mPhotosSelected.set(i, true);
                            } else {
                                mQbbMgr.mPhotosSelected.set(i, false);
                            }
                        }
                        mPhotoAdapter.setData(mQbbMgr.mLocalPathList, mQbbMgr.mPhotosSelected);
                        mPhotoAdapter.notifyDataSetChanged();
                    }

            }
        });

        // The labels start in photo-mode form. doResult decides the current mode by comparing
        // center's text with capture_photo or capture_video, so these texts must stay in step with
        // updateUI.
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(26));
        leftText.setTextColor(bottomSwitchTextColor);
            leftText.setVisibility(View.VISIBLE);
        center.setTextColor(bottomSwitchTextColorSel);
        center.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(30));
        center.setText(getResources().getString(R.string.capture_photo));
        rightText.setVisibility(View.INVISIBLE);

        previewShow = new AlphaAnimation(0.15f, 1f);
        previewShow.setDuration(500);
        previewHide = new AlphaAnimation(1f, 0.15f);
        previewHide.setDuration(500);
        previewHide.setAnimationListener(new AnimationListener() {
            @Override
                public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPreview.startAnimation(previewShow);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The frame shrink and capture shrink run as a chain: frame shrinks, frame hides, capture
        // shrinks, capture hides. The expand chain below runs in reverse, capture first and then
        // frame.
        animFrameShrink.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bcFrame.setVisibility(View.INVISIBLE);
                bcCapture.startAnimation(animCaptureShrink);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animCaptureShrink.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bcCapture.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animCaptureExpand.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bcFrame.setVisibility(View.VISIBLE);
                bcFrame.startAnimation(animFrameExpand);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches with two or more fingers are used only in TO_CAPTURE, for pinch zoom, and are
        // not passed to the gesture detector. Single-finger events go to gestureDetector for
        // flings and tap-to-focus.
        boolean consumed = false;
        if (event.getPointerCount() > 1) {
            if (currentStatus == RecordStatus.TO_CAPTURE) {
                consumed = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mDist = getFingerSpacing(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mCamera != null) {
                            Camera.Parameters params = mCamera.getParameters();
                            if (params != null && params.isZoomSupported()) {
                                // Autofocus is cancelled before each zoom step.
                                mCamera.cancelAutoFocus();
                                handleZoom(event, params);
                            }
                        }
                        break;
                }
            }
        } else {
            consumed = gestureDetector.onTouchEvent(event);
        }

        return consumed;

    }

    /**
     * Changes the zoom by one step per move event, in the direction the finger spacing changed,
     * clamped between 0 and getMaxZoom. For example, at zoom 10 of max 10, spreading the fingers
     * leaves it at 10. A RuntimeException from setParameters is swallowed, so the zoom simply
     * stays as it was.
     */
    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        if (null == params || event == null) {
            return;
        }
        try {
            int maxZoom = params.getMaxZoom();
            int zoom = params.getZoom();
            float newDist = getFingerSpacing(event);
            if (newDist > mDist) {
                // zoom in
                if (zoom < maxZoom)
                    zoom++;
            } else if (newDist < mDist) {
                // zoom out
                if (zoom > 0)
                    zoom--;
            }
            mDist = newDist;
            params.setZoom(zoom);
            mCamera.setParameters(params);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Determine the space between the first two fingers
     */
    private float getFingerSpacing(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1. For example, points (0,0) and (30,40) give
        // 50. The event must carry at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * RIGHT switches from photo to video mode and LEFT switches from video to photo mode. Flings
     * and label taps both funnel into doResult with one of these.
     */
    final int RIGHT = 0;

    final int LEFT = 1;

    private void doResult(int action) {
        // Launch type 0 fixes the mode. Below that, a switch happens only when center's text shows
        // the opposite mode and the screen is idle (TO_RECORD or TO_CAPTURE), never mid-session.
        if (launchType == 0) {
            return;
        }
        switch (action) {
            case RIGHT: {
                if (center.getText().toString()
                    .equals(getResources().getString(R.string.capture_photo))) {
                    if (currentStatus == RecordStatus.TO_RECORD
                        || currentStatus == RecordStatus.TO_CAPTURE) {
                        leftText.setVisibility(View.INVISIBLE);
                        center.setText(getResources().getString(
                                                                   R.string.capture_video));
                        center.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(30));
                        center.setTextColor(bottomSwitchTextColorSel);
                        rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));
                        rightText.setTextColor(bottomSwitchTextColor);
                        rightText.setVisibility(View.VISIBLE);
                        rightText.startAnimation(animFadeIn);
                        leftText.startAnimation(animFadeOut);
                        center.startAnimation(animFadeIn);
                        mPreview.startAnimation(previewHide);
                        bcFrame.setVisibility(View.VISIBLE);
                        bcFrame.startAnimation(animFrameShrink);
                        updateUI(RecordStatus.TO_RECORD);

                        // The zoom is reset to 0 on entering video mode, because pinch zoom only
                        // works in TO_CAPTURE and could not be undone while recording.
                        if (mCamera != null) {
                            try {
                                Camera.Parameters p = mCamera.getParameters();
                                p.setZoom(0);
                                mCamera.setParameters(p);
                            } catch (RuntimeException e) {
                            }
                        }
                    }
                }
                break;
            }

            case LEFT: {

                if (center.getText().toString()
                    .equals(getResources().getString(R.string.capture_video))) {
                    if (currentStatus == RecordStatus.TO_RECORD
                        || currentStatus == RecordStatus.TO_CAPTURE) {
                        leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(26));
                        leftText.setTextColor(bottomSwitchTextColor);
                        leftText.setVisibility(View.VISIBLE);
                        center.setTextColor(bottomSwitchTextColorSel);
                        center.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScaleUtils.scale(30));
                        center.setText(getResources().getString(R.string.capture_photo));
                        rightText.setVisibility(View.INVISIBLE);
                        leftText.startAnimation(animFadeIn);
                        rightText.startAnimation(animFadeOut);
                        center.startAnimation(animFadeIn);
                        mPreview.startAnimation(previewHide);
                        bcFrame.setVisibility(View.INVISIBLE);
                        bcCapture.setVisibility(View.VISIBLE);
                        bcCapture.startAnimation(animCaptureExpand);
                        updateUI(RecordStatus.TO_CAPTURE);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Must run on the UI thread, because the background record tasks call it. The early return
     * keeps the timing branches from re-running when the same status is set twice.
     */
    @UiThread
    protected void updateUI(int status) {
        if (this.currentStatus == status) {
            return;
        } else {
            this.currentStatus = status;
        }

        resetCameraBottomBarUI(status);

        switch (status) {
            case RecordStatus.RECORDING:
                rec = true;
                // A first segment starts the clock from zero. A resume instead measures the pause
                // and adds it to pausedTime, so totalTime continues from where it stopped.
                if (!recording) {
                    resetRecordData();
                } else {
                    stopPauseTime = System.currentTimeMillis();
                    pauseTimeInteval = stopPauseTime - startPauseTime
                                           - FRAME_INTERVAL;
                    pausedTime = pausedTime + pauseTimeInteval;
                }
                progressView.setCurrentState(State.START);
                break;
            case RecordStatus.PAUSE:
            case RecordStatus.PAUSE_BUT_SHORT:
                rec = false;
                progressView.setCurrentState(State.PAUSE);
                // Records totalTime as a segment boundary on the progress bar. removeLastProgress
                // later pops these boundaries back off.
                progressView.putProgressList((int) totalTime);
                startPauseTime = System.currentTimeMillis();
                break;
            default:
                break;
        }
    }

    @UiThread
    protected void resetCameraBottomBarUI(int status) {
        // Sets which controls are visible for each status without touching currentStatus, so
        // callers that bypass updateUI can still refresh the bar.
        switch (status) {
            case RecordStatus.TO_RECORD:
                blIndicator.setVisibility(View.GONE);
                bcIndicator.setVisibility(View.VISIBLE);
                    // In a video-only launch, both the photo frame and the capture button stay
                    // hidden in record mode.
                    if (launchType == 0 && mQbbMgr.mCameraType == 1) {
                    bcFrame.setVisibility(View.INVISIBLE);
                    bcCapture.setVisibility(View.INVISIBLE);
                    }
                brIndicator.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                    if (launchType == 0) {
                    captureSwitch.setVisibility(View.INVISIBLE);
                    } else {
                    captureSwitch.setVisibility(View.VISIBLE);
                    }
                topRightGrid.setVisibility(View.INVISIBLE);
                topRightIndicator.setVisibility(View.VISIBLE);
                // The title is cleared here; updateRecordingTime fills it again while a session is
                // running.
                cameraTopBar.setTitle(null);

                showCameraGrid(false);
                break;

            case RecordStatus.TO_CAPTURE:
                blIndicator.setVisibility(View.GONE);
                bcIndicator.setVisibility(View.VISIBLE);
                brIndicator.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                    if (launchType == 0) {
                    captureSwitch.setVisibility(View.INVISIBLE);
                } else {
                    captureSwitch.setVisibility(View.VISIBLE);
                }
                topRightGrid.setVisibility(View.VISIBLE);
                cameraTopBar.setTitle(null);
                break;

            case RecordStatus.RECORDING:
                blIndicator.setVisibility(View.GONE);

                bcRecord.setImageResource(R.drawable.cm_change_camera_mode);
                // The cast needs the drawable resource to be an animation-list, or it throws
                // ClassCastException.
                AnimationDrawable animationDrawable = (AnimationDrawable) bcRecord.getDrawable();
                animationDrawable.start();
                brIndicator.setImageResource(R.drawable.cm_confirm);
                // Confirm appears only once the segments total at least RECORDING_TIME_MIN; before
                // that, only the record control shows.
                if (totalTime >= RECORDING_TIME_MIN) {
                    brIndicator.setVisibility(View.VISIBLE);
                } else {
                    brIndicator.setVisibility(View.GONE);
                }
                captureSwitch.setVisibility(View.INVISIBLE);
                topLeftIndicator.setVisibility(View.INVISIBLE);
                topRightIndicator.setVisibility(View.INVISIBLE);
                topRightGrid.setVisibility(View.INVISIBLE);

                break;

            case RecordStatus.PAUSE_BUT_SHORT:
                blIndicator.setImageResource(R.drawable.cm_pre_remove);
                blIndicator.setVisibility(View.VISIBLE);

                bcRecord.setImageResource(R.drawable.cm_change_camera_mode_re);
                AnimationDrawable animation = (AnimationDrawable) bcRecord.getDrawable();
                animation.start();
                brIndicator.setImageResource(R.drawable.cm_confirm);
                brIndicator.setVisibility(View.GONE);
                captureSwitch.setVisibility(View.INVISIBLE);
                topLeftIndicator.setVisibility(View.VISIBLE);
                topRightIndicator.setVisibility(View.INVISIBLE);
                topRightGrid.setVisibility(View.INVISIBLE);
                break;

            case RecordStatus.PAUSE:
                blIndicator.setImageResource(R.drawable.cm_pre_remove);
                blIndicator.setVisibility(View.VISIBLE);

                bcRecord.setImageResource(R.drawable.cm_change_camera_mode_re);
                AnimationDrawable recordAnimation = (AnimationDrawable) bcRecord.getDrawable();
                recordAnimation.start();

                brIndicator.setImageResource(R.drawable.cm_confirm);
                brIndicator.setVisibility(View.VISIBLE);
                captureSwitch.setVisibility(View.INVISIBLE);
                topLeftIndicator.setVisibility(View.VISIBLE);
                topRightIndicator.setVisibility(View.INVISIBLE);
                topRightGrid.setVisibility(View.INVISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Formats seconds with one decimal and clamps at the maximum. For example, 12345 ms becomes
     * "12.3" plus the unit string, and 61000 ms is clamped to 60000 and becomes "60.0".
     */
    private void updateRecordingTime() {
        long duration = totalTime;
        if(duration> RECORDING_TIME_MAX) {
            duration = RECORDING_TIME_MAX;
        }
        String title = String.valueOf(duration / 1000) + "."
                           + duration % 1000 / 100 + getResources().getString(R.string.record_time_second);
        if (!TextUtils.isEmpty(title)) {
            cameraTopBar.setTitle(title);
        }

    }

    /**
     * The first tap arms the delete and highlights the last progress segment. A second tap removes
     * the last segment's file and its entries in all three aligned lists, rolls the progress bar
     * back and recomputes totalTime.
     */
    private void removeLastMedia() {
        if (preDelete) {
            int lastIndex = currentPathList.size() - 1;
            BTLog.e(TAG, "lastIndex currentPathList idx = " + lastIndex);
            if (lastIndex >= 0) {
                String path = currentPathList.remove(lastIndex);
                videoOrientationList.remove(lastIndex);
                isByFrontCameraList.remove(lastIndex);
                BTLog.e(TAG, "delete currentPathList size = " + currentPathList.size());
                CommonUtils.DeleteFile(path);
                if (null != progressView) {
                    long lastTotalTime = progressView.removeLastProgress();
                    totalTime = progressView.getLastProgress();
                    // The removed segment's length is added to pausedTime so the live formula
                    // keeps agreeing with the shortened total. For example, going from 9000 back
                    // to 4000 adds 5000 to pausedTime.
                    pausedTime = pausedTime + (lastTotalTime - totalTime
                                                   - FRAME_INTERVAL);
                    updateRecordingTime();
                    if (totalTime < RECORDING_TIME_MIN) {
                        brIndicator.setVisibility(View.GONE);
                    }
                }
                preDelete = false;
                blIndicator.setImageResource(R.drawable.cm_pre_remove);
                // Deleting the only segment ends the session: recording goes false, so the next
                // start resets the clock, and the status returns to TO_RECORD by direct
                // assignment.
                if (lastIndex == 0) {
                    blIndicator.setVisibility(View.INVISIBLE);
                    recording = false;
                    currentStatus = RecordStatus.TO_RECORD;
                    resetCameraBottomBarUI(currentStatus);
                }
            }
        } else {
            BTLog.e(TAG, "preDelete currentPathList size = " + currentPathList.size());
            if (currentPathList.size() > 0) {
                preDelete = true;
                if (null != progressView) {
                    progressView.preRemoveLastProgress(preDelete);
                }
                blIndicator.setImageResource(R.drawable.cm_remove_last);
            }
        }
    }

    /**
     * In photo mode the visible left label switches to video, through doResult(RIGHT). In video
     * mode the visible right label switches to photo, through doResult(LEFT). Taps on center do
     * nothing.
     */
    @Click(
            { R.id.center, R.id.left, R.id.right })
        void captureSwitch(View view) {
        int i = view.getId();
        if (i == R.id.left) {
            doResult(RIGHT);
        } else if (i == R.id.right) {
            doResult(LEFT);
        }
    }

    /**
     * switchCamera sets this flag, and onSurfaceTextureUpdated clears it on the next preview
     * frame. Switch taps are ignored until the new camera draws.
     */
    private boolean isSwitching;

    private boolean needLaunchMV;

    /**
     * These flags keep start and stop from overlapping while the background recorder tasks run.
     * Each stays set until its task finishes or a dialog clears it.
     */
    private volatile boolean isRecordStopping;

    private volatile boolean isRecordStarting;

    /**
     * Handles every overlay button by view id. The center button's meaning depends on
     * currentStatus: photo, stop segment, start segment, or finish at the maximum length.
     */
    @Click(
            { R.id.bottomCenterIndicator, R.id.bottomLeftIndicator, R.id.bottomRightIndicator,
                  R.id.topRightIndicator, R.id.topLeftIndicator, R.id.topRightGrid })
        void cameraOverLayoutClick(View clickedView) {
        int i = clickedView.getId();
        if (i == R.id.bottomCenterIndicator) {
            if (currentStatus == RecordStatus.TO_CAPTURE) {
                if (CommonUtils.checkSDCardFull()) {
                    CommonUtils.showToastLong(this, R.string.err_sdcard_full);
                    return;
                }

                if (isPicTaking) {
                    BTLog.e(TAG, "---isPicTaking");
                    return;
                } else {
                    // The photo limit checked here is the literal 9, matching the "n/9" counter,
                    // not mQbbMgr.mPhotoNum.
                    if (mQbbMgr.mLocalPathList!=null && mQbbMgr.mLocalPathList.size()>=9) {
                        CommonUI.showTipInfo(this, R.string.err_take_photo_max);
                        return;
                    }
                    // The flag is set before the background capture is queued, so a second tap or
                    // volume key is rejected until onPictureTaken clears it.
                    isPicTaking = true;
                }
                takePicture();

            } else if (currentStatus == RecordStatus.RECORDING) {
                // A center tap while recording pauses: it stops the current segment but keeps the
                // camera open for the next one.
                if (!isRecordStarting && !isRecordStopping) {
                    stopMediaRecordTask(false);
                } else {
                    BTLog.e(TAG, "稍安勿躁2");
                }
            } else if (currentStatus == RecordStatus.TO_RECORD
                           || currentStatus == RecordStatus.PAUSE_BUT_SHORT
                           || currentStatus == RecordStatus.PAUSE) {
                if (CommonUtils.checkSDCardFull()) {
                    CommonUtils.showToastLong(this, R.string.err_sdcard_full);
                    return;
                }
                // At the maximum length a tap cannot record more. Instead it stops, releases the
                // camera and lets the stop message launch MV.
                if (totalTime >= RECORDING_TIME_MAX) {
                    needLaunchMV = true;// 不用直接启动MV，等处理完成后启动
                    stopMediaRecordTask(true);
                    return;
                }
                if (!isRecordStarting && !isRecordStopping) {
                    // The flag is also set here, on the UI thread, so a second tap before the
                    // background task begins is already blocked.
                    isRecordStarting = true;
                    startMediaRecordTask();

                    // Starting a new segment cancels an armed delete and removes its highlight.
                    preDelete = false;
                    if (null != progressView) {
                        progressView.preRemoveLastProgress(preDelete);
                    }
                } else {
                    BTLog.e(TAG, "稍安勿躁1");
                }
            }
        } else if (i == R.id.bottomLeftIndicator) {
            removeLastMedia();
        } else if (i == R.id.bottomRightIndicator) {
            // In photo mode, confirm only returns results for launch type 0; in other launches,
            // photos go straight to the effect screen.
            if (currentStatus == RecordStatus.TO_CAPTURE) {
                if (mQbbMgr != null && launchType == 0) {
                    sendResultToQbb();
                }
            } else {
                // While the recorder runs, confirm stops it first and MV launches from the stop
                // message. When idle, MV launches at once, unless a stop or launch is already in
                // progress.
                if (isRecording) {
                    needLaunchMV = true;
                    stopMediaRecordTask(true);
                } else {

                    if (!isRecordStopping && !isLaunchingMv) {
                        releaseMediaRecorder();
                        releaseCamera();
                        launchMV();
                    }
                }
            }
        } else if (i == R.id.topLeftIndicator) {
            // Back is refused while recording and allowed in every other state, where
            // onBackPressed may ask to discard segments.
            if (currentStatus == RecordStatus.RECORDING) {
                CommonUtils.showToastShort(this, R.string.operation_mistake);
            } else {
                onBackPressed();
            }
        } else if (i == R.id.topRightIndicator) {
            switchCamera();
        } else if (i == R.id.topRightGrid) {
            showCameraGrid(!showCameraGridView);
        }
    }

    /**
     * The flag, the button's selected state and the grid's visibility are kept in step. onResume
     * calls this again to restore the grid.
     */
    private void showCameraGrid(boolean show) {
        showCameraGridView = show;
        topRightGrid.setSelected(showCameraGridView);
        cameraGrid.setVisibility(showCameraGridView ? View.VISIBLE : View.GONE);

    }

    /**
     * Analytics events are logged only if startActivity did not throw. A missing activity is just
     * printed.
     */
    private void launchPhotoEffect(String path) {
        Intent it = new Intent(this, BaoPhotoEffectActivity_.class);
        it.putExtra("is_from_camera", true);
        it.putExtra("filename", path);
        try {
            startActivity(it);
            Map<String, String> parameters = new HashMap<>();
            parameters.put("Entrance_Type", "Entrance_MH");
            Flurry.logEvent("Entr_Event", parameters);

            parameters.clear();
            parameters.put("Use_type", "Capture-photo");
            Flurry.logEvent("Capture_Event", parameters);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * isLaunchingMv blocks a second launch until onResume resets it. The lists go as extras in
     * their recorded order, and the duration goes as whole milliseconds.
     */
    private void launchMV(){
        if (null != currentPathList && !currentPathList.isEmpty() && !isLaunchingMv) {
            Intent it = new Intent(this, MVActivity_.class);
            it.putExtra("key_from_camera", true);
            it.putStringArrayListExtra("key_video_list", currentPathList);
            it.putIntegerArrayListExtra("key_video_orientation_list", videoOrientationList);
            it.putIntegerArrayListExtra("key_front_camera", isByFrontCameraList);
            it.putExtra("key_record_duration", (int)totalTime);
            it.putExtra("launch_type", launchType);
            try {
                isLaunchingMv = true;
                startActivity(it);
                Map<String, String> parameters = new HashMap<>();
                parameters.put("Entrance_Type", "Entrance_MV");
                Flurry.logEvent("Entr_Event", parameters);

                parameters.clear();
                parameters.put("Use_type", "Capture-video");
                Flurry.logEvent("Capture_Event", parameters);
            } catch (ActivityNotFoundException e) {
            }
        }

    }

    private long mLastTimeStamp = 0;

    private String mStrFpsInfo = "";

    private int mFrameCount = 0;

    /**
     * Counts preview frames and, once more than a second has passed since the window began, logs
     * and stores a rate string and starts a new window. The first call only records the start
     * time.
     */
    private void outputFps() {
        long now = System.currentTimeMillis();
        if (mLastTimeStamp == 0) {
            mLastTimeStamp = System.currentTimeMillis();
        } else if (now - mLastTimeStamp > 1000) {
            long timeCost = now - mLastTimeStamp;
            int avgTime = (int) (timeCost / mFrameCount);
            float avgFps = (mFrameCount * 1000) / timeCost;
            String strAvgLog = String.format("%.2f f/s (%dms)", avgFps, avgTime);
            Log.i(TAG, "outputFps, time cost, [Preview FPS] " + strAvgLog);
            mStrFpsInfo = strAvgLog;
            mLastTimeStamp = now;
            mFrameCount = 0;
        }
        mFrameCount++;
    }

    /**
     * Creates the adapter and shows the strip on the first photo. Later calls only refresh the
     * data. Nothing happens while the list is empty.
     */
    private void updateThumbs() {

        if (null != mQbbMgr.mLocalPathList && !mQbbMgr.mLocalPathList.isEmpty()) {
            if (null == mPhotoAdapter) {
                mPhotoAdapter = new PhotoHlvAdapter(this,
                    mQbbMgr.mLocalPathList,
                    mQbbMgr.mPhotosSelected,
                    new PhotoHlvAdapter.DeleteListener() {
                    @Override
                        public void delete(int position) {
                    // Removes the photo's path from the local list, the same path from the saved
                    // list, and its selection flag, keeping path and flag indexes aligned. When
                    // the last photo goes, confirm and the strip are hidden.
                    if (position >= 0
                        && position < mQbbMgr.mLocalPathList.size()) {
                        mQbbMgr.mSavedPathList.remove(mQbbMgr.mLocalPathList.remove(position));
                            mQbbMgr.mPhotosSelected.remove(position);
                        mPhotoAdapter.setData(mQbbMgr.mLocalPathList, mQbbMgr.mPhotosSelected);
                        mPhotoAdapter.notifyDataSetChanged();

                        if (null != mQbbMgr.mLocalPathList
                                && !mQbbMgr.mLocalPathList.isEmpty()) {
                                mBtmLeftTv.setText(mQbbMgr.mLocalPathList.size() + "/9");
                        } else {
                            brIndicator.setVisibility(View.GONE);
                            mThumbLayout.setVisibility(View.GONE);
                        }
                    }
                    }
                });
                mHorListViewPhotos.setAdapter(mPhotoAdapter);
                mThumbLayout.setVisibility(View.VISIBLE);
            } else {
                mPhotoAdapter.setData(mQbbMgr.mLocalPathList, mQbbMgr.mPhotosSelected);
                mPhotoAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs off the UI thread. The photo result arrives in mPictureCallback; the shutter callback
     * only logs.
     */
    @Background
    void takePicture() {
        if (mCamera != null) {
            BTLog.i("tp", "1");
            mCamera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    BTLog.i("tp", "2");

                }
            }, null, mPictureCallback);
        }
    }

    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The back camera uses (orientation+90)%360, so 0 gives 90 and 270 gives 0. The front
            // camera uses (orientation-270)%360, where Java's % keeps the sign: 270 gives 0 and 90
            // gives -180.
            int ori = (mCurrentOrientation + 90) % 360;
            BitmapUtils.Direction dir = BitmapUtils.Direction.NONE;
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                ori = (mCurrentOrientation - 270) % 360;
                // Front-camera shots are also flipped before saving: horizontally at 90 or 270
                // degrees, vertically at 0 or 180.
                if (mCurrentOrientation == 90 || mCurrentOrientation == 270) {
                    dir = BitmapUtils.Direction.HORIZONTAL;
                } else if (mCurrentOrientation == 0 || mCurrentOrientation == 180) {
                    dir = BitmapUtils.Direction.VERTICAL;
                }
            }
            String path = CommonUtils.saveJPG(data, ori, dir);
            // A null path or a missing file shows the capture error dialog, whose button finishes
            // the activity.
            if (path == null || !new File(path).exists()) {
                showErrorDlg(TYPE_CAPTURE_IMAGE_ERROR);
            } else {
                CommonUtils.scanFileAsync(SimpleCameraActivity1.this, path);
                // The preview stops after takePicture, so launch type 0 restarts it to allow more
                // shots. Other launches leave the screen for the photo effect editor.
                if (launchType == 0) {
                    if (mCamera != null) {
                    mCamera.startPreview();
                }
                    if (View.VISIBLE != brIndicator.getVisibility()) {
                        brIndicator.setImageResource(R.drawable.cm_confirm);
                        brIndicator.setVisibility(View.VISIBLE);
                    }
                    // New photos go to the front of the local list with an unselected flag, while
                    // the saved list keeps them in capture order for sendResultToQbb.
                    mQbbMgr.mLocalPathList.add(0, path);
                    mQbbMgr.mSavedPathList.add(path);
                    mQbbMgr.mPhotosSelected.add(0, false);
                    mThumbLayout.setVisibility(View.VISIBLE);
                    mBtmLeftTv.setText(mQbbMgr.mLocalPathList.size() + "/9");

                    updateThumbs();
                } else {
                    launchPhotoEffect(path);
                    showCameraGridView = false;
                }
            }
            // Cleared on every outcome, including a failed save, so the shutter becomes usable
            // again.
            isPicTaking = false;
        }
    };

    /**
     * Needs mCamera opened and previewRect set, so it is only called after prepareCamera succeeds.
     */
    private void initFocusAdaptor() {
        mFocusAdaptor = new FocusAdaptor();
        mFocusAdaptor.init(mCamera, previewRect, mFocusView);
    }


    private FocusAdaptor mFocusAdaptor;

    @Override
    protected void onResume() {
        // onPause always releases the camera, through releaseCamera or stopMediaRecordTask, so
        // each resume opens and configures it again.
        super.onResume();
        isLaunchingMv = false;
        if (prepareCamera(mCameraId)) {
            initFocusAdaptor();
        } else {
            showErrorDlg(TYPE_CAMERA_ERROR);
        }

        if (null != mOrientationEventListener) {
            mOrientationEventListener.enable();
        }
        isPicTaking = false;
        if (null != mQbbMgr) {
            if (launchType == 0) {
                if (null != mPhotoAdapter) {
                    if (null != mQbbMgr.mLocalPathList && !mQbbMgr.mLocalPathList.isEmpty()) {
                        mPhotoAdapter.setData(mQbbMgr.mLocalPathList, mQbbMgr.mPhotosSelected);
                        mPhotoAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        // On the first resume the surface may not exist yet; onSurfaceTextureAvailable attaches it
        // later, and failures here are ignored.
        if (mCamera != null) {
            try {
                if (mPreview != null) {
                    mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
                }
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
            }
        }
        showCameraGrid(showCameraGridView);
    }

    @Override
    protected void onPause() {
        // A running segment is paused, and stopped in the background with the camera released.
        // When idle, the preview stops and the camera and focus adaptor are released directly.
        super.onPause();
        if (currentStatus == RecordStatus.RECORDING) {
            if (totalTime >= RECORDING_TIME_MIN) {
                updateUI(RecordStatus.PAUSE);
            } else {
                updateUI(RecordStatus.PAUSE_BUT_SHORT);
            }
            stopMediaRecordTask(true);
        } else {
            if (null != mCamera) {
                mCamera.stopPreview();
                releaseCamera();
            }
            if (null != mFocusAdaptor) {
                mFocusAdaptor.uninit();
            }
        }

        if (null != mOrientationEventListener) {
            mOrientationEventListener.disable();
        }

    }

    /**
     * reset and release drop the recorder, then lock returns camera access that
     * prepareVideoRecorder gave away with unlock. RuntimeExceptions are swallowed and the time
     * taken is logged.
     */
    protected void releaseMediaRecorder() {
        long start = System.currentTimeMillis();
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.reset(); // clear recorder configuration
                mMediaRecorder.release(); // release the recorder object
                mMediaRecorder = null;
                if (mCamera != null) {
                    mCamera.lock(); // lock camera for later use
                }
            }
        } catch (RuntimeException e) {
        }
        BTLog.e(TAG, BTLog.method() + ", perf = " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Does not stop the preview; callers that need that call stopPreview first.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }

    }

    private void registerBroadcast() {
        receiveBroadCast = new ReceiveBroadCast();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_video_saved");
        registerReceiver(receiveBroadCast, filter);
    }

    @Override
    protected void onDestroy() {
        if (null != receiveBroadCast) {
            unregisterReceiver(receiveBroadCast);
            receiveBroadCast = null;
        }

        super.onDestroy();
    }

    /**
     * Runs on the UI thread because the background recorder tasks call it. The camera, capture and
     * missing-file dialogs finish the activity on OK. The too-short dialog keeps the screen open.
     * TYPE_RECORD_ERROR shows nothing.
     */
    @UiThread
    void showErrorDlg(int type) {
        MessageDialog dialog = null;
        switch (type) {
            case TYPE_CAMERA_ERROR:
                dialog = new MessageDialog(this, 0);
                dialog.setTitle(R.string.camera_error);
                dialog.setMessage(R.string.camera_exit_msg);
                dialog.setPositive(R.string.ok);
                dialog.setCancelable(false);

                dialog.setOnBtnListener(new MessageDialog.MessageListener() {
                    @Override
                    public void onPositive(String info) {
                        releaseCamera();
                        finish();
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();

                break;

            case TYPE_CAPTURE_IMAGE_ERROR:
                dialog = new MessageDialog(this, 0);
                dialog.setTitle(R.string.capture_error);
                dialog.setMessage(R.string.capture_exit_msg);
                dialog.setPositive(R.string.ok);
                dialog.setCancelable(false);
                dialog.setOnBtnListener(new MessageDialog.MessageListener() {
                    @Override
                    public void onPositive(String info) {
                        releaseCamera();
                        finish();
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();

                break;

            case TYPE_RECORD_ERROR:
                break;

            case TYPE_RECORD_FILE_NOT_EXIST:
                dialog = new MessageDialog(this, 0);
                dialog.setTitle(R.string.record_error);
                dialog.setMessage(R.string.error_msg_video_not_exist);
                dialog.setPositive(R.string.ok);
                dialog.setCancelable(false);
                dialog.setOnBtnListener(new MessageDialog.MessageListener() {
                    @Override
                    public void onPositive(String info) {
                        releaseMediaRecorder();
                        releaseCamera();
                        finish();
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();

                break;

            case TYPE_RECORD_TOO_SHORT_ERROR:
                dialog = new MessageDialog(this, 0);
                dialog.setTitle(R.string.record_error);
                dialog.setMessage(R.string.record_too_short);
                dialog.setPositive(R.string.ok);
                dialog.setCancelable(false);
                dialog.setOnBtnListener(new MessageDialog.MessageListener() {
                    @Override
                    public void onPositive(String info) {
                        // stopMediaRecordTask returns early after a failed stop without clearing
                        // isRecordStopping. This button clears it, so start and stop stay blocked
                        // until the user confirms.
                        isRecordStopping = false;
                        releaseMediaRecorder();
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();

                break;
        }
    }

    private void showQuitDlg() {
        MessageDialog dialog = new MessageDialog(this, 0);
        dialog.setTitle(getResources().getString(R.string.str_prompt));
        dialog.setMessage(getResources().getString(R.string.str_sure_to_giveup_change_video));
        dialog.setPositive(getResources().getString(R.string.ok));
        dialog.setNegative(getResources().getString(R.string.cancel));
        dialog.setOnBtnListener(new MessageDialog.MessageListener() {

            @Override
            public void onPositive(String info) {
                // The temporary segment files are deleted and videoSaved is set, so the following
                // onBackPressed takes the release-and-exit path instead of showing this dialog
                // again.
                if (null != currentPathList && !currentPathList.isEmpty()) {

                    Utils.deleteTempVideos(currentPathList);
                }

                videoSaved = true;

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

    /**
     * Asks first when unsaved segments exist. Otherwise it releases the recorder, camera and focus
     * adaptor and removes temporary images before leaving.
     */
    @Override
    public void onBackPressed() {
        // 有未保存的视频片段时先确认放弃
        if (null != currentPathList && !currentPathList.isEmpty() && !videoSaved) {
            showQuitDlg();
        } else {
            releaseMediaRecorder();
            releaseCamera();
            if (null != mFocusAdaptor) {
                mFocusAdaptor.uninit();
            }
            CommonUtils.deleteImageTempFile();
            super.onBackPressed();
        }
    }

    /**
     * Returns the largest-area supported preview size whose ratio passes the type filter. When
     * none pass, index stays 0 and the first listed size is returned.
     */
    private Camera.Size getMaxSupportedPreviewSize(int type) {
        List<Camera.Size> picSizeList = mCamera.getParameters().getSupportedPreviewSizes();
        int index = 0;
        int picSize = 0;
        for (int i = 0; i < picSizeList.size(); i++) {

            // The nested conditional applies the ratio test chosen by type: 4:3, 16:9 or any size
            // for VFree.
            if (type == V4_3 ? (picSizeList.get(i).height * 1.0f
                                    / picSizeList.get(i).width == ratio4_3) : (type == V16_9 ? (picSizeList
                                                                                                    .get(i).height
                                                                                                    * 1.0f / picSizeList
                                                                                                    .get(i).width == ratio16_9)
                                                                                   : true)) {
                int size = picSizeList.get(i).width * picSizeList.get(i).height;
                if (size > picSize) {
                    index = i;
                    picSize = size;
                }
            }
        }

        return picSizeList.get(index);
    }

    /**
     * Filters by ratio and by at most 3,000,000 pixels, then keeps the smallest area difference
     * from preferW*preferH, with ties kept by the first size found. For example, 2048x1536 is too
     * large, and 1600x1200 (difference 1,080,000) beats 1280x960 (difference 1,771,200).
     */
    private Camera.Size getNearestPictureSize(int type, int preferW, int preferH) {
        List<Camera.Size> picSizeList = mCamera.getParameters().getSupportedPictureSizes();
        int index = -1;
        int diff = Integer.MAX_VALUE;
        for (int i = 0; i < picSizeList.size(); i++) {
            int w = picSizeList.get(i).width;
            int h = picSizeList.get(i).height;
            //最大不能超过300万的像素
            if ((type == V4_3 ? (h * 1.0f / w == ratio4_3) : (type == V16_9 ? (h * 1.0f
                                                                                    / w == ratio16_9)
                                                                  : true)) && (w * h <= 3000000)) {
                if (w == PREFER_PICTURE_WIDTH && PREFER_PICTURE_HEIGHT == h) {
                    return picSizeList.get(i);
                }

                if (Math.abs(preferW * preferH - w * h) < diff) {
                    diff = Math.abs(preferW * preferH - w * h);
                    index = i;
                }
                if (diff == 0) {
                    return picSizeList.get(index);
                }
            }
        }
        // When no size passes the filter, it falls back to the largest size of the same ratio.
        return index > -1 ? picSizeList.get(index) : getMaxSupportedPictureSize(type);
    }

    /**
     * Same selection as getNearestPictureSize but over preview sizes, capped at 640*480 = 307,200
     * pixels, returning 640x480 at once if listed.
     */
    private Camera.Size getNearestPreviewSize(int type, int preferW, int preferH) {

        List<Camera.Size> preSizeList = mCamera.getParameters().getSupportedPreviewSizes();
        int index = -1;

        int diff = Integer.MAX_VALUE;
        for (int i = 0; i < preSizeList.size(); i++) {
            int w = preSizeList.get(i).width;
            int h = preSizeList.get(i).height;

            if ((type == V4_3 ? (h * 1.0f / w == ratio4_3) : (type == V16_9 ? (h * 1.0f
                                                                                    / w == ratio16_9)
                                                                  : true)) && (w * h <= 640 * 480)) {
                if (PREFER_PREVIEW_WIDTH == w && PREFER_PREVIEW_HEIGHT == h) {
                    return preSizeList.get(i);
                }

                if (Math.abs(preferW * preferH - w * h) < diff) {
                    diff = Math.abs(preferW * preferH - w * h);
                    index = i;
                }
                if (diff == 0) {
                    return preSizeList.get(index);
                }
            }

        }
        return index > -1 ? preSizeList.get(index) : getMaxSupportedPreviewSize(type);
    }

    /**
     * Largest-area supported picture size passing the ratio filter, or the first listed size when
     * none pass.
     */
    private Camera.Size getMaxSupportedPictureSize(int type) {
        List<Camera.Size> picSizeList = mCamera.getParameters().getSupportedPictureSizes();
        int index = 0;
        int picSize = 0;
        for (int i = 0; i < picSizeList.size(); i++) {
            Camera.Size ss = picSizeList.get(i);
            if (type == V4_3 ? (ss.height * 1.0f / ss.width == ratio4_3) : (type == V16_9 ?
                                                                                (ss.height * 1.0f / ss.width == ratio16_9) : true)) {
                int size = picSizeList.get(i).width * picSizeList.get(i).height;
                if (size > picSize) {
                    index = i;
                    picSize = size;
                }
            }

        }
        return picSizeList.get(index);
    }

    /**
     * 切换前后摄像头。
     *
     * @return 切换是否成功。
     */
    private boolean switchCamera() {
        boolean ret = false;
        // The focus marker belongs to the old camera's focus adaptor, so it is hidden before the
        // switch.
        if (null != mFocusView && mFocusView.getVisibility() == View.VISIBLE) {
            mFocusView.setVisibility(View.GONE);
        }
        // 先判断是否正在切换摄像头。
        if (isSwitching) {
            BTLog.e(TAG, "Switch camera is processing,please wait a little time.");
            return ret;
        }

        // Cleared in onSurfaceTextureUpdated once the new camera delivers a frame.
        isSwitching = true;
        if (null != mFocusAdaptor) {
            mFocusAdaptor.uninit();
            mFocusAdaptor = null;
        }
        if (null != mCamera) {
            mCamera.stopPreview();
            releaseCamera();
        }

        // Camera ids are treated as the facing constants (back 0, front 1): the id both selects
        // the camera and decides mirroring and rotation.
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        // After a successful open, the new camera gets a focus adaptor, the existing surface
        // texture and a started preview.
        ret = prepareCamera(mCameraId);
        if (ret) {
            initFocusAdaptor();
            try {
                mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.startPreview();
        }

        return ret;
    }

    /**
     * Opens the camera, then sets a 4:3 preview size, a picture size near 2000x1500, a focus mode
     * and antibanding, all in one setParameters call. If that throws, the camera is released,
     * mCamera becomes null and false is returned. On success it adds an error callback and the
     * display rotation.
     */
    private boolean prepareCamera(int id) {
        boolean isSuccess = false;
        mCamera = CameraHelper.getDefaultCamera(id);
        mCameraId = id;
        if (mCamera != null) {
            try {

                Camera.Parameters parameters = mCamera.getParameters();
                BTLog.e(TAG, "parameters flatten = " + parameters.flatten());
                // getMaxSupportedPreviewSize does not return null, so the getPreviewSize fallback
                // below is only a guard.
                mPreviewSize = getMaxSupportedPreviewSize(V4_3);
                if (mPreviewSize == null) {
                    mPreviewSize = parameters.getPreviewSize();
                }
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

                mPictureSize = getNearestPictureSize(V4_3, PREFER_PICTURE_WIDTH, PREFER_PICTURE_HEIGHT);
                if (mPictureSize == null) {
                    mPictureSize = parameters.getPictureSize();
                }
                Log.e(TAG, "picture size width = " + mPictureSize.width + ", height = " + mPictureSize.height);
                parameters.setPictureSize(mPictureSize.width, mPictureSize.height);

                // Focus preference is continuous-picture, then auto. When neither is listed, the
                // focus mode is left untouched.
                String focusMode = null;
                List<String> modes = parameters.getSupportedFocusModes();
                if (null != modes) {
                    if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                    } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                    }
                }

                if (null != focusMode) {
                    parameters.setFocusMode(focusMode);
                }
                List<String> antiBandingList = parameters.getSupportedAntibanding();
                if (antiBandingList != null && !antiBandingList.isEmpty()) {
                    if (antiBandingList.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
                        parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
                    }
                }

                mCamera.setParameters(parameters);
                isSuccess = true;
            } catch (RuntimeException e) {
                mCamera.release();
                mCamera = null;
                return isSuccess;
            }
            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    // Any camera error shows a dialog whose button finishes the activity; the
                    // error code is not examined.
                    showDlg(R.string.camera_error, R.string.camera_exit_msg, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, null);
                }

            });
            int rot = display.getRotation();
            setCameraDisplayOrientation(rot);
        }
        return isSuccess;
    }

    /**
     * Rotates the preview to match the screen. For example, a back sensor at 90 with rotation 0
     * gives 90. A front sensor at 270 with rotation 0 gives 270, mirrored to 90.
     */
    private int setCameraDisplayOrientation(int rotation) {
        Camera.CameraInfo info =
            new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(mCameraId, info);

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0;
                break;
            case Surface.ROTATION_90: degrees = 90;
                break;
            case Surface.ROTATION_180: degrees = 180;
                break;
            case Surface.ROTATION_270: degrees = 270;
                break;
        }

        int result;
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
        return result;
    }

    /**
     * Follows the MediaRecorder setup order: unlock and hand over the camera, set the sources,
     * then the profile, orientation, output file and prepare. Returns false without a recorder
     * when the SD card is full.
     */
    private boolean prepareVideoRecorder() {
        boolean isSuccess = false;
        if (!CommonUtils.checkSDCardFull()) {
            mMediaRecorder = new MediaRecorder();
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The 480P profile's frame size is forced to 640x480, the ratio the 4:3 preview uses.
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            profile.videoFrameWidth = 640;
            profile.videoFrameHeight = 480;
            mMediaRecorder.setProfile(profile);

            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The front hint is 270 minus the orientation, so 0 gives 270 and 270 gives 0. The
                // back hint is (orientation+90)%360, so 0 gives 90. The hint is also put into the
                // file name.
                orientationHint = 270 - mCurrentOrientation;
            } else if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                orientationHint = (mCurrentOrientation + 90) % 360;
            }
            mMediaRecorder.setOrientationHint(orientationHint);
            curMediaPath = CameraHelper.getOutputMediaFile(2).toString() + "_" + orientationHint + ".mp4";
            mMediaRecorder.setOutputFile(curMediaPath);
            try {
                mMediaRecorder.prepare();
                isSuccess = true;
            } catch (IllegalStateException e) {
                BTLog.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                // On prepare failure the session flag drops and the recorder is released, which
                // also re-locks the camera.
                recording = false;
                releaseMediaRecorder();
            } catch (IOException e) {
                BTLog.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                recording = false;
                releaseMediaRecorder();
            }
        }
        return isSuccess;
    }

    /**
     * Holds the hint of the most recent segment. stopMediaRecordTask copies it into
     * videoOrientationList for that segment.
     */
    private int orientationHint = 90;

    // 通过试录一段音频判断是否有录音权限
    private boolean hasAudioPermission() {
        // Audio configuration
        // 音频源：音频输入-麦克风
        int audioSource = MediaRecorder.AudioSource.MIC;
        // 采样频率
        int frequency = 8000;
        // 录制通道
        int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        // 录制编码格式
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        // Test-records into a scratch file to probe microphone access. The file is removed before
        // and after, and any Throwable counts as having no permission.
        File test = new File(Config.SDCARD_DIR + "/test.pcm");
        AudioRecord audioRecord = null;
        if (test.exists()) {
            test.delete();
        }
        try {
            test.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        try {
            OutputStream os = new FileOutputStream(test);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            DataOutputStream dos = new DataOutputStream(bos);
            // 获得缓冲区字节大小
            int bufferSize = AudioRecord.getMinBufferSize(frequency,
                                                                 channelConfiguration,
                                                                 audioEncoding);
            // 创建AudioRecord对象
            audioRecord = new AudioRecord(audioSource, frequency,
                                                 channelConfiguration, audioEncoding, bufferSize);
            short[] buffer = new short[bufferSize];
            audioRecord.startRecording();
            // A read returning ERROR_INVALID_OPERATION is taken as having no microphone access.
            int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
            if (AudioRecord.ERROR_INVALID_OPERATION == bufferReadResult) {
                audioRecord.release();
                return false;
            }
            audioRecord.stop();
            audioRecord.release(); // 记得释放，让麦克风可以被其他AudioRecord使用
            audioRecord = null;
            dos.close();
        } catch (Throwable t) {
            BTLog.e("AudioRecord", "Recording Failed");
            if (null != audioRecord) {
                audioRecord.release();
            }
            return false;
        }
        if (test.exists()) {
            test.delete();
        }
        return true;
    }

    /**
     * Runs in the background because it probes audio and prepares the recorder. The UI is switched
     * to RECORDING before the recorder starts, so the clock starts from the moment of the tap.
     */
    @Background
    protected void startMediaRecordTask() {

        boolean hasAudioPermission = hasAudioPermission();
        if (!hasAudioPermission) {
            // Without microphone access, the missing-file dialog is shown, and its OK button
            // finishes the activity.
            showErrorDlg(TYPE_RECORD_FILE_NOT_EXIST);
            return;
        }
        if (totalTime < RECORDING_TIME_MAX) {
            isRecordStarting = true;

            updateUI(RecordStatus.RECORDING);
            if (prepareVideoRecorder()) {
                try {
                    mMediaRecorder.start();
                    isRecording = true;
                } catch (RuntimeException e) {
                }
            } else {
                // If the recorder cannot be prepared, the status rolls back: to a pause state when
                // segments already exist, or to TO_RECORD otherwise.
                if (recording) {
                    if (totalTime >= RECORDING_TIME_MIN) {
                        updateUI(RecordStatus.PAUSE);
                    } else {
                        updateUI(RecordStatus.PAUSE_BUT_SHORT);
                    }
                } else {
                    updateUI(RecordStatus.TO_RECORD);
                }

                releaseMediaRecorder(); // release the MediaRecorder object
            }
            isRecordStarting = false;
        }
    }

    /**
     * Sets the pause status first, which clears rec so the timer stops, then stops the recorder
     * and checks the output. A good file is added to the segment lists. Either way, the task ends
     * by posting MSG_MEDIA_RECORD_TASK_STOPPED, except when stop itself fails.
     */
    @Background
    protected void stopMediaRecordTask(boolean releaseCameraRequest) {
        isRecording = false;
        isRecordStopping = true;
        if (totalTime >= RECORDING_TIME_MIN) {
            updateUI(RecordStatus.PAUSE);
        } else {
            updateUI(RecordStatus.PAUSE_BUT_SHORT);
        }

        if (null != mMediaRecorder) {
            mMediaRecorder.setOnErrorListener(null);
            mMediaRecorder.setPreviewDisplay(null);
            try {
                // MediaRecorder.stop throws when no valid data was recorded. The progress mark is
                // then undone, the too-short dialog shown and the recorder released, with no
                // message posted.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                showErrorDlg(TYPE_RECORD_TOO_SHORT_ERROR);
                recoverProgressView();
                e.printStackTrace();
                releaseMediaRecorder();
                if (releaseCameraRequest) {
                    releaseCamera();
                }
                return;
            }
        }
        releaseMediaRecorder(); // if you are using MediaRecorder, release it first
        if (null != curMediaPath) {
            File f = new File(curMediaPath);
            // An empty output file is deleted and reported, and it is not added to
            // currentPathList.
            if (f.length() == 0) {
                if (f.delete()) {
                    showErrorDlg(TYPE_RECORD_FILE_NOT_EXIST);
                    if (mCamera != null) {
                        mCamera.lock();
                    }
                    if (releaseCameraRequest) {
                        releaseCamera();
                    }
                    isRecordStopping = false;
                    mHandler.sendEmptyMessage(MSG_MEDIA_RECORD_TASK_STOPPED);
                    return;
                }
            }
        }
        // All three aligned lists are extended here, and only here.
        currentPathList.add(curMediaPath);
        videoOrientationList.add(Integer.valueOf(orientationHint));
        isByFrontCameraList.add(Integer.valueOf(mCameraId));
        videoSaved = false;

        BTLog.e(TAG, "add currentPathList size = " + currentPathList.size());
        if (mCamera != null) {
            mCamera.lock(); // take camera access back from MediaRecorder
        }

        // Set when the caller is leaving the screen (onPause, maximum length, confirm); an
        // ordinary pause keeps the camera.
        if (releaseCameraRequest) {
            releaseCamera(); // release the camera immediately on pause event
        }
        isRecordStopping = false;

        mHandler.sendEmptyMessage(MSG_MEDIA_RECORD_TASK_STOPPED);

    }

    /**
     * Attaches the preview once the surface exists, in case onResume ran before it. A
     * RuntimeException shows the camera error dialog.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        BTLog.e(TAG, "onSurfaceTextureAvailable, width = " + width + ", height = " + height);
        try {
            if (mCamera != null) {
                try {
                    mCamera.setPreviewTexture(surface);
                } catch (IOException e) {
                }
                mCamera.startPreview();
            }
        } catch (RuntimeException e) {
            showErrorDlg(TYPE_CAMERA_ERROR);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        BTLog.e(TAG, "onSurfaceTextureSizeChanged, width = " + width + ", height = " + height);
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        BTLog.e(TAG,"onSurfaceTextureDestroyed");
        return true;
    }

    /**
     * Called for every preview frame on the UI thread, which makes it the recording clock. For
     * example, firstTime 1000, pausedTime 2000 and now 9000 give about 6000 ms, enough to show
     * confirm.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        isSwitching = false;
        if (recording && rec) {
            totalTime = System.currentTimeMillis() - firstTime - pausedTime
                            - FRAME_INTERVAL;
            if (totalTime >= RECORDING_TIME_MIN) {
                brIndicator.setImageResource(R.drawable.cm_confirm);
                brIndicator.setVisibility(View.VISIBLE);
            }
            updateRecordingTime();
            // Reaching the maximum stops timing, stops the segment with camera release, and lets
            // the stop message launch MV.
            if (totalTime >= RECORDING_TIME_MAX) {
                rec = false;
                needLaunchMV = true;// 不用直接启动MV，等处理完成后启动
                stopMediaRecordTask(true);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BTLog.e(TAG,"onKeyDown keyCode = " + keyCode);
        // The volume keys act as a shutter only in photo mode with no capture pending. They are
        // consumed, so the volume does not change.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && currentStatus == RecordStatus.TO_CAPTURE && !isPicTaking) {
            isPicTaking = true;
            takePicture();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BTLog.e(TAG,"onKeyUp keyCode = " + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the saved photo paths in capture order, plus the caller's ext_info, with RESULT_OK,
     * and closes the screen.
     */
    private void sendResultToQbb() {
        if (mQbbMgr != null) {
            Intent it = new Intent();
            it.putExtra("saved_path", mQbbMgr.mSavedPathList);
            it.putExtra("ext_info", mQbbMgr.extraInfo);
            setResult(Activity.RESULT_OK, it);
            finish();
        }
    }

    /**
     * Undoes the progress mark of a segment whose stop failed, using the same pausedTime
     * arithmetic as removeLastMedia. It returns to TO_RECORD when no saved segment remains.
     */
    @UiThread
    void recoverProgressView() {
        if (null != progressView) {
            long lastTotalTime = progressView.removeLastProgress();
            totalTime = progressView.getLastProgress();
            pausedTime = pausedTime + (lastTotalTime - totalTime
                                           - FRAME_INTERVAL);
            updateRecordingTime();
            if (totalTime < RECORDING_TIME_MIN) {
                brIndicator.setVisibility(View.GONE);
            }
        }
        if (null == currentPathList || currentPathList.isEmpty()) {
            blIndicator.setVisibility(View.INVISIBLE);
            recording = false;
            currentStatus = RecordStatus.TO_RECORD;
            resetCameraBottomBarUI(currentStatus);
        }
    }
}
