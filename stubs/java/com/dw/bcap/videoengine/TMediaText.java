package com.dw.bcap.videoengine;

import com.dw.bcap.base.TRectF;

/** Stand-in for the native engine's text field (libbcap): type 0 text, 1 date, 2 age; direction 0 horizontal, 1 vertical. */
public class TMediaText {
    public String text;
    public int type;
    public int direction;
    public int lineCount;
    public int align;
    public TRectF rtLocation;
    public TFont font;
}
