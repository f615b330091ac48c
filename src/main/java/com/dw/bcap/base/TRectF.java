/*
 * Float counterpart of TRect with the same edge layout and derived size.
 */
package com.dw.bcap.base;

/** 浮点矩形 (left, top, right, bottom); 模板中的矩形为相对值 (0..1). */
public class TRectF {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public TRectF() {
    }

    public TRectF(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * No edge order is enforced: the relative rectangle (0.25, 0, 0.75, 1) has width 0.5 and
     * height 1, while swapped edges give negative sizes.
     */
    public float getWidth() {
        return right - left;
    }

    public float getHeight() {
        return bottom - top;
    }

    @Override
    public String toString() {
        return "TRectF(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
