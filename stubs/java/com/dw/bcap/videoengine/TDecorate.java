package com.dw.bcap.videoengine;

import java.util.List;

/** Stand-in for the native engine's decoration info (libbcap): the windows of a text/decoration frame. */
public class TDecorate {
    public List<TMediaWindow> windowList;
}
