/*
 * Queues file downloads and runs at most MAX_THREADS of them at once, each on its own
 * DownloadFileThread. downloadFile appends to a FIFO wait queue and wakes a single worker thread,
 * which moves items into the downloading list and starts them; all shared state is guarded by
 * mLock. Each started download's callback finds its item by URL and filename and forwards progress
 * and the result to the caller's listener. On completion the callback removes the item and wakes
 * the worker so the next waiting item can start.
 */
package com.dw.bcamera.engine;

import android.graphics.Bitmap;

import com.dw.bcamera.util.Utils;
import com.dw.common.BTLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DownloadMgr {

	private static class DownloadItem {
		String mUrl;
		String mFilename;
		boolean mIsBitmap;
		OnDownloadListener mlistener;

		DownloadItem(String url, String filename, boolean isBitmap,
				OnDownloadListener l) {
			mUrl = url;
			mFilename = filename;
			mlistener = l;
			mIsBitmap = isBitmap;
		}
	}

	public interface OnDownloadListener {
		void onProgress(String localPath, int downloaded, int total);

		void onDownload(int result, boolean isBitmap, Bitmap bitmap);
	}

	private static final int MAX_THREADS = 2;
	private List<DownloadItem> mDownloadingQueue;
	private Queue<DownloadItem> mWaitQueue;
	private boolean mStop;
	private Thread mWorkerThread;
	private Object mLock;

	public DownloadMgr() {
		mDownloadingQueue = new ArrayList<DownloadItem>();
		mWaitQueue = new LinkedList<DownloadItem>();
		mLock = new Object();

		// The worker starts at construction, so even an unused manager holds a waiting thread
		// until stop().
		start();
	}

	private void start() {
		if (mWorkerThread == null) {
			mStop = false;
			Thread worker = new Thread(new WorkerThread());
			worker.setName("download-manager");
			mWorkerThread = worker;
			worker.start();
		}
	}

	/**
	 * After a completed join the worker has exited and mWorkerThread is null, so a later
	 * downloadFile starts a new worker; items still waiting stay queued.
	 */
	public void stop() {
		synchronized (mLock) {
			mStop = true;
			mLock.notifyAll();
		}
		if (mWorkerThread != null) {
			try {
				Thread t = mWorkerThread;
				t.join();
				mWorkerThread = null;
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}

	public boolean downloadFile(String localPath, String url, boolean isBitmap,
			OnDownloadListener l) {
		// Rejects null arguments and an unusable SD card without queuing anything; otherwise the
		// item is queued and true is returned.
		if (localPath == null || url == null || l == null) {
			return false;
		}
		
		if (!Utils.isSDCardValid()) {
			BTLog.e("DownLoadMgr", "sdcard invaild");
			return false;
		}

		if (mWorkerThread == null) {
			start();
		}

		synchronized (mLock) {
			DownloadItem w = new DownloadItem(url, localPath, isBitmap, l);
			mWaitQueue.add(w);
			mLock.notifyAll();
			return true;
		}
	}

	/**
	 * Only waiting items can be cancelled, and only the first one with a matching URL; a running
	 * download continues and its listener still gets the result.
	 */
	public boolean cancel(String url) {
		if (url == null) {
			return false;
		}
		synchronized (mLock) {
			for (Iterator<DownloadItem> it = mWaitQueue.iterator(); it
					.hasNext();) {
				DownloadItem w = it.next();
				if (url.equals(w.mUrl)) {
					it.remove();
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Once the downloading list is cleared, running downloads find no item in their callbacks, so
	 * their progress and results are no longer forwarded.
	 */
	public void cancelAll() {
		synchronized (mLock) {
			mWaitQueue.clear();
			mDownloadingQueue.clear();
		}
	}

	/**
	 * Matches on both URL and filename, so one URL downloaded to two paths is tracked as two
	 * items; a null filename never matches.
	 */
	private DownloadItem removeFromDownloadingQueue(String url, String filename) {
		synchronized (mLock) {
			int size = mDownloadingQueue.size();
			DownloadItem w;
			for (int i = 0; i < size; i++) {
				w = mDownloadingQueue.get(i);
				if (url.equals(w.mUrl) && filename != null
						&& filename.equals(w.mFilename)) {
					mDownloadingQueue.remove(i);
					return w;
				}
			}
			return null;
		}
	}

	private DownloadItem getDownloadingItem(String url, String filename) {
		synchronized (mLock) {
			int size = mDownloadingQueue.size();
			DownloadItem w;
			for (int i = 0; i < size; i++) {
				w = mDownloadingQueue.get(i);
				if (url.equals(w.mUrl) && filename != null
						&& filename.equals(w.mFilename)) {
					return w;
				}
			}
			return null;
		}
	}

	private class WorkerThread implements Runnable {

		@Override
		public void run() {
			// Background priority, lower than the main thread
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				synchronized (mLock) {
					if (mStop) {
						return;
					}
					// Sleeps while nothing is waiting or two downloads are already running;
					// downloadFile, stop and each completed download call notifyAll to wake it.
					if (mWaitQueue.isEmpty()
							|| mDownloadingQueue.size() >= MAX_THREADS) {
						try {
							mLock.wait();
						} catch (InterruptedException e) {
						}
						continue;
					}
					DownloadItem w = mWaitQueue.poll();

					if (w != null) {
						// check filename if exists
						File f = new File(w.mFilename);
						// An existing target file is reported as result 0 with a null bitmap and
						// is not downloaded; this call runs on the worker thread while mLock is
						// held.
						if (f.exists()) {
							w.mlistener.onDownload(
										0, w.mIsBitmap,
										null);
										continue;
						}
						
						String folderPath = f.getParent();
						if(folderPath != null )
						{
							File folder = new File(folderPath);
							if (!folder.exists()) {
								folder.mkdirs();
							}
						}

						DownloadFileThread.OnDownloadListener cb;
						cb = new DownloadFileThread.OnDownloadListener() {

							@Override
							public void onProgress(String url,
									String filename, int downloaded, int total) {
								DownloadItem w = getDownloadingItem(url,
										filename);
								if (w != null) {
									w.mlistener.onProgress(filename, downloaded,
											total);
								}
							}

							@Override
							public void onDownload(int result, Bitmap bitmap,
									String url, String filename) {

								DownloadItem w = removeFromDownloadingQueue(url,
										filename);
								if (w != null) {
									w.mlistener.onDownload(result, w.mIsBitmap, bitmap);
									synchronized (mLock) {
										mLock.notifyAll();
									}
								}
							}
						};

						DownloadFileThread download = new DownloadFileThread(
								w.mUrl, w.mFilename, w.mIsBitmap, cb);
						download.start();
						// The item is added after start, but it still lands in the list before any
						// callback looks it up, because those lookups need mLock and this thread
						// holds it until the iteration ends.
						mDownloadingQueue.add(w);
					}
				}
			}
		}
	}
}
