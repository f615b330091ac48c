/*
 * Mutable integer rectangle stored by its four edges, with its size derived from them.
 */
package com.dw.bcap.base;

/** 整数矩形 (left, top, right, bottom). */
public class TRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public TRect() {
    }

    public TRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Width and height are plain differences, so swapped edges give negative sizes, e.g. (10, 0,
     * 4, 5) has width -6.
     */
    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    @Override
    public String toString() {
        return "TRect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
