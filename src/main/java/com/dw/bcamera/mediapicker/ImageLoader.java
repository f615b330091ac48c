/*
 * Queues thumbnail requests and decodes them one at a time on a single background thread, started
 * lazily by the first getBitmap. Each result, null on failure, is posted to the given Handler's
 * thread. mQueue is both the work list and the monitor shared by callers and the worker. stop sets
 * mDone and wakes the worker so it exits, and a later getBitmap starts a new thread.
 */
package com.dw.bcamera.mediapicker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;

import com.dw.common.BTLog;

import java.util.ArrayList;

/**
 * Decodes grid thumbnails on a worker thread and hands them to the main thread.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	public interface LoadedCallback {
		void run(Bitmap result);
	}

	private static class WorkItem {
		IImage mImage;
		LoadedCallback mOnLoadedRunnable;
		int mTag;

		WorkItem(IImage image, LoadedCallback onLoadedRunnable, int tag) {
			mImage = image;
			mOnLoadedRunnable = onLoadedRunnable;
			mTag = tag;
		}
	}

	private final ContentResolver mCr;
	private final Handler mHandler;
	private final ArrayList<WorkItem> mQueue = new ArrayList<WorkItem>();
	private Thread mDecodeThread;
	/**
	 * Read and written only under mQueue's lock; start runs from inside getBitmap's synchronized
	 * block.
	 */
	private boolean mDone;

	public ImageLoader(ContentResolver cr, Handler handler) {
		mCr = cr;
		mHandler = handler;
	}

	public void getBitmap(IImage image, LoadedCallback callback, int tag) {
		synchronized (mQueue) {
			// Starts the worker lazily; after stop has nulled mDecodeThread, the next request
			// starts a fresh one.
			if (mDecodeThread == null) {
				start();
			}
			mQueue.add(new WorkItem(image, callback, tag));
			mQueue.notifyAll();
		}
	}

	/**
	 * Drops pending requests only; an item the worker has already taken still decodes and its
	 * callback still runs.
	 */
	public void clearQueue() {
		synchronized (mQueue) {
			mQueue.clear();
		}
	}

	private void start() {
		mDone = false;
		mDecodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					WorkItem workItem;
					synchronized (mQueue) {
						if (mDone) {
							break;
						}
						// wait releases the lock; after waking, the loop checks mDone and the
						// queue again, which covers both stop and spurious wake-ups.
						if (mQueue.isEmpty()) {
							try {
								mQueue.wait();
							} catch (InterruptedException ex) {
								break;
							}
							continue;
						}
						workItem = mQueue.remove(0);
					}
					// Decoding runs outside the lock so new requests can queue meanwhile; a failed
					// decode leaves b null and the callback still receives it.
					Bitmap b = null;
					try {
						b = workItem.mImage.miniThumbBitmap();
					} catch (Exception e) {
						BTLog.e(TAG, "decode thumbnail: " + e);
					}
					final Bitmap result = b;
					final LoadedCallback callback = workItem.mOnLoadedRunnable;
					if (callback != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.run(result);
							}
						});
					}
				}
			}
		}, "image-loader");
		mDecodeThread.start();
	}

	public void stop() {
		synchronized (mQueue) {
			mDone = true;
			mQueue.clear();
			mQueue.notifyAll();
		}
		// The old thread may still be mid-decode; it exits at its next mDone check, and the
		// callback for that last decode can still be posted.
		mDecodeThread = null;
	}
}
