/*
 * Mutable width and height pair with public fields; the no-argument constructor gives 0 x 0.
 */
package com.dw.bcap.base;

/** 尺寸 */
public class TSize {
    public int width;
    public int height;

    public TSize() {
    }

    public TSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "TSize(" + width + ", " + height + ")";
    }
}
