package com.dw.bcap.videoengine;

import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRange;
import com.dw.standin.Mp4Media;
import com.dw.standin.TNativeHeap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine's assembler state (libbcap): what a TAssembler holds (its handle points
 * here): the theme and its frames, the inserted frames and filters, audio volumes and fades.
 */
public final class TTimeline {
    TTheme mTheme;
    final List<TFrame> mThemeFrames = new ArrayList<TFrame>();
    TFrame mThemeMusic;
    TFilter mThemeFilter;
    final List<TFrame> mFrames = new ArrayList<TFrame>();
    final List<TFilter> mFilters = new ArrayList<TFilter>();
    int mMainMixPercent = 100;
    final int[] mVolumes = {100, 100};
    final Map<Long, int[]> mFades = new LinkedHashMap<Long, int[]>();
    private long mNextFade = 1;

    /** The timeline of an assembler, or null when it is not initialised. */
    public static TTimeline of(TAssembler assembler) {
        Object o = TNativeHeap.of(assembler);
        return o instanceof TTimeline ? (TTimeline) o : null;
    }

    public int applyTheme(TTheme theme) {
        mTheme = theme;
        mThemeFrames.clear();
        mThemeMusic = null;
        mThemeFilter = null;
        if (theme == null) {
            return 0;
        }
        if (theme.frameList != null) {
            for (TTemplateFrame f : theme.frameList) {
                if (f != null) {
                    mThemeFrames.add(TFrame.fromTemplate(f));
                }
            }
        }
        try {
            if (theme.music != null) {
                mThemeMusic = new TFrame();
                mThemeMusic.initAudioFrame();
                mThemeMusic.insertMediaFile(theme.music);
            }
            if (theme.filter != null) {
                TFilter filter = new TFilter();
                filter.init(theme.filter, 0);
                mThemeFilter = filter;
            }
        } catch (TException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    /** All frames in drawing order: the theme's, then the inserted ones from the last index up, index 0 on top. */
    List<TFrame> frames() {
        List<TFrame> all = new ArrayList<TFrame>(mFrames);
        Collections.reverse(all);
        all.addAll(0, mThemeFrames);
        return all;
    }

    public TFrame getFrame(int type) {
        for (TFrame f : frames()) {
            if (f.mTemplate != null ? f.mTemplate.type == type : typeOf(f) == type) {
                return f;
            }
        }
        return null;
    }

    public TFrame getMusicFrame() {
        for (TFrame f : mFrames) {
            if (typeOf(f) == TFrame.TYPE_AUDIO) {
                return f;
            }
        }
        return mThemeMusic;
    }

    public TFilter getFilter(int id) {
        if (!mFilters.isEmpty()) {
            return mFilters.get(Math.min(Math.max(id, 0), mFilters.size() - 1));
        }
        return mThemeFilter;
    }

    /** Filters applied to the whole picture. */
    List<TFilter> filters() {
        List<TFilter> all = new ArrayList<TFilter>();
        if (mThemeFilter != null) {
            all.add(mThemeFilter);
        }
        all.addAll(mFilters);
        return all;
    }

    public int insertFrame(TFrame frame, int index) {
        if (mFrames.contains(frame)) {
            return TException.ERROR_INVALID_PARAM;
        }
        if (mThemeFrames.contains(frame)) {
            // the theme's own frame (e.g. its text frame after setBitmap): already on the timeline
            return 0;
        }
        if (index < 0 || index > mFrames.size()) {
            mFrames.add(frame);
        } else {
            mFrames.add(index, frame);
        }
        return 0;
    }

    public int removeFrame(TFrame frame) {
        if (frame == mThemeMusic) {
            mThemeMusic = null;
            return 0;
        }
        if (mFrames.remove(frame) || mThemeFrames.remove(frame)) {
            return 0;
        }
        return TException.ERROR_INVALID_PARAM;
    }

    public int insertFilter(TFilter filter) {
        mFilters.add(filter);
        return 0;
    }

    public int removeFilter(TFilter filter) {
        if (filter == mThemeFilter) {
            mThemeFilter = null;
            return 0;
        }
        return mFilters.remove(filter) ? 0 : TException.ERROR_INVALID_PARAM;
    }

    public long insertAudioFade(TRange range, int volumeLeft, int volumeRight) {
        if (range == null || range.length <= 0) {
            return 0;
        }
        long handle = mNextFade++;
        mFades.put(handle, new int[] {range.start, range.length, volumeLeft, volumeRight});
        return handle;
    }

    public int removeAudioFade(long handle) {
        return mFades.remove(handle) != null ? 0 : TException.ERROR_INVALID_PARAM;
    }

    public int removeAllAudioFades() {
        mFades.clear();
        return 0;
    }

    public int setAudioTrackVolume(int path, int percent) {
        mVolumes[path] = percent;
        return 0;
    }

    public int getAudioTrackVolume(int path) {
        return mVolumes[path];
    }

    public int setMainMixPercent(int percent) {
        mMainMixPercent = percent;
        return 0;
    }

    public int getMainMixPercent() {
        return mMainMixPercent;
    }

    /** The story clips in order. */
    List<TFrame.Clip> clips() {
        List<TFrame.Clip> clips = new ArrayList<TFrame.Clip>();
        for (TFrame f : mFrames) {
            if (typeOf(f) == TFrame.TYPE_STORY) {
                clips.addAll(f.mClips);
            }
        }
        return clips;
    }

    /** Length of the story in ms: each clip's trimmed length. */
    public int getDuration() {
        int total = 0;
        for (TFrame.Clip clip : clips()) {
            total += clipDuration(clip);
        }
        return total;
    }

    static int clipDuration(TFrame.Clip clip) {
        int full;
        try {
            full = Mp4Media.info(clip.path).durationMs;
        } catch (IOException e) {
            return 0;
        } catch (RuntimeException e) {
            return 0;
        }
        int start = Math.min(Math.max(clip.start, 0), full);
        int len = clip.length > 0 ? Math.min(clip.length, full - start) : full - start;
        return len;
    }

    private static int typeOf(TFrame f) {
        try {
            return f.getFrameType();
        } catch (TException e) {
            return 0;
        }
    }
}
