package com.dw.bcap.videoengine;

import com.dw.bcap.base.TRectF;

/** Stand-in for the native engine's window image (libbcap): a picture placed in a window, rect relative to it. */
public class TMediaImage {
    /** absolute, or a bare name in the template folder */
    public String filePath;
    public TRectF rtLocation;
}
