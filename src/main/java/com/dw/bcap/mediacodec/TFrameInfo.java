/*
 * Describes one coded frame and its state. The static factories make infos whose state is one of
 * the four constants, and those values match the 0, -1 and -2 codes returned by
 * TInputDelegate.readInputData.
 */
package com.dw.bcap.mediacodec;

/** 编解码帧信息 */
public class TFrameInfo {
    /** 帧状态: 未就绪 / 配置数据 / 结束 / 可变帧 */
    public static final int STATE_DATA = 0;
    public static final int STATE_NOT_READY = -1;
    public static final int STATE_END = -2;
    public static final int STATE_CONFIG = 1;

    public int mOffset;
    public int mSize;
    public int mFlag;
    public int mStamp;
    public int mSpan;
    public int mState;

    public TFrameInfo() {
    }

    public static TFrameInfo notReadyInfo() {
        TFrameInfo info = new TFrameInfo();
        info.mState = STATE_NOT_READY;
        return info;
    }

    /**
     * Only the state and size are set; every other field stays 0, as in the other factories.
     */
    public static TFrameInfo configInfo(int size) {
        TFrameInfo info = new TFrameInfo();
        info.mState = STATE_CONFIG;
        info.mSize = size;
        return info;
    }

    public static TFrameInfo endInfo() {
        TFrameInfo info = new TFrameInfo();
        info.mState = STATE_END;
        return info;
    }

    /**
     * Gives STATE_DATA (0), the same state a new TFrameInfo already has.
     */
    public static TFrameInfo mutableInfo() {
        TFrameInfo info = new TFrameInfo();
        info.mState = STATE_DATA;
        return info;
    }

    @Override
    public String toString() {
        return "TFrameInfo(state=" + mState + ", offset=" + mOffset + ", size=" + mSize + ", flag=" + mFlag
                + ", stamp=" + mStamp + ", span=" + mSpan + ")";
    }
}
