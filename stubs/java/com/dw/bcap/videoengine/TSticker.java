package com.dw.bcap.videoengine;

import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.base.TSize;

import java.io.File;

/**
 * Stand-in for the native engine's sticker (libbcap TSticker): reads a `ttList` descriptor (JSON, see TTheme).
 * type 3 = text sticker, 5 = picture sticker; path = the ttList file.
 */
public class TSticker {
    public long id;
    public int type;
    public String path;
    /** the sticker picture, resolved to an absolute path */
    public String image;
    public int fillMode;
    public int alignment;
    public TRectF locationRect;
    public TMediaText mediaText;

    /** Reads a sticker descriptor; null when it is missing or not one. */
    public static TSticker createSticker(String ttListPath) {
        if (ttListPath == null) {
            return null;
        }
        File file = new File(ttListPath);
        TSticker sticker = TTheme.readJson(file, TSticker.class);
        if (sticker == null) {
            return null;
        }
        File dir = file.getParentFile();
        sticker.path = file.getAbsolutePath();
        if (sticker.image == null && dir != null) {
            String[] names = dir.list();
            if (names != null) {
                for (String name : names) {
                    if (name.endsWith(".png") || name.endsWith(".svg")) {
                        sticker.image = name;
                        break;
                    }
                }
            }
        }
        sticker.image = TTheme.resolve(dir == null ? null : dir.getPath(), sticker.image);
        if (sticker.locationRect == null) {
            sticker.locationRect = new TRectF(0.25f, 0.25f, 0.75f, 0.75f);
        }
        return sticker;
    }

    /**
     * The sticker's rect on a display: the relative location scaled to it. fillMode 1 keeps a square
     * picture's aspect inside that rect, placed by alignment (0 centre, 1 left/top, 2 right/bottom).
     */
    public static TRect calcRealRect(TRectF loc, TSize disp, int fillMode, int alignment) throws TException {
        if (loc == null || disp == null || disp.width <= 0 || disp.height <= 0) {
            throw TException.invalidParamException();
        }
        int l = Math.round(loc.left * disp.width);
        int t = Math.round(loc.top * disp.height);
        int r = Math.round(loc.right * disp.width);
        int b = Math.round(loc.bottom * disp.height);
        if (fillMode == 1) {
            int side = Math.min(r - l, b - t);
            int dx = (r - l) - side;
            int dy = (b - t) - side;
            int ox = alignment == 1 ? 0 : alignment == 2 ? dx : dx / 2;
            int oy = alignment == 1 ? 0 : alignment == 2 ? dy : dy / 2;
            l += ox;
            t += oy;
            r = l + side;
            b = t + side;
        }
        return new TRect(l, t, r, b);
    }
}
