/*
 * Extends SimpleCameraActivity1 to load its dimensions, colours and capture animations, bind the
 * activity_camera2 views into the parent's fields, route clicks, and move several parent methods
 * off the calling thread. onCreate installs this instance's notifier while init_ and the parent's
 * onCreate run, restores the previous one and sets the layout, which fires onViewChanged; that
 * binds the views, sets listeners and calls initUI last. UI updates, error dialogs and the
 * progress reset are posted to the main looper, while taking a picture and starting or stopping
 * recording run on BackgroundExecutor.
 */
package com.dw.bcamera.camera;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.ProgressView;
import com.dw.bcamera.widget.RotateImageView;
import com.dw.bcamera.widget.RotateTextView;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SimpleCameraActivity1_ extends SimpleCameraActivity1 implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper explicitly, so posts made from background tasks still run on the UI
     * thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the global notifier first makes the registration in init_ attach to this
        // instance's notifier; restoring it afterwards sends later registrations back to the
        // previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last triggers onViewChanged, so initUI runs only after resources,
        // animations and views are all in place.
        setContentView(R.layout.activity_camera2);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Resources and animations are read before super.onCreate, so the parent's onCreate can
        // already use them, while the view fields are still null at that point.
        Resources resources_ = this.getResources();
        cm_bottom_side_margin = resources_.getDimension(R.dimen.cm_bottom_side_margin);
        cm_bottom_up_margin = resources_.getDimension(R.dimen.cm_bottom_up_margin);
        cm_bottom_button_up_margin = resources_.getDimension(R.dimen.cm_bottom_button_up_margin);
        cm_top_switch_camera_right = resources_.getDimension(R.dimen.cm_top_switch_camera_right);
        cm_top_cancel_top = resources_.getDimension(R.dimen.cm_top_cancel_top);
        bottomSwitchTextColor = resources_.getColor(R.color.camera_bottom_switch_button);
        bottomSwitchTextColorSel = resources_.getColor(R.color.camera_bottom_switch_button_sel);
        // The six animations are loaded once per activity instance.
        animFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animFrameShrink = AnimationUtils.loadAnimation(this, R.anim.cm_capture_frame_shrink);
        animFrameExpand = AnimationUtils.loadAnimation(this, R.anim.cm_capture_frame_expand);
        animCaptureShrink = AnimationUtils.loadAnimation(this, R.anim.cm_capture_shrink);
        animCaptureExpand = AnimationUtils.loadAnimation(this, R.anim.cm_capture_expand);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mPreview = ((TextureView) hasViews.findViewById(R.id.svCamera));
        mFocusView = ((FocusView) hasViews.findViewById(R.id.focusView));
        center = ((TextView) hasViews.findViewById(R.id.center));
        leftText = ((TextView) hasViews.findViewById(R.id.left));
        rightText = ((TextView) hasViews.findViewById(R.id.right));
        mHorListViewPhotos = ((HorizontalListView) hasViews.findViewById(R.id.hlv_photos));
        mThumbLayout = ((LinearLayout) hasViews.findViewById(R.id.rl_photo_thumb));
        mThumbLvLayout = ((RelativeLayout) hasViews.findViewById(R.id.rl_photo_thumb_lv));
        mBtmLeftTv = ((RotateTextView) hasViews.findViewById(R.id.tv_bottom_left));
        cameraTopBar = ((CameraTopBar) hasViews.findViewById(R.id.cameraTopBar));
        cameraBottomBar = ((CameraBottomBar) hasViews.findViewById(R.id.cameraBottomBar));
        captureSwitch = ((CaptureSwitch) hasViews.findViewById(R.id.bottom_switch_button));
        cameraGrid = ((CameraGrid) hasViews.findViewById(R.id.cameraGrid));
        progressView = ((ProgressView) hasViews.findViewById(R.id.progressBar));
        blIndicator = ((RotateImageView) hasViews.findViewById(R.id.bottomLeftIndicator));
        brIndicator = ((RotateImageView) hasViews.findViewById(R.id.bottomRightIndicator));
        bcIndicator = ((RelativeLayout) hasViews.findViewById(R.id.bottomCenterIndicator));
        bcRecord = ((RotateImageView) hasViews.findViewById(R.id.bottomCenterRecord));
        bcFrame = ((RotateImageView) hasViews.findViewById(R.id.bottomCenterFrame));
        bcCapture = ((RotateImageView) hasViews.findViewById(R.id.bottomCenterCapture));
        // topRightGrid, topLeftIndicator and topRightIndicator use the same ids that CameraTopBar_
        // binds inside its own layout; this activity-level lookup returns the first match in the
        // view tree.
        topRightGrid = ((RotateImageView) hasViews.findViewById(R.id.topRightGrid));
        topLeftIndicator = ((RotateImageView) hasViews.findViewById(R.id.topLeftIndicator));
        topRightIndicator = ((RotateImageView) hasViews.findViewById(R.id.topRightIndicator));
        // The three capture-mode labels share one listener; captureSwitch decides by the clicked
        // view.
        OnClickListener switchListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                SimpleCameraActivity1_.this.captureSwitch(view);
            }
        };
        // Ids missing from the layout yield null and are skipped without a listener.
        for (int id : new int[] { R.id.center, R.id.left, R.id.right }) {
            View view = hasViews.findViewById(id);
            if (view != null) {
                view.setOnClickListener(switchListener);
            }
        }
        OnClickListener overLayoutListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                SimpleCameraActivity1_.this.cameraOverLayoutClick(view);
            }
        };
        // The bottom indicators and the top indicators and grid button all go to
        // cameraOverLayoutClick.
        for (int id : new int[] { R.id.bottomCenterIndicator, R.id.bottomLeftIndicator, R.id.bottomRightIndicator,
                R.id.topRightIndicator, R.id.topLeftIndicator, R.id.topRightGrid }) {
            View view = hasViews.findViewById(id);
            if (view != null) {
                view.setOnClickListener(overLayoutListener);
            }
        }
        initUI();
    }

    @Override
    protected void updateUI(final int status) {
        // status is captured when updateUI is called; the parent method runs later on the main
        // thread with that value, even when called from the main thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                SimpleCameraActivity1_.super.updateUI(status);
            }
        });
    }

    @Override
    protected void resetCameraBottomBarUI(final int status) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                SimpleCameraActivity1_.super.resetCameraBottomBarUI(status);
            }
        });
    }

    @Override
    void showErrorDlg(final int type) {
        // Lets background work show an error dialog: the call only queues it on the main thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                SimpleCameraActivity1_.super.showErrorDlg(type);
            }
        });
    }

    @Override
    void recoverProgressView() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                SimpleCameraActivity1_.super.recoverProgressView();
            }
        });
    }

    @Override
    void takePicture() {
        // Returns at once; the parent's capture runs on BackgroundExecutor, and a Throwable from
        // it goes to the default uncaught handler instead of being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    SimpleCameraActivity1_.super.takePicture();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void startMediaRecordTask() {
        // Recording starts off the calling thread the same way, so the caller cannot rely on it
        // having started when this returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    SimpleCameraActivity1_.super.startMediaRecordTask();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void stopMediaRecordTask(final boolean releaseCameraRequest) {
        // releaseCameraRequest is captured at call time and handed to the parent's stop on the
        // background thread; this method returns before stopping is done.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    SimpleCameraActivity1_.super.stopMediaRecordTask(releaseCameraRequest);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
