/*
 * Runs one HTTP download on its own thread and leaves the outcome in mStatus as an ErrorCode
 * value. run opens the connection, then calls the subclass hooks in a fixed order: isPrepared,
 * isCancelled, preData, parseData with the response stream, postData, and finally recycle and
 * downloadNotify. Cancellation is checked through isCancelled between steps, so the subclass
 * decides what counts as cancelled. Every path through run ends in exactly one downloadNotify
 * call.
 */
package com.dw.bcamera.engine;

import com.dw.bcamera.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class DownloadThread extends Thread {
    
    protected String mUrl;
    
    protected static final int DOWNLOAD_MAX_BUFFER_SIZE = 1024;
    
    private static final int INVALID_SIZE = 0;
    
    /**
     * Http connection timeout
     */
    private static final int HTTP_CONNECT_TIMEOUT = 30 * 1000;
    
    /**
     * Http read timeout;
     */
    private static final int HTTP_READ_TIMEOUT = 30 * 1000;
    
    /**
     * Starts as UNKNOWN_ERROR, so an early return from run that never reaches the OK assignment
     * leaves a failure code for downloadNotify to read.
     */
    protected int mStatus = ErrorCode.UNKNOWN_ERROR;
    
    /**
     * Filled from getContentLength, which gives -1 when the server sends no length.
     */
    protected int mTotalSize = 0;
    
    private static final String LOG_TAG = "DownloadThread";
    
    public DownloadThread(String url) {
        mUrl = url;
    }

    public void cancel() {
        mStatus = ErrorCode.CANCELLED;
    }    
    
    /**
     * 执行一个下载服从步骤： 
     * 1，与服务器建立一个HttpConnection连接。
     * 2，子类实现解析数据
     * 3. 执行一个回调函数
     */
    @Override
    public void run() {
        
        if (!isPrepared()) {
            downloadNotify();
            return;
        }
        
        mStatus = ErrorCode.UNKNOWN_ERROR;
        
        if (isCancelled()) {
            downloadNotify();
        } else {
            HttpURLConnection httpConn = null;
            InputStream input = null;
            URL url;
            try {
                url = new URL(mUrl);
                httpConn = (HttpURLConnection)url.openConnection();
                httpConn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
                httpConn.setReadTimeout(HTTP_READ_TIMEOUT);
                httpConn.setDoInput(true);
                httpConn.connect();
                
                // preData runs after connect and before the length or body is read. Early returns
                // inside the try still run the finally block, so the stream is closed, the
                // connection dropped and downloadNotify called with mStatus still UNKNOWN_ERROR.
                if (!preData()) {
                    /* child class cancel the download. */
                    return;
                }
                
                mTotalSize = httpConn.getContentLength();

                if (isCancelled()) {
                    return;
                }
                
                input = httpConn.getInputStream();
                
                if (isCancelled() || !parseData(input) || !postData()) {
                    return;
                }

                mStatus = ErrorCode.OK;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mStatus = ErrorCode.INVALID_PARAMETER;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mStatus = ErrorCode.FILE_NOT_FIND;
            } catch (IOException e) {
                // Also covers timeouts. With the 30-second limits above, a stalled connect or read
                // throws SocketTimeoutException, which is an IOException, and ends here as
                // NETWORK_ERROR.
                e.printStackTrace();
                mStatus = ErrorCode.NETWORK_ERROR;
               
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mStatus = ErrorCode.INVALID_PARAMETER;
            } finally {
                // recycle runs before the stream and connection are closed, and downloadNotify
                // runs after them, so the callback sees the final mStatus.
                recycle();

                Utils.closeSilently(input);
                if (httpConn != null) {
                    httpConn.disconnect();
                }
                downloadNotify();
                try {
                    finalize();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Hook called after connect. Returning false ends the download without reading the body.
     */
    protected boolean preData () {
        return true;
    }
    
    /**
     * Hook called after parseData succeeds. Returning false keeps mStatus from becoming OK.
     */
    protected boolean postData () {
        return true;
    }
    
    protected abstract boolean parseData(InputStream input) throws FileNotFoundException, IOException;
    
    protected abstract void recycle();
    
    protected abstract boolean isPrepared();
    protected abstract void downloadNotify();
    protected abstract boolean isCancelled();
    
}
