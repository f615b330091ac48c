/*
 * Dispatches messages by string key to the listeners registered under that key, with one lock
 * guarding the key-to-list map for registration, removal and delivery. sendMessage calls the
 * listeners synchronously on the caller's thread while holding that lock, in registration order.
 */
package com.dw.bcamera.engine;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BTMessageLooper {

	private final static String TAG = "BTMessageLooper";

	private final Object mMessageLock;

	public static interface OnMessageListener {
		void onMessage(Message msg);
	}

	private Map<String, ArrayList<OnMessageListener>> mMessageReceiver;

	public BTMessageLooper() {
		mMessageReceiver = new HashMap<String, ArrayList<OnMessageListener>>();
		mMessageLock = new Object();
	}

	/**
	 * Null keys or listeners are ignored; the same listener may be added twice and is then called
	 * twice per message.
	 */
	public void registerReceiver(String key, OnMessageListener l) {
		if (key != null && l != null) {
			synchronized (mMessageLock) {
				ArrayList<OnMessageListener> listenerList = mMessageReceiver
						.get(key);
				if (listenerList == null) {
					listenerList = new ArrayList<OnMessageListener>();
					listenerList.add(l);
					mMessageReceiver.put(key, listenerList);
				} else {
					listenerList.add(l);
				}
			}
		}
	}

	public void unregisterReceiver(String key, OnMessageListener l) {
		synchronized (mMessageLock) {
			ArrayList<OnMessageListener> listenerList = mMessageReceiver
					.get(key);
			if (listenerList != null) {
				// Removes only the first occurrence; an emptied list stays in the map.
				listenerList.remove(l);
			}
		}
	}

	/**
	 * Removes the listener's first occurrence under every key.
	 */
	public void unregisterReceiver(OnMessageListener l) {
		synchronized (mMessageLock) {
			Iterator<Map.Entry<String, ArrayList<OnMessageListener>>> iter = mMessageReceiver
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ArrayList<OnMessageListener>> entry = iter
						.next();
				ArrayList<OnMessageListener> listenerList = entry.getValue();
				listenerList.remove(l);
			}

		}
	}

	/**
	 * Returns true in every case, including when no listener is registered for the key.
	 */
	public boolean sendMessage(String key, Message msg) {
		synchronized (mMessageLock) {
			ArrayList<OnMessageListener> listenerList = mMessageReceiver
					.get(key);
			if (listenerList != null) {
				for (int i = 0; i < listenerList.size(); i++) {
					OnMessageListener l = listenerList.get(i);
					if (l != null) {
						l.onMessage(msg);
					}
				}
			} else {
				return true;
			}
		}
		return true;
	}
}
