package com.dw.devicestandin;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the window system's side of a SurfaceView (the display). Robolectric's ShadowSurfaceView has no
 * surface and never reports one; here, as on a device, the view gets a valid surface once it is attached to a
 * window and laid out (surfaceCreated, then surfaceChanged with its size), and loses it when detached.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewDisplay extends ShadowSurfaceView {
    @RealObject
    private SurfaceView mReal;

    private final DisplayHolder mHolder = new DisplayHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        mReal.post(new Runnable() {
            @Override
            public void run() {
                if (mHolder.mSurface.isValid() || mReal.getWindowToken() == null) {
                    return;
                }
                Surface surface = new Surface(new SurfaceTexture(0));
                mHolder.mSurface = surface.isValid() ? surface : new WindowSurface();
                for (SurfaceHolder.Callback c : mHolder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                    c.surfaceCreated(mHolder);
                }
                for (SurfaceHolder.Callback c : mHolder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                    c.surfaceChanged(mHolder, PixelFormat.RGBA_8888, mReal.getWidth(), mReal.getHeight());
                }
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (mHolder.mSurface.isValid()) {
            for (SurfaceHolder.Callback c : mHolder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                c.surfaceDestroyed(mHolder);
            }
            mHolder.mSurface.release();
        }
    }

    private static Surface released(Surface s) {
        s.release();
        return s;
    }

    /** Under GraphicsMode NATIVE a SurfaceTexture gives no native surface: the window's surface is then this one. */
    private static class WindowSurface extends Surface {
        private boolean mValid = true;

        @Override
        public boolean isValid() {
            return mValid;
        }

        @Override
        public void release() {
            mValid = false;
        }
    }

    private class DisplayHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        /** As on a device the holder always has a Surface; it is valid only while the window gives one. */
        Surface mSurface = released(new Surface(new SurfaceTexture(0)));

        @Override
        public Surface getSurface() {
            return mSurface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, mReal.getWidth(), mReal.getHeight());
        }
    }
}
