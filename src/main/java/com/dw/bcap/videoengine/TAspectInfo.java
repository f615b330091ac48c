package com.dw.bcap.videoengine;

import java.util.List;

/** 模板帧的一种宽高比: 比例、覆盖图 (frame) 与窗口列表 */
public class TAspectInfo {
    public int aspectWidth;
    public int aspectHeight;
    /** 覆盖在整张图上的边框图片 */
    public String frame;
    public List<TMediaWindow> windowList;
}
