/*
 * Integer status codes grouped by range: zero for success, negatives for outcomes that are not
 * failures, the 100s for general failures, the 200s for network failures and the 300s for social
 * sharing.
 */
package com.dw.bcamera.engine;

public class ErrorCode {
    public static final int OK = 0;
    /**
     * Same value as OK, so isOK(NONE) is true.
     */
    public static final int NONE = 0;
    public static final int CANCELLED = -1;
    public static final int CACHED = -2;
 
    public static final int ERROR_BASE = 100;
    public static final int UNKNOWN_ERROR = ERROR_BASE;
    public static final int SYSTEM_ERROR = ERROR_BASE + 1;
    public static final int INVALID_PARAMETER = ERROR_BASE + 2;
    public static final int AUDIO_FILE_NO_EXIST = ERROR_BASE + 3;
    public static final int OUT_OF_MEMORY = ERROR_BASE + 4;
    public static final int FILE_IS_UPLOADING = ERROR_BASE + 5;
    public static final int RESIZE_FILE_FAILED = ERROR_BASE + 6;
    public static final int FILE_UPLOAD_FAILED = ERROR_BASE + 7;
    public static final int ACTIVITY_CREATEING = ERROR_BASE + 8;
    public static final int FILE_NOT_FIND = ERROR_BASE + 9;
    
    public static final int NETWORK_ERROR = 200;
    public static final int NETWORK_TIMEOUT = 201;
    public static final int SERVER_EXCEPTION = 202;
    
    public static final int SNS_ERROR = 300;
    public static final int SNS_LOGIN_TO_SINA_ERROR = SNS_ERROR + 1;
    public static final int SNS_LOGIN_TO_SINA_CANCEL = SNS_ERROR + 2;
    public static final int SNS_SHARE_TO_SINA_ERROR = SNS_ERROR + 3;
    
    public static boolean isOK(int status) {
        return status == ErrorCode.OK;
    }
    
    /**
     * Only positive codes count as errors. isError(CANCELLED) and isError(CACHED) are false, and
     * isOK is false for them too, so those two need their own checks.
     */
    public static boolean isError(int status) {
        return status > 0;
    }
}
