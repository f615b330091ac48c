/*
 * Opens a camera by id and returns null instead of throwing when the open fails, and builds
 * time-stamped capture file names in the app's cache folder.
 */
package com.dw.bcamera.camera;

import android.annotation.SuppressLint;
import android.hardware.Camera;

import com.dw.bcamera.engine.Config;
import com.dw.common.BTLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraHelper {
    private static final String TAG = CameraHelper.class.getSimpleName();

    public static final int MEDIA_TYPE_IMAGE = 1;

    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * 打开指定id的摄像头，失败返回null。
     */
    public static Camera getDefaultCamera(int id) {
        try {
            // Camera.open throws a RuntimeException when the camera is in use or unavailable; that
            // case is logged and turned into null, so callers must check for null.
            return Camera.open(id);
        } catch (RuntimeException e) {
            BTLog.e(TAG, "open camera " + id + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 生成拍摄文件名（不带扩展名，调用者追加），视频放在缓存目录。
     */
    @SuppressLint("SimpleDateFormat")
    public static File getOutputMediaFile(int type) {
        File dir = new File(Config.BCAMERA_CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Names are stamped to the millisecond, so two calls in the same millisecond get the same
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        // Any type other than MEDIA_TYPE_VIDEO, unknown values included, gets the IMG_ prefix.
        if (type == MEDIA_TYPE_VIDEO) {
            return new File(dir, "VID_" + timeStamp);
        }
        return new File(dir, "IMG_" + timeStamp);
    }
}
