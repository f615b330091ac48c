/*
 * Wraps a native video-assembly timeline. init creates the native object and keeps its address in
 * mNativeHandle, and every other public operation first requires that handle to be nonzero,
 * throwing notInitException otherwise. Frames, filters, themes and audio fades are added, looked
 * up and removed by passing Java objects to matching native calls. Mutating calls get back an int
 * status where 0 means success and any other value is rethrown as TException.exception(status).
 * Volume and mix percentages are clamped to 0 to 100 before they reach native code.
 */
package com.dw.bcap.videoengine;

import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRange;

/**
 * 视频合成参数配置。
 * 1. 提供插入/删除帧的能力，及获取帧的能力。
 * 2. 提供音频淡入淡出的处理。
 * 3. 提供视频获取总时长的能力。
 * 4. 提供主题，滤镜的绑定的能力。
 */
public final class TAssembler {

    /*
     * AUDIO_TRACK_MAIN: 视频主音轨。
     */
    public static final int AUDIO_TRACK_MAIN = 0;
    /*
     * AUDIO_TRACK_MUSIC: 视频音乐音轨。
     */
    public static final int AUDIO_TRACK_MUSIC = 1;

    /**
     * Address of the native assembler, with 0 meaning not initialized. No Java code in this class
     * assigns it, so only nativeInit can make it nonzero; init reads it afterwards to detect a
     * failed creation.
     */
    private long mNativeHandle;

    /**
     * 初始化视频合成参数配置。
     * @return 无
     */
    public void init() throws TException {
        // A second init on a live handle is refused rather than creating another native object
        // over it.
        if (0 != mNativeHandle) {
            throw TException.reInitException();
        }

        nativeInit();
        // nativeInit returns nothing, so a failed native creation shows only as the handle still
        // being 0.
        if (0 == mNativeHandle) {
            throw TException.initException();
        }
    }

    /**
     * 反初始化视频合成参数配置。
     * @return 无
     */
    public void unInit() {
        // Calling unInit on an instance that was never initialized does nothing.
        if (0 != mNativeHandle) {
            nativeUnInit();
        }
    }

    /**
     * 判断两个assembler是否相等。
     * @param obj 另外一个assembler的对象。
     * @return true 相等。
     * @return false 不相等。
     */
    @Override
    public boolean equals(Object obj) {
        // The same instance is always equal to itself. Two different assemblers are equal when
        // they hold the same native handle, so two uninitialized instances (both 0) also compare
        // equal.
        if (obj instanceof TAssembler) {
            if (obj != this) {
                return ((TAssembler)obj).mNativeHandle == mNativeHandle;
            } else {
                return true;
            }
        }
        return false;

    }

    /**
     * 应用主题类。
     * @param theme 主题类的实例。
     * @param duration 当前时间线的时长。
     * @return 无
     */
    public void applyTheme(TTheme theme, int duration) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

       // duration is passed through without checks, and any nonzero status becomes an exception.
       final int status = nativeAssemblerApplyTheme(theme, duration);
        if (0 != status) {
            throw TException.exception(status);
        }
    }

    /**
     * 废弃。获取音量。
     * @param path 指定音轨获取，取值：@see AUDIO_TRACK_xxx
     * @return 音量。
     */
    @Deprecated
    public int getAudioTrackVolume(int path) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        // Only AUDIO_TRACK_MAIN (0) and AUDIO_TRACK_MUSIC (1) are accepted; for example, path 2
        // throws invalidParamException before any native call.
        if (AUDIO_TRACK_MAIN != path && AUDIO_TRACK_MUSIC != path) {
            throw TException.invalidParamException();
        }

        // Here the native return value is the volume itself, not a status, so it is returned
        // without inspection.
        return nativeAssemblerGetAudioTrackVolume(path);
    }

    /**
     * 获取整个时间轴的时长。
     * @return 时长。
     */
    public int getDuration() throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        return nativeAssemblerGetDuration();
    }

    /**
     * 获取滤镜。
     * @param id 滤镜唯一id
     * @return TFilter
     */
    public TFilter getFilter(int id) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        // The id is not validated on the Java side, and whatever the native lookup yields is
        // returned as is.
        return nativeAssemblerGetFilter(id);
    }

    /**
     * 获取帧。
     * @param id 帧唯一id
     * @return TFrame
     */
    public TFrame getFrame(int id) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        return nativeAssemblerGetFrame(id);
    }

    /**
     * 获取主音轨混流比例。
     * @return 混流比例。
     */
    public int getMainAuiodTrackMixPercent() throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        // This calls the no-argument native overload, not the per-track
        // nativeAssemblerGetAudioTrackVolume(int path).
        return nativeAssemblerGetAudioTrackVolume();
    }

    /**
     * 获取音乐帧。
     * @return TFrame
     */
    public TFrame getMusicFrame() throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        return nativeAssemblerGetMusicFrame();
    }

    /**
     * 插入音频淡入淡出到当前的时间轴中。
     * @param range 要插入的范围。
     * @param volumeLeft 范围：0～100。
     * @param volumeRight 范围：0～100。
     * @return 淡入淡出对象，失败时为null。
     */
    public TAudioFade insertAudioFade(TRange range, int volumeLeft, int volumeRight) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        if (null == range) {
            throw TException.invalidParamException();
        }

        // Out-of-range volumes are clamped instead of rejected: for example, volumeLeft -5 becomes
        // 0 and volumeRight 150 becomes 100.
        if (volumeLeft < 0) {
            volumeLeft = 0;
        }

        if (volumeLeft > 100) {
            volumeLeft = 100;
        }

        if (volumeRight < 0) {
            volumeRight = 0;
        }

        if (volumeRight > 100) {
            volumeRight = 100;
        }

        // A nonzero result is the native fade's handle, which is wrapped in a new TAudioFade. A
        // result of 0 means the native insert failed, and the method returns null instead of
        // throwing.
        final long nativeHandle = nativeAssemblerInsertAudioFade(range, volumeLeft, volumeRight);
        if (0 != nativeHandle) {
            final TAudioFade audioFade = new TAudioFade();
            audioFade.mNativeHandle = nativeHandle;
            return audioFade;
        }

        return null;
    }

    /**
     * 插入TFilter到assembler。
     * @param filter 需要插入到assembler的TFilter。
     * @return 无
     */
    public void insertFilter(TFilter filter) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        if (null == filter) {
            throw TException.invalidParamException();
        }

        final int status = nativeAssemblerInsertFilter(filter);
        if (0 != status) {
            throw TException.exception(status);
        }
    }

    /**
     * 插入TFrame到assembler指定的位置。
     * @param frame 需要插入到assembler的帧。
     * @param frameIndex 指定帧的插入位置。
     * @return 无
     */
    public void insertFrame(TFrame frame, int frameIndex) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        if (null == frame) {
            throw TException.invalidParamException();
        }

        // frameIndex is not range-checked here; the native side judges the position and reports a
        // bad one through the status.
        final int status = nativeAssemblerInsertFrame(frame, frameIndex);
        if (0 != status) {
            throw TException.exception(status);
        }
    }

    /**
     * These are native bridge methods. The apply, insert-filter, insert-frame, remove and set
     * calls return a status where 0 means success. The getters return their value directly.
     * nativeAssemblerInsertAudioFade returns a handle, with 0 for failure.
     */
    native int nativeAssemblerApplyTheme(TTheme theme, int duration);

    native int nativeAssemblerGetAudioTrackVolume(int path);

    native int nativeAssemblerGetDuration();

    native TFilter nativeAssemblerGetFilter(int ID);

    native TFrame nativeAssemblerGetFrame(int ID);

    native int nativeAssemblerGetAudioTrackVolume();

    native TFrame nativeAssemblerGetMusicFrame();

    native long nativeAssemblerInsertAudioFade(TRange range, int volumeLeft, int volumeRight);

    native int nativeAssemblerInsertFilter(TFilter filter);

    native int nativeAssemblerInsertFrame(TFrame frame, int frameIndex);
	
    native int nativeAssemblerRemoveAllAudioFades();

    native int nativeAssemblerRemoveAudioFade(long handle);

    native int nativeAssemblerRemoveFilter(TFilter filter);
	
    native int nativeAssemblerRemoveFrame(TFrame frame);
    native int nativeAssemblerSetAudioTrackVolume(int path, int percent);

    native int nativeAssemblerSetMainTrackMixPercent(int percent);
	
    native void nativeInit();

    native void nativeUnInit();

    /**
     * 删除所有音频淡入淡出。
     * @return 无
     */
    public void removeAllAudioFades() throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        // TAudioFade objects the caller still holds are not touched here and keep their nonzero
        // handles.
        final int status = nativeAssemblerRemoveAllAudioFades();
        if (0 != status) {
            throw TException.exception(status);
        }
    }

    /**
     * 移除时间轴中的音频淡入淡出。
     * @param audioFade 需要删除的淡入淡出。
     * @return 无
     */
    public void removeAudioFade(TAudioFade audioFade) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        // A fade whose handle is already 0, such as one removed earlier through this method, is
        // rejected before reaching native code.
        if (null == audioFade || 0 == audioFade.mNativeHandle) {
            throw TException.invalidParamException();
        }

        final int status = nativeAssemblerRemoveAudioFade(audioFade.mNativeHandle);
        if (0 != status) {
            throw TException.exception(status);
        }

        // The handle is cleared only after a successful native removal, so removing the same
        // object again throws invalidParamException. If the removal fails, the exception above
        // skips this line and the handle is kept.
        audioFade.mNativeHandle = 0;
    }

    /**
     * 移除InsertFilter插入的滤镜。
     * @param filter 要移除的滤镜。
     * @return 无
     */
    public void removeFilter(TFilter filter) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        if (null == filter) {
            throw TException.invalidParamException();
        }

        final int status = nativeAssemblerRemoveFilter(filter);
        if (0 != status) {
            throw TException.exception(status);
        }
    }

    /**
     * 从assembler移除指定的TFrame。
     * @param frame 需要移除的帧。
     * @return 无
     */
    public void removeFrame(TFrame frame) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        if (null == frame) {
            throw TException.invalidParamException();
        }

        final int status = nativeAssemblerRemoveFrame(frame);
        if (0 != status) {
            throw TException.exception(status);
        }
    }

    /**
     * 废弃。设置音量，范围0~100。
     * @param path 指定音轨设置，取值：@see AUDIO_TRACK_xxx
     * @param percent 音量值，范围：0~100。
     * @return 无
     */
    @Deprecated
    public void setAudioTrackVolume(int path, int percent) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        // This applies the same two-track rule as getAudioTrackVolume: any path other than 0 or 1
        // throws.
        if (AUDIO_TRACK_MAIN != path && AUDIO_TRACK_MUSIC != path) {
            throw TException.invalidParamException();
        }

        // The value is clamped, so percent -10 is sent as 0 and 120 is sent as 100.
        if (percent < 0) {
            percent = 0;
        }

        if (percent > 100) {
            percent = 100;
        }

        final int status = nativeAssemblerSetAudioTrackVolume(path, percent);
        if (0 != status) {
            throw TException.exception(status);
        }
    }

    /**
     * 设置主音轨混流比例。
     * @param percent 范围是：0~100。
     * @return 无
     */
    public void setMainAudioTrackMixPercent(int percent) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }

        // This is the same clamp as the other setters; for example, 250 is sent to native code as
        // 100.
        if (percent < 0) {
            percent = 0;
        }

        if (percent > 100) {
            percent = 100;
        }

        final int status = nativeAssemblerSetMainTrackMixPercent(percent);
        if (0 != status) {
            throw TException.exception(status);
        }
    }


}
