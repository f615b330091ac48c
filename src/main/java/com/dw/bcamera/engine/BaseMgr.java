/*
 * Base for managers that each own a CloudCommand named by their task name; init must run before
 * cancelRequest, which uses that client without a null check.
 */
package com.dw.bcamera.engine;

import android.content.Context;

public class BaseMgr {
	private static final String TAG = "BaseMgr";

	protected CloudCommand mRPCClient;

	private String mTaskName;

	protected BaseMgr(String taskName) {
		mTaskName = taskName;
	}

	void init(Context c) {
		mRPCClient = new CloudCommand(mTaskName);
		mRPCClient.init(c);
	}

	public void switchNetworkType() {
		if (mRPCClient != null) {
			mRPCClient.switchNetworkType();
		}
	}

	void uninit() {
		if (mRPCClient != null) {
			mRPCClient.uninit();
		}
	}

	public void cancelRequest(int requestID) {
		mRPCClient.cancel(requestID);
	}
}
