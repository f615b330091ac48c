package com.dw.bcap.videoengine;

import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TException;

/** Stand-in for the native engine's render target (libbcap): a TBitmap that a stream renders into. */
public class TRunTimeTarget {
    TBitmap mBitmap;

    public TRunTimeTarget() {
    }

    public void initBitmapTarget(TBitmap bitmap) throws TException {
        if (bitmap == null || !bitmap.isValid()) {
            throw TException.invalidParamException();
        }
        mBitmap = bitmap;
    }

    public void unInit() {
        mBitmap = null;
    }
}
