/*
 * Stand-in for the app's Flurry analytics wrapper (the Flurry SDK can't be had here):
 * the events are only written to the log through BTLog.
 */
package com.dw.bcamera;

import com.dw.common.BTLog;

import java.util.Map;

public class Flurry {

	private static final String TAG = "Flurry";

	public static void logEvent(String event) {
		BTLog.i(TAG, "logEvent: " + event);
	}

	public static void logEvent(String event, Map<String, String> params) {
		BTLog.i(TAG, "logEvent: " + event + " " + params);
	}
}
