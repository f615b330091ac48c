/*
 * Pixels are kept in TNativeHeap under each TBitmap's handle and are dropped by nativeFree.
 * nativeAlloc ignores colorSpace, and nativeGetColorSpace returns TPAF_RGB32_B8G8R8A8 whatever was
 * asked. nativeAlloc2 keeps the caller's Bitmap only when share is set and it is already mutable
 * ARGB_8888; otherwise it keeps a copy. nativeRotateCropFlip scales the result to fill the whole
 * out bitmap and ignores dst.
 */
package com.dw.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TColorSpace;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TSize;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native side of com.dw.bcap.base.TBitmap: each TBitmap holds an ARGB_8888
 * android.graphics.Bitmap (in TNativeHeap) and every operation is done on its pixels.
 */
@Implements(TBitmap.class)
public class ShadowTBitmap {
    @RealObject
    private TBitmap mReal;

    @Implementation
    protected void nativeAlloc(int width, int height, int colorSpace) {
        TNativeHeap.bind(mReal, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    @Implementation
    protected void nativeAlloc2(Bitmap bitmap, boolean share) {
        Bitmap pixels = bitmap;
        if (!share || bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !bitmap.isMutable()) {
            pixels = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        TNativeHeap.bind(mReal, pixels);
    }

    @Implementation
    protected void nativeCopy(TBitmap dst) {
        Bitmap src = TNativeHeap.pixels(mReal);
        TNativeHeap.bind(dst, src.copy(Bitmap.Config.ARGB_8888, true));
    }

    @Implementation
    protected void nativeFree(boolean shared) {
        TNativeHeap.bind(mReal, null);
    }

    @Implementation
    protected int nativeGetColorSpace() {
        return TColorSpace.TPAF_RGB32_B8G8R8A8;
    }

    @Implementation
    protected TSize nativeGetDimension() {
        Bitmap b = TNativeHeap.pixels(mReal);
        return new TSize(b.getWidth(), b.getHeight());
    }

    @Implementation
    protected int nativeRotate(int angle, TBitmap out) {
        if (angle % 90 != 0) {
            return -2;
        }
        Bitmap src = TNativeHeap.pixels(mReal);
        Matrix m = new Matrix();
        m.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
        TNativeHeap.bind(out, rotated.copy(Bitmap.Config.ARGB_8888, true));
        return 0;
    }

    /** Crops src (in this bitmap), rotates by angle, mirrors by flip and draws the result into out. */
    @Implementation
    protected int nativeRotateCropFlip(TRect src, TRect dst, int angle, int flip, TBitmap out) {
        Bitmap in = TNativeHeap.pixels(mReal);
        Bitmap target = TNativeHeap.pixels(out);
        if (in == null || target == null || src.getWidth() <= 0 || src.getHeight() <= 0) {
            return -2;
        }
        Rect s = new Rect(src.left, src.top, src.right, src.bottom);
        Matrix m = new Matrix();
        // crop to origin, flip, rotate about the origin, then move into the target
        m.postTranslate(-s.left, -s.top);
        if ((flip & TBitmap.BMP_FLIP_HORI) != 0) {
            m.postScale(-1, 1, s.width() / 2f, 0);
        }
        if ((flip & TBitmap.BMP_FLIP_VERT) != 0) {
            m.postScale(1, -1, 0, s.height() / 2f);
        }
        m.postRotate(angle, s.width() / 2f, s.height() / 2f);
        boolean swap = (angle % 180) != 0;
        float rw = swap ? s.height() : s.width();
        float rh = swap ? s.width() : s.height();
        m.postTranslate((rw - s.width()) / 2f, (rh - s.height()) / 2f);
        m.postScale(target.getWidth() / rw, target.getHeight() / rh);
        Canvas canvas = new Canvas(target);
        canvas.save();
        canvas.clipRect(0, 0, target.getWidth(), target.getHeight());
        Bitmap part = Bitmap.createBitmap(in, s.left, s.top, s.width(), s.height());
        Matrix pm = new Matrix(m);
        pm.preTranslate(s.left, s.top);
        canvas.drawBitmap(part, pm, new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
        return 0;
    }

    @Implementation
    protected int nativeToAndroidBitmap(Bitmap bitmap) {
        Bitmap src = TNativeHeap.pixels(mReal);
        if (src == null || bitmap.getWidth() != src.getWidth() || bitmap.getHeight() != src.getHeight()) {
            return -2;
        }
        int[] px = new int[src.getWidth() * src.getHeight()];
        src.getPixels(px, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        bitmap.setPixels(px, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        return 0;
    }
}
