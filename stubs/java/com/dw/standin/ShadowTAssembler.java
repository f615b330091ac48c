/*
 * Robolectric sends each native method of TAssembler here: nativeInit binds a new TTimeline to the
 * object's handle, each other call forwards its arguments to that timeline and returns its answer,
 * and nativeUnInit drops the binding; multiRender is not passed on.
 */
package com.dw.standin;

import com.dw.bcap.base.TRange;
import com.dw.bcap.videoengine.TAssembler;
import com.dw.bcap.videoengine.TFilter;
import com.dw.bcap.videoengine.TFrame;
import com.dw.bcap.videoengine.TTheme;
import com.dw.bcap.videoengine.TTimeline;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Stand-in for the native side of com.dw.bcap.videoengine.TAssembler: its handle holds a TTimeline. */
@Implements(TAssembler.class)
public class ShadowTAssembler {
    @RealObject
    private TAssembler mReal;

    private TTimeline t() {
        return TTimeline.of(mReal);
    }

    @Implementation
    protected void nativeInit() {
        TNativeHeap.bind(mReal, new TTimeline());
    }

    @Implementation
    protected void nativeUnInit() {
        TNativeHeap.bind(mReal, null);
    }

    @Implementation
    protected int nativeAssemblerApplyTheme(TTheme theme, int multiRender) {
        return t().applyTheme(theme);
    }

    @Implementation
    protected int nativeAssemblerGetAudioTrackVolume(int path) {
        return t().getAudioTrackVolume(path);
    }

    @Implementation
    protected int nativeAssemblerGetAudioTrackVolume() {
        return t().getMainMixPercent();
    }

    @Implementation
    protected int nativeAssemblerGetDuration() {
        return t().getDuration();
    }

    @Implementation
    protected TFilter nativeAssemblerGetFilter(int id) {
        return t().getFilter(id);
    }

    @Implementation
    protected TFrame nativeAssemblerGetFrame(int id) {
        return t().getFrame(id);
    }

    @Implementation
    protected TFrame nativeAssemblerGetMusicFrame() {
        return t().getMusicFrame();
    }

    @Implementation
    protected long nativeAssemblerInsertAudioFade(TRange range, int volumeLeft, int volumeRight) {
        return t().insertAudioFade(range, volumeLeft, volumeRight);
    }

    @Implementation
    protected int nativeAssemblerInsertFilter(TFilter filter) {
        return t().insertFilter(filter);
    }

    @Implementation
    protected int nativeAssemblerInsertFrame(TFrame frame, int frameIndex) {
        return t().insertFrame(frame, frameIndex);
    }

    @Implementation
    protected int nativeAssemblerRemoveAllAudioFades() {
        return t().removeAllAudioFades();
    }

    @Implementation
    protected int nativeAssemblerRemoveAudioFade(long handle) {
        return t().removeAudioFade(handle);
    }

    @Implementation
    protected int nativeAssemblerRemoveFilter(TFilter filter) {
        return t().removeFilter(filter);
    }

    @Implementation
    protected int nativeAssemblerRemoveFrame(TFrame frame) {
        return t().removeFrame(frame);
    }

    @Implementation
    protected int nativeAssemblerSetAudioTrackVolume(int path, int percent) {
        return t().setAudioTrackVolume(path, percent);
    }

    @Implementation
    protected int nativeAssemblerSetMainTrackMixPercent(int percent) {
        return t().setMainMixPercent(percent);
    }
}
