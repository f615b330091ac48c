/*
 * Image width, height and orientation; the fields and constructor are package-private, so only
 * this package fills them.
 */
package com.dw.bcap.photoengine;

/** 图像文件信息, 由 TImageUtils.getImageInfo 填充 */
public class TImageInfo {
    int mImageWidth;
    int mImageHeight;
    int mOrientation;

    TImageInfo() {
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public int getOrientation() {
        return mOrientation;
    }
}
