/*
 * State lives in a PhotoEdit that nativeInit binds to the editor's handle. nativeInit returns
 * without binding when the source has no pixels, so later calls need an earlier successful
 * nativeInit. The setters only store values, and nativeApply, nativeProcess and
 * nativeProcessForSave render through PhotoEdit. nativeProcess remembers its two bitmaps, so each
 * draw call renders again into that last output while a stroke is made. nativeEndDraw moves the
 * finished Path into the stroke list.
 */
package com.dw.standin;

import android.graphics.Bitmap;
import android.graphics.Path;

import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TPoint;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TSize;
import com.dw.bcap.photoengine.TPhotoEditor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;

/**
 * Stand-in for the native side of com.dw.bcap.photoengine.TPhotoEditor: keeps the parameters and tools in a
 * PhotoEdit (behind the handle) and makes the output pixels from them with plain pixel operations.
 */
@Implements(TPhotoEditor.class)
public class ShadowTPhotoEditor {
    @RealObject
    private TPhotoEditor mReal;

    private PhotoEdit e() {
        return (PhotoEdit) TNativeHeap.of(mReal);
    }

    @Implementation
    protected void nativeInit(TBitmap srcBitmap, ArrayList<TRect> cropRects) {
        Bitmap pixels = TNativeHeap.pixels(srcBitmap);
        if (pixels == null) {
            return;
        }
        PhotoEdit edit = new PhotoEdit();
        edit.src = srcBitmap;
        PhotoEdit.neutral(edit.fix);
        edit.autoSkin(pixels);
        TNativeHeap.bind(mReal, edit);
    }

    @Implementation
    protected void nativeUninit() {
        TNativeHeap.bind(mReal, null);
    }

    @Implementation
    protected int nativeInitParam() {
        PhotoEdit e = e();
        PhotoEdit.neutral(e.fix);
        PhotoEdit.copy(new TPhotoEditor.TSkinBrightParam(), e.skin);
        e.crop = null;
        e.rotation = 0;
        e.flip = 0;
        e.strokes.clear();
        e.current = null;
        return 0;
    }

    @Implementation
    protected int nativeApply() {
        Bitmap src = TNativeHeap.pixels(e().src);
        if (src == null) {
            return -4;
        }
        e().apply(src);
        return 0;
    }

    @Implementation
    protected int nativeGetOutSize(TSize size) {
        Bitmap src = TNativeHeap.pixels(e().src);
        if (src == null) {
            return -4;
        }
        int[] s = e().outSize(src);
        size.width = s[0];
        size.height = s[1];
        return 0;
    }

    @Implementation
    protected int nativeGetPhotoEnhanceParam(TPhotoEditor.TPhotoFixParam param) {
        PhotoEdit.copy(e().fix, param);
        return 0;
    }

    @Implementation
    protected int nativeSetPhotoEnhanceParam(TPhotoEditor.TPhotoFixParam param) {
        PhotoEdit.copy(param, e().fix);
        return 0;
    }

    @Implementation
    protected int nativeGetSkinBrightParam(TPhotoEditor.TSkinBrightParam param) {
        PhotoEdit.copy(e().skin, param);
        return 0;
    }

    @Implementation
    protected int nativeSetSkinBrightParam(TPhotoEditor.TSkinBrightParam param) {
        PhotoEdit.copy(param, e().skin);
        return 0;
    }

    @Implementation
    protected int nativeProcess(TBitmap srcBitmap, TBitmap dstBitmap) {
        e().shownIn = srcBitmap;
        e().shownOut = dstBitmap;
        return process(srcBitmap, dstBitmap);
    }

    @Implementation
    protected int nativeProcessForSave(TBitmap srcBitmap, TBitmap dstBitmap) {
        return process(srcBitmap, dstBitmap);
    }

    private int process(TBitmap srcBitmap, TBitmap dstBitmap) {
        Bitmap src = TNativeHeap.pixels(srcBitmap);
        Bitmap dst = TNativeHeap.pixels(dstBitmap);
        if (src == null || dst == null) {
            return -2;
        }
        if (src == dst) {
            src = src.copy(Bitmap.Config.ARGB_8888, false);
        }
        e().process(src, dst, srcBitmap != e().src);
        return 0;
    }

    @Implementation
    protected int nativeSelectTools(int tool) {
        PhotoEdit e = e();
        if (e.tool != tool) {
            // another tool: what the last one drew and was not applied is dropped
            e.strokes.clear();
            e.current = null;
            e.focusX = -1;
            e.focusY = -1;
        }
        e.tool = tool;
        return 0;
    }

    @Implementation
    protected int nativeSetCropRect(TRect rect) {
        e().crop = rect.getWidth() > 0 && rect.getHeight() > 0 ? new TRect(rect.left, rect.top, rect.right, rect.bottom) : null;
        return 0;
    }

    @Implementation
    protected int nativeSetFlip(int dir) {
        if (dir < TPhotoEditor.FLIP_NONE || dir > TPhotoEditor.FLIP_VH) {
            return -2;
        }
        e().flip = dir;
        return 0;
    }

    @Implementation
    protected int nativeSetRotation(int angle) {
        if (angle % 90 != 0) {
            return -2;
        }
        e().rotation = ((angle % 360) + 360) % 360;
        return 0;
    }

    @Implementation
    protected int nativeSetFocusAlpha(int alpha) {
        e().focusAlpha = alpha;
        return 0;
    }

    @Implementation
    protected int nativeSetFocusBlurSize(int blurSize) {
        e().focusBlur = blurSize;
        return 0;
    }

    /** The callers pass the inner and outer radius of the sharp area and its centre. */
    @Implementation
    protected int nativeSetFocusParam(int focusType, int focusSize, TPoint pos) {
        PhotoEdit e = e();
        e.focusInner = focusType;
        e.focusOuter = focusSize;
        e.focusX = pos.x;
        e.focusY = pos.y;
        return 0;
    }

    @Implementation
    protected int nativeSetPaintColorAndThickness(int color, int thickness) {
        // rgba -> argb
        e().paintColor = (color >>> 8) | (color << 24);
        e().thickness = thickness;
        return 0;
    }

    @Implementation
    protected int nativeSetPaintMosaicSize(int mosaicSize) {
        e().mosaicSize = mosaicSize;
        return 0;
    }

    @Implementation
    protected int nativeStartDraw(TPoint pos, TRect dirty) {
        PhotoEdit e = e();
        e.current = new Path();
        e.current.moveTo(pos.x, pos.y);
        e.current.lineTo(pos.x + 0.1f, pos.y);
        e.lastX = pos.x;
        e.lastY = pos.y;
        dirty(e, pos, dirty);
        drawn(e);
        return 0;
    }

    @Implementation
    protected int nativeDrawTo(TPoint pos, TRect dirty) {
        PhotoEdit e = e();
        if (e.current == null) {
            return nativeStartDraw(pos, dirty);
        }
        e.current.lineTo(pos.x, pos.y);
        dirty(e, pos, dirty);
        e.lastX = pos.x;
        e.lastY = pos.y;
        drawn(e);
        return 0;
    }

    @Implementation
    protected int nativeEndDraw(TPoint pos, TRect dirty) {
        int r = nativeDrawTo(pos, dirty);
        PhotoEdit e = e();
        if (e.current != null) {
            e.strokes.add(e.current);
            e.current = null;
        }
        return r;
    }

    /** The stroke so far, drawn into the output of the last process (the picture on screen) as it is made. */
    private void drawn(PhotoEdit e) {
        if (e.shownOut != null) {
            process(e.shownIn, e.shownOut);
        }
    }

    /** The area the last segment changed, widened by the brush. */
    private static void dirty(PhotoEdit e, TPoint pos, TRect out) {
        int half = Math.max(1, e.thickness) / 2 + Math.max(0, e.mosaicSize);
        out.left = (int) Math.min(e.lastX, pos.x) - half;
        out.top = (int) Math.min(e.lastY, pos.y) - half;
        out.right = (int) Math.max(e.lastX, pos.x) + half;
        out.bottom = (int) Math.max(e.lastY, pos.y) + half;
    }
}
