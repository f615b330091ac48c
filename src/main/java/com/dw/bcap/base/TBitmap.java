/*
 * Wraps a native image held through mNativeHandle. The alloc methods create that image from a size
 * and color space or from an Android Bitmap, the query and transform methods need a nonzero
 * handle, and free releases it. rotate, rotateCropFlip and copy each return a new TBitmap filled
 * by native code, so every result has its own handle and must be freed on its own. copy and
 * toAndroidBitmap accept only TColorSpace.TPAF_RGB32_B8G8R8A8, and toAndroidBitmap pairs it with
 * an ARGB_8888 Bitmap.
 */
package com.dw.bcap.base;

import android.graphics.Bitmap;

/** 位图类.
 * 
 * <p>部分函数有固定的颜色空间，如copy()与toAndroidBitmap()要求颜色空间为TColorSpace.TPAF_RGB32_B8G8R8A8
 * 
 */
public final class TBitmap {

    /** 无镜像 */
    public final static int BMP_FLIP_NONE = 0x0;
    /** 水平镜像 */
    public final static int BMP_FLIP_HORI = 0x1;
    /** 垂直镜像 */
    public final static int BMP_FLIP_VERT = 0x2;

    /** 本地Bitmap实例句柄 */
    private long mNativeHandle;

    /** 共享Android bitmap表示 */
    private boolean mShare;

    /** Android bitmap */
    private Bitmap mShareBitmap;

    /**
     * 申请内部数据内存
     * 
     * @param width
     *            图像宽度
     * @param height
     *            图像高度
     * @param colorSpace
     *            图像颜色空间
     * @throws TException
     *             函数执行失败
     */
    public void alloc(int width, int height, int colorSpace) throws TException {
        // Every TColorSpace constant is positive, so zero or a negative value cannot name a
        // format; the -1 that getColorSpace returns for an empty bitmap is rejected here too.
        if (width <= 0 || height <= 0 || colorSpace <= 0) {
            throw TException.invalidParamException();
        }

        // No Java code assigns mNativeHandle, so it is read back after the native call, and a zero
        // left there means the native image was not created.
        nativeAlloc(width, height, colorSpace);
        if (0 == mNativeHandle) {
            throw TException.initException();
        }
    }

    /**
     * 将Android bitmap转换为Java bitmap. 等同于alloc(bitmap, false)
     * 
     * @throws TException
     *             函数执行失败
     */
    public void alloc(Bitmap bitmap) throws TException {
		// With shared false the Android Bitmap is not kept, so a later free() will not recycle it.
		alloc(bitmap, false);
	}
    
    /**
     * 将Android bitmap转换为Java bitmap
     * 
     * <p>该函数将Android bitmap转换为Java层使用的TBitmap.
     * 共享时会保存Android层的Bitmap，并在free(true)时将其recycle。
     * 
     * @param bitmap
     *            Android Bitmap
     * @param shared
     *            是否共享表示传递
     * @throws TException
     *             方法调用异常
     */
    public void alloc(Bitmap bitmap, boolean shared) throws TException {
        // A recycled Bitmap has no pixel data left, so it is refused before anything reaches
        // native code.
        if (null == bitmap || bitmap.isRecycled()) {
            throw TException.invalidParamException();
        }
        nativeAlloc2(bitmap, shared);

        if (0 == mNativeHandle) {
            throw TException.initException();
        }

        // Only a shared conversion keeps the Bitmap reference, which lets free(true) recycle it
        // later; otherwise the caller still owns the Bitmap.
        mShare = shared;
        if (mShare) mShareBitmap = bitmap;
    }

    /** 拷贝图像 */
    public TBitmap copy() throws TException {
        if (!isValid()) {
            throw TException.notInitException();
        }
        if (getColorSpace() != TColorSpace.TPAF_RGB32_B8G8R8A8) {
            throw TException.invalidParamException();
        }

        // The new instance starts with a zero handle and nativeCopy fills it. A handle still zero
        // afterwards means the copy failed, and that is reported by returning null rather than by
        // throwing.
        TBitmap dstBitmap = new TBitmap();
        nativeCopy(dstBitmap);
        if (!dstBitmap.isValid()) {
            return null;
        }
        return dstBitmap;
    }

    /**
     * 释放图像数据. 等同于free(true);
     */
    public void free() {
        free(true);
    }

    /**
     * 释放图像数据
     * 
     * @param freeShared
     *            是否释放共享来源
     */
    public void free(boolean freeShared) {
    	// On an instance that was never allocated nothing is passed to native code; the shared
    	// flag tells the native release how the buffer was obtained.
    	if (0 != mNativeHandle) {
            nativeFree(mShare);
    	}

        // free(false) releases only the native side and leaves a shared Android Bitmap usable.
        // free(true) also recycles it and drops the reference, so a second call does not recycle
        // it again.
        if (freeShared && mShare && (mShareBitmap != null)
                && (!mShareBitmap.isRecycled())) {
            mShareBitmap.recycle();
            mShareBitmap = null;
        }
    }

    /** 获取图像颜色空间 */
    public int getColorSpace() {
        // -1 matches no TColorSpace constant, so comparing it with any format gives false.
        if (0 == mNativeHandle) {
            return -1;
        }
        return nativeGetColorSpace();
    }

    /** 获取图像的尺寸 */
    public TSize getDimension() {
        if (0 == mNativeHandle) {
            // 返回一个无效的尺寸
            return new TSize(-1, -1);
        }
        return nativeGetDimension();
    }

    /** 判断该类实例是否可用 */
    public boolean isValid() {
        return (0 != mNativeHandle);
    }

    /**
     * 旋转图像
     * 
     * @param angle
     *            旋转角度
     * @return 旋转的图像
     * @throws TException
     *             函数执行失败
     */
    public TBitmap rotate(int angle) throws TException {
        // A missing handle is reported as an invalid parameter, the angle goes to native code
        // unchecked, and a nonzero native return code becomes the thrown exception.
        if (0 == mNativeHandle) {
            throw TException.invalidParamException();
        }

        TBitmap bitmap = new TBitmap();
        int retval = nativeRotate(angle, bitmap);
        if (retval != 0) {
            throw TException.exception(retval);
        }
        return bitmap;
    }

    /**
     * 旋转、裁剪、镜像
     * 
     * @param src
     *            源图像区域
     * @param dstRect
     *            目标图像区域
     * @param angle
     *            旋转的角度. 必须是90的倍数
     * @param flip
     *            0:none. 1:horizontal mirror. 2: vertical mirror
     * @return 结果图像
     * @throws TException
     *             参数无效或函数执行失败
     */
    public TBitmap rotateCropFlip(TRect src, TRect dstRect, int angle, int flip)
            throws TException {
        if (0 == mNativeHandle) {
            throw TException.invalidParamException();
        }
        // The modulo check also passes negative multiples, so -90 and 270 are both accepted.
        if (src == null || dstRect == null || (angle % 90) != 0) {
            throw TException.invalidParamException();
        }
        if (flip < BMP_FLIP_NONE || flip > BMP_FLIP_VERT) {
            throw TException.invalidParamException();
        }

        int dstWidth = dstRect.getWidth();
        int dstHeight = dstRect.getHeight();
        if (dstWidth <= 0 || dstHeight <= 0) {
            throw TException.invalidParamException();
        }

        TBitmap dstBitmap = new TBitmap();
        // 若角度为180的倍数，则直接使用dstRect的宽度、高度；
        // 否则需要调换宽度、高度
        if ((angle % 180) != 0) {
            int i = dstWidth;
            dstWidth = dstHeight;
            dstHeight = i;
        }
        // For a dstRect 100 wide and 50 high, an angle of 90 or -270 (-270 % 180 is -90) allocates
        // 50x100, while 180 keeps 100x50. The result takes this bitmap's color space.
        dstBitmap.alloc(dstWidth, dstHeight, getColorSpace());

        int retval = nativeRotateCropFlip(src, dstRect, angle, flip, dstBitmap);
        if (retval != 0) {
            // The preallocated result is freed before throwing, so a failed transform leaves no
            // native image behind.
            dstBitmap.free();
            throw TException.exception(retval);
        }
        return dstBitmap;
    }

    /**
     * 将TBitmap转换为Java的Bitmap
     * 
     * @return 成功时返回Android bitmap实例，否则抛出异常
     * @throws TException
     *             函数执行失败
     */
    public Bitmap toAndroidBitmap() throws TException {
        if (0 == mNativeHandle) {
            throw TException.invalidParamException();
        }
        // Only this layout is converted, because it fills the ARGB_8888 Bitmap created below.
        if (getColorSpace() != TColorSpace.TPAF_RGB32_B8G8R8A8) {
            throw TException.invalidParamException();
        }

        TSize size = getDimension();
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height,
                Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            throw TException.exception("create android bitmap exception!!!");
        }

        int retval = nativeToAndroidBitmap(bitmap);
        if (retval != 0) {
            // The caller never receives the Bitmap made above, so it is recycled here when the
            // native fill fails.
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
            throw TException.exception(retval);
        }
        return bitmap;
    }

    native void nativeAlloc(int width, int height, int colorSpace);

    native void nativeAlloc2(Bitmap bitmap, boolean bShare);

    native void nativeCopy(TBitmap bitmap);

    native void nativeFree(boolean shared);

    native int nativeGetColorSpace();

    native TSize nativeGetDimension();

    native int nativeRotate(int angle, TBitmap bitmap);

    native int nativeRotateCropFlip(TRect src, TRect dst, int angle,
            int flip, TBitmap bitmap);

    native int nativeToAndroidBitmap(Bitmap bitmap);
}
