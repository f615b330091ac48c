/*
 * getDeviceInfo calls Utils.getSDAvailableStore, ignoring any value it returns.
 */
package com.dw.bcamera.util;

public class LogUtils {
    public static void sendLogToServer(final String itemId) {
    }

    public static void getDeviceInfo(){
        Utils.getSDAvailableStore();
    }
}
