package com.dw.bcap.videoengine;

import com.dw.bcap.base.TException;
import com.dw.bcap.base.TParamChecker;

/**
 * open mp4 file Wrap class,set and get metadata of mp4 file
 */
public final class TMp4Tool {

    /** 文件打开模式，只读 */
    public static final int OPEN_MODE_READ_ONLY = 0x01;
    
    /** 文件打开模式，读写 */
    public static final int OPEN_MODE_READ_WRITE = 0x02;
    
    /** 用户自定义数据所在位置 */
    public static final int UDATA_LOCATION = 0x01;
    
    // native handle
    private long mNativeHandle;
    
    /**
     * UDATA_LOCATION is the only supported location. getUdata returns null for any other value,
     * and setUdata throws.
     */
    private boolean isUdataSupported(int location) {
        return UDATA_LOCATION == location;
    }
    
    /**
     * open mp4 file
     * @param mode: OPEN_MODE_XXX
     * @param path MP4 File path for open
     * @param cache tmp file, required for OPEN_MODE_READ_WRITE
     * @param mp4head required for OPEN_MODE_READ_WRITE
     * 
     */
    public void open(int mode, String path, String cache, String mp4head) throws TException {
        // Opening again while a handle is held is rejected; only the handle field is checked.
        if (0 != mNativeHandle) {
            throw TException.reInitException();
        }
        
        if (TParamChecker.isEmpty(path)) {
            throw TException.invalidParamException();
        }
        
        if (OPEN_MODE_READ_ONLY != mode && OPEN_MODE_READ_WRITE != mode) {
            throw TException.invalidParamException();
        }
        
        // Read-write mode needs both cache and mp4head to be non-empty. In read-only mode they are
        // passed through unchecked.
        if (OPEN_MODE_READ_WRITE == mode && (TParamChecker.isEmpty(cache) || TParamChecker.isEmpty(mp4head))) {
            throw TException.invalidParamException();
        }
        
        // nativeOpen reports success only by setting mNativeHandle. A zero handle afterwards means
        // the open failed.
        nativeOpen(mode, path, cache, mp4head);
        if (0 == mNativeHandle) {
            throw TException.initException();
        }
    }
    
    /**
     * close mp4 file
     * 
     */
    public void close() throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }
        
        final int status = nativeClose();
        if (0 != status) {
            throw TException.exception(status);
        }
    }
    
    /**
     * get creation time for a mp4 file
     * @return creation time, 0 if not opened
     */
    public long getCreationTime() {
        // Getters return 0 or null when no file is open, while setters throw notInitException.
        long creationTime = 0;
        if (0 != mNativeHandle) {
            creationTime = nativeGetCreationTime();
        }
        
        return creationTime;
    }
    
    /**
     * get user data of a mp4 file.
     * @param location Get the location of user-defined data
     * @return 自定义信息
     */
    public String getUdata(int location) {
        String udata = null;
        if (0 != mNativeHandle && isUdataSupported(location)) {
            udata = nativeGetUdata(location);
        }
        
        return udata;
    }
    
    /**
     *Set Creation Time
     * @param time creation time
     */
    public void setCreationTime(long time) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }
        
        final int status = nativeSetCreationTime(time);
        if (0 != status) {
            throw TException.exception(status);
        }
    }
    
    public void setUdata(int location, String udata) throws TException {
        if (0 == mNativeHandle) {
            throw TException.notInitException();
        }
        
        // An empty udata string is rejected together with unsupported locations.
        if (!isUdataSupported(location) || TParamChecker.isEmpty(udata)) {
            throw TException.invalidParamException();
        }
        
        final int status = nativeSetUdata(location, udata);
        if (0 != status) {
            throw TException.exception(status);
        }
    }

    native void nativeOpen(int mode, String path, String cache, String mp4head);

    native int nativeClose();

    native long nativeGetCreationTime();

    native String nativeGetUdata(int location);

    native int nativeSetCreationTime(long time);

    native int nativeSetUdata(int location, String udata);

}
