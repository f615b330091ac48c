/*
 * Mutable time span kept as a start and a length rather than two ends.
 */
package com.dw.bcap.base;

/** 时间范围, 单位毫秒 */
public class TRange {
    public int start;
    public int length;

    public TRange(int start, int length) {
        this.start = start;
        this.length = length;
    }

    /**
     * start plus length, e.g. (1000, 500) gives 1500.
     */
    public int getEnd() {
        return start + length;
    }

    @Override
    public String toString() {
        return "TRange(" + start + ", " + length + ")";
    }
}
