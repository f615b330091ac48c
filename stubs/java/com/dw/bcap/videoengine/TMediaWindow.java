package com.dw.bcap.videoengine;

import com.dw.bcap.base.TRectF;

import java.util.List;

/** Stand-in for the native engine's media window (libbcap): a slot of a template frame, rect relative (0..1). */
public class TMediaWindow {
    public int index;
    public TRectF rect;
    /** png / jpg / svg whose alpha shapes the window */
    public String mask;
    public List<TMediaImage> imageList;
    public List<TMediaText> textList;
}
