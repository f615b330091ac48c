package com.dw.bcap.videoengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;

import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRectF;
import com.dw.devicestandin.ShadowTextureViewDisplay;
import com.dw.standin.Images;
import com.dw.standin.TNativeHeap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine's photo render stream (libbcap TRunTimeStream): draws the processed photo
 * data (track 0 = the base picture, track 4 = a photo in theme window `index`) with the assembler's theme
 * (windows, masks, cover frame), filters, decorations and text pictures into a TBitmap, on the CPU
 * through android.graphics. A picture drawn for a display whose surface is a SurfaceTexture is posted to it whole
 * (the TextureView display stand-in), so the view that shows the texture shows it.
 */
public class TRunTimeStream {
    /** One input of the stream. */
    public static class TRunTimeData {
        public TBitmap bitmap;
        public int track;
        public TRectF bindRect;
        public TRectF updateRect;
        public int rotation;
        public int flip;
        public int index;
        public TFilter filter;

        public TRunTimeData() {
        }
    }

    private TDisplayContext mDisplay;
    private TAssembler mAssembler;
    private final List<TRunTimeData> mData = new ArrayList<TRunTimeData>();
    private boolean mSuspended;

    public TRunTimeStream() {
    }

    public void init(TDisplayContext display) throws TException {
        if (mDisplay != null) {
            throw TException.reInitException();
        }
        if (display == null) {
            throw TException.invalidParamException();
        }
        mDisplay = display;
    }

    /** Returns the previous assembler. */
    public TAssembler setAssembler(TAssembler assembler) throws TException {
        if (mDisplay == null) {
            throw TException.notInitException();
        }
        TAssembler old = mAssembler;
        mAssembler = assembler;
        return old;
    }

    public void process(List<TRunTimeData> data) throws TException {
        process(0, data);
    }

    public void process(int mode, List<TRunTimeData> data) throws TException {
        if (mDisplay == null) {
            throw TException.notInitException();
        }
        if (data == null) {
            throw TException.invalidParamException();
        }
        mData.clear();
        mData.addAll(data);
        if (!mSuspended && mDisplay.mSurface != null) {
            Bitmap screen = Bitmap.createBitmap(mDisplay.getWidth(), mDisplay.getHeight(), Bitmap.Config.ARGB_8888);
            draw(screen);
            if (mDisplay.mSurface instanceof SurfaceTexture) {
                ShadowTextureViewDisplay.post((SurfaceTexture) mDisplay.mSurface, screen);
            }
        }
    }

    public void render2Target(TRunTimeTarget target) throws TException {
        if (mDisplay == null) {
            throw TException.notInitException();
        }
        Bitmap out = target == null ? null : TNativeHeap.pixels(target.mBitmap);
        if (out == null) {
            throw TException.invalidParamException();
        }
        draw(out);
    }

    public void suspend() throws TException {
        mSuspended = true;
    }

    public void resume(Object surface) throws TException {
        if (mDisplay != null) {
            mDisplay.mSurface = surface;
        }
        mSuspended = false;
    }

    public void unInit() {
        mDisplay = null;
        mAssembler = null;
        mData.clear();
    }

    private void draw(Bitmap out) {
        int w = out.getWidth();
        int h = out.getHeight();
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
        TTimeline timeline = mAssembler == null ? null : TTimeline.of(mAssembler);
        TAspectInfo windows = null;
        if (timeline != null) {
            TFrame f = timeline.getFrame(6);
            windows = f == null ? null : f.mTemplate.aspectFor(w, h);
        }
        for (TRunTimeData d : mData) {
            if (d.track == 0 && d.bitmap != null && d.bitmap.isValid()) {
                drawFill(canvas, prepare(d), new RectF(0, 0, w, h), null);
            }
        }
        if (windows != null && windows.windowList != null) {
            for (TMediaWindow win : windows.windowList) {
                RectF rect = place(win.rect, 0, 0, w, h);
                for (TRunTimeData d : mData) {
                    if (d.track == 4 && d.index == win.index && d.bitmap != null && d.bitmap.isValid()) {
                        drawFill(canvas, prepare(d), rect, win.mask);
                    }
                }
            }
        }
        if (timeline != null) {
            for (TFilter filter : timeline.filters()) {
                Bitmap filtered = filter.apply(out);
                canvas.drawBitmap(filtered, 0, 0, null);
            }
        }
        if (windows != null && windows.frame != null) {
            Bitmap cover = Images.load(windows.frame, w, h);
            if (cover != null) {
                canvas.drawBitmap(cover, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
        }
        if (timeline != null) {
            for (TFrame f : timeline.frames()) {
                drawFrame(canvas, f, w, h);
            }
        }
    }

    /** A decoration (type 5) or text (type 3) frame. */
    private void drawFrame(Canvas canvas, TFrame f, int w, int h) {
        int type;
        try {
            type = f.getFrameType();
        } catch (TException e) {
            return;
        }
        if (type != TFrame.TYPE_DECORATION && type != TFrame.TYPE_TEXT) {
            return;
        }
        if (f.mTemplate != null) {
            TAspectInfo aspect = f.mTemplate.aspectFor(w, h);
            if (aspect == null || aspect.windowList == null) {
                return;
            }
            String dir = null;
            for (TMediaWindow win : aspect.windowList) {
                RectF rect = place(win.rect, 0, 0, w, h);
                if (f.mRect != null) {
                    rect = frameRect(f, w, h);
                }
                TBitmap text = f.mBitmaps.get(win.index);
                if (type == TFrame.TYPE_TEXT && text != null && text.isValid()) {
                    drawIn(canvas, TNativeHeap.pixels(text), rect, f);
                }
                if (type == TFrame.TYPE_DECORATION && win.imageList != null) {
                    if (dir == null && mAssembler != null && TTimeline.of(mAssembler) != null
                            && TTimeline.of(mAssembler).mTheme != null) {
                        dir = TTimeline.of(mAssembler).mTheme.dir();
                    }
                    for (TMediaImage image : win.imageList) {
                        RectF r = place(image.rtLocation, rect.left, rect.top, rect.width(), rect.height());
                        Bitmap b = Images.load(TTheme.resolve(dir, image.filePath),
                                Math.max(1, (int) r.width()), Math.max(1, (int) r.height()));
                        drawIn(canvas, b, r, f);
                    }
                }
            }
            return;
        }
        if (f.mRect == null) {
            return;
        }
        RectF rect = frameRect(f, w, h);
        if (type == TFrame.TYPE_TEXT) {
            TBitmap text = f.mBitmaps.get(0);
            if (text != null && text.isValid()) {
                drawIn(canvas, TNativeHeap.pixels(text), rect, f);
            }
        } else {
            String image = f.mSourcePath;
            TSticker sticker = TSticker.createSticker(image);
            if (sticker != null) {
                image = sticker.image;
            }
            drawIn(canvas, Images.load(image, Math.max(1, (int) rect.width()), Math.max(1, (int) rect.height())),
                    rect, f);
        }
    }

    private static RectF frameRect(TFrame f, int w, int h) {
        float sx = f.mBase != null && f.mBase.width > 0 ? (float) w / f.mBase.width : 1f;
        float sy = f.mBase != null && f.mBase.height > 0 ? (float) h / f.mBase.height : 1f;
        return new RectF(f.mRect.left * sx, f.mRect.top * sy, f.mRect.right * sx, f.mRect.bottom * sy);
    }

    /** b stretched into rect, turned and mirrored about the rect's centre as the frame says. */
    private static void drawIn(Canvas canvas, Bitmap b, RectF rect, TFrame f) {
        if (b == null) {
            return;
        }
        canvas.save();
        canvas.rotate(f.mRotation, rect.centerX(), rect.centerY());
        canvas.scale(f.mFlipH ? -1 : 1, f.mFlipV ? -1 : 1, rect.centerX(), rect.centerY());
        canvas.drawBitmap(b, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    /** The data's picture: turned, then mirrored (as the editor previews it), cut to bindRect (pixels) and filtered. */
    private static Bitmap prepare(TRunTimeData d) {
        Bitmap src = TNativeHeap.pixels(d.bitmap);
        Matrix m = new Matrix();
        if (d.rotation % 360 != 0) {
            m.postRotate(d.rotation);
        }
        if ((d.flip & 1) != 0) {
            m.postScale(-1, 1);
        }
        if ((d.flip & 2) != 0) {
            m.postScale(1, -1);
        }
        Bitmap b = m.isIdentity() ? src : Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        TRectF r = d.bindRect;
        if (r != null && r.getWidth() >= 1 && r.getHeight() >= 1) {
            Bitmap cut = Bitmap.createBitmap(Math.round(r.getWidth()), Math.round(r.getHeight()),
                    Bitmap.Config.ARGB_8888);
            new Canvas(cut).drawBitmap(b, -r.left, -r.top, new Paint(Paint.FILTER_BITMAP_FLAG));
            b = cut;
        }
        if (d.filter != null) {
            b = d.filter.apply(b);
        }
        return b;
    }

    /** b scaled to cover rect (centre crop), shaped by the mask's alpha when there is one. */
    private static void drawFill(Canvas canvas, Bitmap b, RectF rect, String mask) {
        float scale = Math.max(rect.width() / b.getWidth(), rect.height() / b.getHeight());
        float sw = rect.width() / scale;
        float sh = rect.height() / scale;
        float sl = (b.getWidth() - sw) / 2f;
        float st = (b.getHeight() - sh) / 2f;
        Rect src = new Rect(Math.round(sl), Math.round(st), Math.round(sl + sw), Math.round(st + sh));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap maskBmp = mask == null ? null
                : Images.load(mask, Math.max(1, Math.round(rect.width())), Math.max(1, Math.round(rect.height())));
        if (maskBmp == null) {
            canvas.drawBitmap(b, src, rect, paint);
            return;
        }
        Bitmap cell = Bitmap.createBitmap(maskBmp.getWidth(), maskBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(cell);
        c.drawBitmap(b, src, new RectF(0, 0, cell.getWidth(), cell.getHeight()), paint);
        Paint in = new Paint();
        in.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(maskBmp, 0, 0, in);
        canvas.drawBitmap(cell, null, rect, paint);
    }

    private static RectF place(TRectF rel, float left, float top, float width, float height) {
        if (rel == null) {
            return new RectF(left, top, left + width, top + height);
        }
        return new RectF(left + rel.left * width, top + rel.top * height, left + rel.right * width,
                top + rel.bottom * height);
    }
}
