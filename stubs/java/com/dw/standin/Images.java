package com.dw.standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the native engine's image decoder (libbcap): jpg/png through BitmapFactory, svg through
 * SvgLite; scaled to the asked size.
 */
public final class Images {
    private Images() {
    }

    /** Decodes a file; width/height <= 0 keeps its own size. Null when it can't be read. */
    public static Bitmap load(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        if (path.toLowerCase().endsWith(".svg")) {
            return SvgLite.render(path, width, height);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (width > 0 && height > 0) {
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            opts.inSampleSize = sample;
        }
        Bitmap decoded = decode(path, opts);
        if (decoded == null) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            return decoded.copy(Bitmap.Config.ARGB_8888, true);
        }
        return scaleInto(decoded, width, height);
    }

    /** BitmapFactory.decodeStream on the file (decodeFile's descriptor handling needs java.io opened on Java 17). */
    public static Bitmap decode(String path, BitmapFactory.Options opts) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }

    /** src stretched into a new width x height ARGB bitmap. */
    public static Bitmap scaleInto(Bitmap src, int width, int height) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
