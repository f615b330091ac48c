/*
 * Mutable integer point with public fields; the no-argument constructor leaves it at (0, 0).
 */
package com.dw.bcap.base;

/** 点 */
public class TPoint {
    public int x;
    public int y;

    public TPoint() {
    }

    public TPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "TPoint(" + x + ", " + y + ")";
    }
}
