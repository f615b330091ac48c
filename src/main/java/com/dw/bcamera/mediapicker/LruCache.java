package com.dw.bcamera.mediapicker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small cache that drops the least recently used entry when full.
 */
public class LruCache<K, V> {
	private final LinkedHashMap<K, V> mMap;

	public LruCache(final int capacity) {
		mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized V put(K key, V value) {
		return mMap.put(key, value);
	}

	public synchronized V get(K key) {
		return mMap.get(key);
	}

	public synchronized void clear() {
		mMap.clear();
	}
}
