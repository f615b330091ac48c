/*
 * Each method is static and uses Android's BitmapFactory, ExifInterface and Bitmap.compress.
 * Errors come back as -1 for an unreadable or unwritable file and -2 for a TBitmap without pixels.
 * Any EXIF orientation other than the three plain turns, mirrored ones included, counts as 0.
 */
package com.dw.standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;

import com.dw.bcap.base.TBitmap;
import com.dw.bcap.photoengine.TImageInfo;
import com.dw.bcap.photoengine.TImageUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the native side of com.dw.bcap.photoengine.TImageUtils: image size and EXIF orientation of a
 * file, decoding a jpg/png/svg into a TBitmap at that bitmap's size, saving a TBitmap as JPEG.
 */
@Implements(TImageUtils.class)
public class ShadowTImageUtils {
    private static final int JPEG_QUALITY = 95;

    @Implementation
    protected static int nativeGetImageInfo(String file, TImageInfo info) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Images.decode(file, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return -1;
        }
        ReflectionHelpers.setField(info, "mImageWidth", opts.outWidth);
        ReflectionHelpers.setField(info, "mImageHeight", opts.outHeight);
        ReflectionHelpers.setField(info, "mOrientation", nativeGetImageOrientation(file));
        return 0;
    }

    @Implementation
    protected static int nativeGetImageOrientation(String file) {
        try {
            int o = new ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
            return 0;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static int nativeLoadFile2TBitmap(String file, TBitmap bitmap) {
        Bitmap target = TNativeHeap.pixels(bitmap);
        if (target == null) {
            return -2;
        }
        Bitmap decoded = Images.load(file, target.getWidth(), target.getHeight());
        if (decoded == null) {
            return -1;
        }
        target.eraseColor(0);
        new Canvas(target).drawBitmap(decoded, 0, 0, null);
        return 0;
    }

    @Implementation
    protected static int nativeSaveTBitmap2File(TBitmap bitmap, String file) {
        Bitmap pixels = TNativeHeap.pixels(bitmap);
        if (pixels == null) {
            return -2;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return pixels.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }
}
