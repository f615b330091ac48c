package com.dw.bcap.videoengine;

import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRect;

/**
 * Stand-in for the native engine's display context (libbcap): the output size and the surface
 * (SurfaceHolder, SurfaceTexture, or null for offscreen work) a stream or player draws on.
 */
public class TDisplayContext {
    private final int mWidth;
    private final int mHeight;
    Object mSurface;

    private TDisplayContext(int width, int height, Object surface) {
        mWidth = width;
        mHeight = height;
        mSurface = surface;
    }

    public static TDisplayContext newInstance(TRect rect, Object surface) throws TException {
        if (rect == null || rect.getWidth() <= 0 || rect.getHeight() <= 0) {
            throw TException.invalidParamException();
        }
        return new TDisplayContext(rect.getWidth(), rect.getHeight(), surface);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
