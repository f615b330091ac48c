package com.dw.bcamera;

import android.app.Application;

import com.dw.bcamera.engine.BTEngine;
import com.dw.common.ScaleUtils;

/**
 * The app's start: brings up the engine (settings, database, cloud client) on the main thread
 * before any screen runs.
 */
public class BCameraApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		BTEngine.singleton().init(this);
		ScaleUtils.scaleInit(this, 1280, 720, 320);
	}
}
