/*
 * Checked exception carrying an integer error code beside its message. The static factories build
 * the common cases with fixed messages, e.g. notInitException(), and callers read the code back
 * with getErrorCode().
 */
package com.dw.bcap.base;

/** 引擎异常. 错误码见 ERROR_XXX; 本地层返回的非0状态码原样保存在 getErrorCode(). */
public class TException extends Exception {
    private static final long serialVersionUID = 1L;

    /** 一般错误 */
    public static final int ERROR_GENERAL = -1;
    /** 参数无效 */
    public static final int ERROR_INVALID_PARAM = -2;
    /** 初始化失败 */
    public static final int ERROR_INIT = -3;
    /** 未初始化 */
    public static final int ERROR_NOT_INIT = -4;
    /** 重复初始化 */
    public static final int ERROR_REINIT = -5;

    private final int mErrorCode;

    public TException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public static TException invalidParamException() {
        return new TException(ERROR_INVALID_PARAM, "invalid parameter");
    }

    public static TException initException() {
        return new TException(ERROR_INIT, "init failed");
    }

    public static TException notInitException() {
        return new TException(ERROR_NOT_INIT, "not initialized");
    }

    public static TException reInitException() {
        return new TException(ERROR_REINIT, "already initialized");
    }

    /**
     * Keeps any code as given, with a message that repeats it, e.g. -7 gives "error code -7";
     * exception(String) instead always uses ERROR_GENERAL.
     */
    public static TException exception(int errorCode) {
        return new TException(errorCode, "error code " + errorCode);
    }

    public static TException exception(String message) {
        return new TException(ERROR_GENERAL, message);
    }
}
