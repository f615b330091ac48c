/*
 * init stores the camera, a copy of the preview rectangle and the focus frame. touchToFocus then
 * sets a square focus and metering area around the tap, starts auto-focus and shows the frame, and
 * the auto-focus callback colours the frame and hides it a second later. uninit hides the frame
 * and drops the camera, after which touchToFocus returns at once.
 */
package com.dw.bcamera.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;

import com.dw.common.BTLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 点击对焦：把预览区域内的点击位置换算成摄像头的对焦/测光区域（-1000~1000），并显示对焦框。
 */
public class FocusAdaptor {
    private static final String TAG = FocusAdaptor.class.getSimpleName();

    /**
     * Half the side of the focus square in camera units, so the area is at most 200 by 200 before
     * clamping.
     */
    private static final int FOCUS_AREA_HALF = 100;

    private static final long HIDE_DELAY = 1000;

    private Camera mCamera;

    private Rect mPreviewRect;

    private FocusView mFocusView;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFocusView != null) {
                mFocusView.setVisibility(View.GONE);
            }
        }
    };

    public void init(Camera camera, Rect previewRect, FocusView focusView) {
        mCamera = camera;
        mPreviewRect = new Rect(previewRect);
        mFocusView = focusView;
    }

    public void touchToFocus(int x, int y) {
        // Rect.contains excludes the right and bottom edges, so a tap that passes guarantees a
        // non-zero width and height for the divisions below.
        if (mCamera == null || mPreviewRect == null || !mPreviewRect.contains(x, y)) {
            return;
        }
        // Maps the tap linearly onto -1000..1000. Example: preview (0,0,1080,1920) and tap
        // (1070,960) give cx = 1070*2000/1080 - 1000 = 981 and cy = 0, so the area is
        // (881,-100,1000,100) after the right edge is clamped from 1081.
        int cx = (x - mPreviewRect.left) * 2000 / mPreviewRect.width() - 1000;
        int cy = (y - mPreviewRect.top) * 2000 / mPreviewRect.height() - 1000;
        Rect area = new Rect(clamp(cx - FOCUS_AREA_HALF), clamp(cy - FOCUS_AREA_HALF),
                clamp(cx + FOCUS_AREA_HALF), clamp(cy + FOCUS_AREA_HALF));
        try {
            // Any running focus is cancelled before parameters change; a RuntimeException from any
            // camera call here is only logged.
            mCamera.cancelAutoFocus();
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Area> areas = new ArrayList<>();
            // 1000 is the highest weight Camera.Area accepts; the single area is used for focus
            // and for metering wherever the camera supports at least one area.
            areas.add(new Camera.Area(area, 1000));
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(areas);
            }
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areas);
            }
            List<String> modes = params.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mCamera.setParameters(params);
            if (mFocusView != null) {
                // Drops a pending hide from an earlier tap so it cannot hide this new frame early.
                mFocusView.removeCallbacks(mHideRunnable);
                mFocusView.showFocus(x, y);
            }
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (mFocusView != null) {
                        mFocusView.setFocused(success);
                        mFocusView.postDelayed(mHideRunnable, HIDE_DELAY);
                    }
                }
            });
        } catch (RuntimeException e) {
            BTLog.e(TAG, "touchToFocus failed: " + e.getMessage());
        }
    }

    public void uninit() {
        if (mFocusView != null) {
            mFocusView.removeCallbacks(mHideRunnable);
            mFocusView.setVisibility(View.GONE);
        }
        mCamera = null;
    }

    private static int clamp(int v) {
        return Math.max(-1000, Math.min(1000, v));
    }
}
