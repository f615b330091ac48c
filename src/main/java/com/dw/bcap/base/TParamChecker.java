/*
 * Holder for static argument checks; the private constructor stops it being instantiated.
 */
package com.dw.bcap.base;

/** 参数检查 */
public final class TParamChecker {
    private TParamChecker() {
    }

    /** 字符串为null或长度为0 */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
