/*
 * Routes handler messages to an overridable handleMessage and records each listener registered on
 * the engine's message looper, so onDestroy can unregister them all and drop pending handler work.
 */
package com.dw.bcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.BTMessageLooper;
import com.dw.bcamera.engine.ErrorCode;

import java.util.ArrayList;

public class BaseActivity extends Activity {

	/**
	 * Built without a Looper, so it binds to the thread that creates the activity, normally the
	 * main thread.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BaseActivity.this.handleMessage(msg);
		}
	};

	private ArrayList<BTMessageLooper.OnMessageListener> mMessageReceivers = new ArrayList<BTMessageLooper.OnMessageListener>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses register their receivers from this hook, after the base onCreate has run.
		onRegisterMessageReceiver();
	}

	@Override
	protected void onDestroy() {
		BTMessageLooper looper = BTEngine.singleton().getMessageLooper();
		for (BTMessageLooper.OnMessageListener l : mMessageReceivers) {
			looper.unregisterReceiver(l);
		}
		mMessageReceivers.clear();
		// A null token removes every pending callback and message, so nothing reaches
		// handleMessage after the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	protected void handleMessage(Message msg) {
	}

	public void onRegisterMessageReceiver() {
	}

	public void registerMessageReceiver(String key, BTMessageLooper.OnMessageListener l) {
		BTEngine.singleton().getMessageLooper().registerReceiver(key, l);
		mMessageReceivers.add(l);
	}

	public boolean isMessageOK(Message msg) {
		// A message counts as OK only when it is non-null and its arg1 holds a code that
		// ErrorCode.isOK accepts.
		return msg != null && ErrorCode.isOK(msg.arg1);
	}

	public void showToastShort(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showDlg(int titleId, int msgId, DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(titleId).setMessage(msgId)
				.setPositiveButton(android.R.string.ok, positive);
		// With no negative listener the dialog shows only the OK button.
		if (negative != null) {
			builder.setNegativeButton(android.R.string.cancel, negative);
		}
		builder.show();
	}
}
