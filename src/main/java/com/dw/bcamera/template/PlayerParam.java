/*
 * Carries the inputs for video playback: parallel per-clip lists, a playback range, a fast flag, a
 * RectF and theme data.
 */
package com.dw.bcamera.template;

import android.graphics.RectF;

import java.util.List;

public class PlayerParam {
	
	public List<String>videoList;
	
	public List<Integer>orientationList;
	
	public List<Integer>frontCameraList;
	
	public int start;
	
	public int duration;
	
	public boolean fast;
	
	public RectF rt;
	
	public ThemeDataNew themeData;
	
}
