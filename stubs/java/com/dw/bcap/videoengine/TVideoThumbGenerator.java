package com.dw.bcap.videoengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dw.bcap.base.TException;
import com.dw.standin.Mp4Media;

import java.io.IOException;

/**
 * Stand-in for the native engine's video thumbnail generator (libbcap): for each requested time it calls back,
 * on a worker thread, with that time, a bitmap of the asked size and whether the time lies in the video.
 * The host has no video decoder, so the picture is a plain card showing the time (mm:ss) instead of the frame.
 */
public class TVideoThumbGenerator {
    public interface ThumbnailCallBack {
        void thumbnail(Bitmap bitmap, long requestTime, boolean success);
    }

    private String mPath;
    private int mWidth;
    private int mHeight;
    private int mDuration;
    private volatile boolean mCancelled;

    public TVideoThumbGenerator() {
    }

    public void init(String path, int width, int height) throws TException {
        if (path == null || width <= 0 || height <= 0) {
            throw TException.invalidParamException();
        }
        try {
            Mp4Media.Info info = Mp4Media.info(path);
            if (!info.hasVideo) {
                throw TException.invalidParamException();
            }
            mDuration = info.durationMs;
        } catch (IOException e) {
            throw TException.initException();
        } catch (RuntimeException e) {
            throw TException.initException();
        }
        mPath = path;
        mWidth = width;
        mHeight = height;
    }

    public void generateThumbAsynchronouslyForTimes(final long[] times, final ThumbnailCallBack callBack)
            throws TException {
        if (mPath == null) {
            throw TException.notInitException();
        }
        if (times == null || callBack == null) {
            throw TException.invalidParamException();
        }
        mCancelled = false;
        Thread worker = new Thread("TVideoThumbGenerator") {
            @Override
            public void run() {
                for (long t : times) {
                    if (mCancelled) {
                        return;
                    }
                    boolean ok = t >= 0 && t <= mDuration;
                    callBack.thumbnail(ok ? card(mWidth, mHeight, t) : null, t, ok);
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
    }

    /** The plain card standing for the frame at ms: its time on a dark ground (also the frame reader stand-in's). */
    public static Bitmap card(int width, int height, long ms) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.DKGRAY);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(Math.max(8, height / 4));
        p.setTextAlign(Paint.Align.CENTER);
        long s = ms / 1000;
        c.drawText(String.format("%02d:%02d", s / 60, s % 60), width / 2f, height / 2f, p);
        return b;
    }

    public void cancel() {
        mCancelled = true;
    }

    public void uninit() {
        mCancelled = true;
        mPath = null;
    }
}
