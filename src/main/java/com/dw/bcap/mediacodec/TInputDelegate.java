package com.dw.bcap.mediacodec;

import java.nio.ByteBuffer;

/** 解码器输入源: 返回 0 = 有数据, -1 = 未就绪, -2 = 结束 */
public interface TInputDelegate {
    int readInputData(ByteBuffer buffer, TFrameInfo info);
}
