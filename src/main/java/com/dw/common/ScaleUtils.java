package com.dw.common;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Scales the sizes of the design (made for a baseWidth x baseHeight screen at baseDpi)
 * to the device's screen.
 */
public class ScaleUtils {

	/** 0: below 3/4 of the design dpi, 1: below the design dpi, 2: the design dpi or more */
	public static int deviceDPILevel = 2;

	private static float sScale = 1.0f;

	public static void scaleInit(Context context, int baseHeight, int baseWidth, int baseDpi) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int w = Math.min(dm.widthPixels, dm.heightPixels);
		int h = Math.max(dm.widthPixels, dm.heightPixels);
		if (w <= 0 || h <= 0) {
			return;
		}
		sScale = Math.min((float) w / baseWidth, (float) h / baseHeight);
		if (dm.densityDpi < baseDpi * 3 / 4) {
			deviceDPILevel = 0;
		} else if (dm.densityDpi < baseDpi) {
			deviceDPILevel = 1;
		} else {
			deviceDPILevel = 2;
		}
	}

	public static int scale(int size) {
		return Math.round(size * sScale);
	}
}
