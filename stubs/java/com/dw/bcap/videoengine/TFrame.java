package com.dw.bcap.videoengine;

import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRange;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.base.TSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine's timeline frame (libbcap TFrame): a story frame (video clips), an audio
 * frame (music), a decoration or text frame (sticker, or a theme's type 5 / 3 template frame).
 */
public class TFrame {
    public static final int TYPE_STORY = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_DECORATION = 5;

    /** one media file of the frame, with its crop (relative) and trim (ms, length <= 0 = to the end) */
    static final class Clip {
        String path;
        TRectF crop;
        int start;
        int length;
    }

    private int mType;
    final List<Clip> mClips = new ArrayList<Clip>();
    /** sticker picture / descriptor */
    String mSourcePath;
    /** the theme's template frame, for theme frames */
    TTemplateFrame mTemplate;
    TRect mRect;
    TSize mBase;
    int mFillMode;
    int mRotation;
    boolean mFlipH;
    boolean mFlipV;
    final Map<Integer, TBitmap> mBitmaps = new HashMap<Integer, TBitmap>();

    public TFrame() {
    }

    static TFrame fromTemplate(TTemplateFrame template) {
        TFrame f = new TFrame();
        f.mType = template.type;
        f.mTemplate = template;
        return f;
    }

    private void initAs(int type) throws TException {
        if (mType != 0) {
            throw TException.reInitException();
        }
        mType = type;
    }

    public void initStoryFrame() throws TException {
        initAs(TYPE_STORY);
    }

    public void initAudioFrame() throws TException {
        initAs(TYPE_AUDIO);
    }

    public void initDecorationFrame(String path) throws TException {
        if (path == null) {
            throw TException.invalidParamException();
        }
        initAs(TYPE_DECORATION);
        mSourcePath = path;
    }

    public void initTextFrame(String path) throws TException {
        initAs(TYPE_TEXT);
        mSourcePath = path;
    }

    public void insertMediaFile(String path) throws TException {
        insertMediaFile(path, null, null);
    }

    /** range: the part of the file to use (null = all); cropRatio: the relative part of the picture. */
    public void insertMediaFile(String path, TRange range, TRectF cropRatio) throws TException {
        if (mType != TYPE_STORY && mType != TYPE_AUDIO) {
            throw TException.notInitException();
        }
        if (path == null) {
            throw TException.invalidParamException();
        }
        Clip clip = new Clip();
        clip.path = path;
        clip.crop = cropRatio;
        if (range != null) {
            clip.start = range.start;
            clip.length = range.length;
        }
        mClips.add(clip);
    }

    /** Trims the last inserted media file to range (ms). */
    public void trimMediaFile(TRange range) throws TException {
        if (range == null || mClips.isEmpty()) {
            throw TException.invalidParamException();
        }
        Clip clip = mClips.get(mClips.size() - 1);
        clip.start = range.start;
        clip.length = range.length;
    }

    /** rect: where the frame goes on a picture of size base. */
    public void setFrameRect(TRect rect, TSize base, int fillMode) throws TException {
        if (rect == null || base == null) {
            throw TException.invalidParamException();
        }
        mRect = rect;
        mBase = base;
        mFillMode = fillMode;
    }

    public void setFrameRotation(int degrees) throws TException {
        mRotation = ((degrees % 360) + 360) % 360;
    }

    public void flip(boolean horizontal, boolean vertical) throws TException {
        mFlipH = horizontal;
        mFlipV = vertical;
    }

    /** The picture for text window index (the app draws the texts). */
    public void setBitmap(int index, TBitmap bitmap) throws TException {
        if (bitmap == null || !bitmap.isValid()) {
            throw TException.invalidParamException();
        }
        mBitmaps.put(index, bitmap);
    }

    public int getFrameType() throws TException {
        return mType;
    }

    /** The windows of a theme's text/decoration frame (its first aspect), or of a text sticker. */
    public TDecorate getDecorateInfo() throws TException {
        TDecorate dec = new TDecorate();
        if (mTemplate != null && mTemplate.aspectList != null && !mTemplate.aspectList.isEmpty()) {
            dec.windowList = mTemplate.aspectList.get(0).windowList;
        } else if (mSourcePath != null) {
            TSticker sticker = TSticker.createSticker(mSourcePath);
            if (sticker != null && sticker.mediaText != null) {
                TMediaWindow w = new TMediaWindow();
                w.rect = sticker.locationRect;
                w.textList = new ArrayList<TMediaText>();
                w.textList.add(sticker.mediaText);
                dec.windowList = new ArrayList<TMediaWindow>();
                dec.windowList.add(w);
            }
        }
        return dec;
    }
}
