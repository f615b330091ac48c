package com.dw.bcap.videoengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.dw.bcap.base.TException;

import java.io.File;

/**
 * Stand-in for the native engine's filter (libbcap TFilter): reads a `filter` descriptor (JSON, see TTheme)
 * and applies it to pixels as a colour matrix, tint and vignette, blended with the original by the intensity.
 */
public class TFilter {
    /** Gson form of the descriptor */
    static class Desc {
        float[] colorMatrix;
        int saturation;
        int brightness;
        int contrast;
        String tint;
        int vignette;
    }

    private Desc mDesc;
    private String mPath;
    private int mIntensity = 100;

    public TFilter() {
    }

    public void init(String filterFilePath, int multiRender) throws TException {
        if (mDesc != null) {
            throw TException.reInitException();
        }
        if (filterFilePath == null) {
            throw TException.invalidParamException();
        }
        File file = new File(filterFilePath);
        if (file.isDirectory()) {
            file = new File(file, "filter");
        }
        Desc desc = TTheme.readJson(file, Desc.class);
        if (desc == null) {
            throw TException.initException();
        }
        mDesc = desc;
        mPath = file.getAbsolutePath();
    }

    public void setFilterIntensity(int intensity) throws TException {
        if (mDesc == null) {
            throw TException.notInitException();
        }
        mIntensity = Math.max(0, Math.min(100, intensity));
    }

    public void unInit() {
        mDesc = null;
    }

    String getPath() {
        return mPath;
    }

    /** Draws src filtered into a new bitmap of the same size. */
    Bitmap apply(Bitmap src) {
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        if (mDesc == null || mIntensity == 0) {
            return out;
        }
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix()));
        paint.setAlpha(mIntensity * 255 / 100);
        canvas.drawBitmap(src, 0, 0, paint);
        if (mDesc.tint != null) {
            int tint = Color.parseColor(mDesc.tint);
            int a = Color.alpha(tint) * mIntensity / 100;
            canvas.drawColor(Color.argb(a, Color.red(tint), Color.green(tint), Color.blue(tint)));
        }
        if (mDesc.vignette > 0) {
            int a = 255 * mDesc.vignette / 100 * mIntensity / 100;
            float cx = out.getWidth() / 2f;
            float cy = out.getHeight() / 2f;
            float r = (float) Math.hypot(cx, cy);
            Paint v = new Paint();
            v.setShader(new RadialGradient(cx, cy, Math.max(r, 1), new int[] {0, 0, Color.argb(a, 0, 0, 0)},
                    new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, out.getWidth(), out.getHeight(), v);
        }
        return out;
    }

    private ColorMatrix matrix() {
        ColorMatrix cm = new ColorMatrix();
        if (mDesc.colorMatrix != null && mDesc.colorMatrix.length == 20) {
            cm.set(mDesc.colorMatrix);
        }
        if (mDesc.saturation != 0) {
            ColorMatrix s = new ColorMatrix();
            s.setSaturation(1f + mDesc.saturation / 100f);
            cm.postConcat(s);
        }
        if (mDesc.contrast != 0 || mDesc.brightness != 0) {
            float c = 1f + mDesc.contrast / 100f;
            float b = mDesc.brightness * 255f / 200f + 128f * (1f - c);
            cm.postConcat(new ColorMatrix(new float[] {
                    c, 0, 0, 0, b,
                    0, c, 0, 0, b,
                    0, 0, c, 0, b,
                    0, 0, 0, 1, 0}));
        }
        return cm;
    }
}
