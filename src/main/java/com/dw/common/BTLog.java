/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into "null".
 */
package com.dw.common;

import android.util.Log;

public class BTLog {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/** the name of the calling method */
	public static String method() {
		// Frame 0 is method() itself, so frame 1 is its caller.
		StackTraceElement[] st = new Throwable().getStackTrace();
		return st.length > 1 ? st[1].getMethodName() : "";
	}
}
