package com.dw.bcap.videoengine;

/** Stand-in for the native engine's font description (libbcap); colours are ARGB ints. */
public class TFont {
    public int color;
    public boolean bold;
    public int strokeWidth;
    public int strokeColor;
    public int shadowDx;
    public int shadowDy;
    public int shadowColor;
    public int shadowRadius;
}
