/*
 * Downloads one URL by writing to the filename plus .tmp and then renaming it to the real name,
 * reporting progress and the final status to a listener. The overridden DownloadThread hooks share
 * state: preData sets the temp name that parseData and recycle use, parseData streams the body,
 * postData closes and renames the file, recycle closes and deletes the temp file, and
 * downloadNotify reports mStatus and any bitmap. When storage is low or the temp file cannot be
 * created, and the caller allowed it, the stream is decoded into an in-memory Bitmap instead of
 * being written to disk.
 */
package com.dw.bcamera.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dw.bcamera.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class DownloadFileThread extends DownloadThread {

	private static final String LOG_TAG = "DownloadFileThread";

	private static final String TMP_SUFFIX = ".tmp";

	public static final String THREAD_NAME = "Download File Thread";

	public interface OnDownloadListener {
		public void onDownload(int result, Bitmap bitmap, String url,
				String filename);

		public void onProgress(String url, String filename, int downloaded,
				int total);
	}

	private int mDownloadedSize = 0;
	private boolean mIsBitmap, mDownloadBitmap;
	private String mFilename, mTempFilename;
	private OnDownloadListener mOnDownloadListener;
	private Bitmap mBitmap;
	private RandomAccessFile mFile;

	/**
	 * Download a file
	 * 
	 * @param url
	 *            - full url
	 * @param filename
	 *            - the filename
	 * @param isBitmap
	 *            - if storing to a file is not possible, decode the content
	 *            as a bitmap instead
	 * @param onDownloadListener
	 *            - receives progress and the result
	 */
	public DownloadFileThread(String url, String filename, boolean isBitmap,
			OnDownloadListener onDownloadListener) {
		super(url);
		mFilename = filename;
		mOnDownloadListener = onDownloadListener;
		mIsBitmap = isBitmap;
		mDownloadBitmap = false;

		setName(THREAD_NAME);
	}

	@Override
	protected boolean isPrepared() {
		boolean b = (mUrl != null && mFilename != null && mOnDownloadListener != null);
		if (!b) {
			mStatus = 102;
		}
		return b;
	}

	private static String getTempFile(String file) {
		return file + TMP_SUFFIX;
	}

	@Override
	protected boolean preData() {
		mTempFilename = getTempFile(mFilename);
		return true;
	}

	@Override
	protected boolean postData() {
		if (mFile != null) {
			try {
				mFile.close();
				mFile = null;
			} catch (Exception e) {
				return false;
			}

			File tempFile = new File(mTempFilename);
			File destFile = new File(mFilename);
			// The rename runs only when a file was opened, so a bitmap-mode download leaves no
			// file on disk.
			tempFile.renameTo(destFile);
		}
		return true;
	}

	@Override
	protected boolean isCancelled() {
		// Cancellation is read only from mStatus being -1, a value this class never sets itself.
		if (mStatus == -1) {
			return true;
		}
		return false;
	}

	public void resetDownLoadedSize() {
		mDownloadedSize = 0;
		mTotalSize = 0;
	}

	@Override
	protected boolean parseData(InputStream inputStream)
			throws FileNotFoundException, IOException {
		if (inputStream == null) {
			return false;
		}

		long availableSize = Utils.getSDAvailableStore();
		// Example: with 40000000 available and mTotalSize 39000000, a non-bitmap download throws,
		// because 39000000 + 1064960 exceeds 40000000; at 52428800 or more available, no space
		// check is made.
		if (availableSize < 52428800L) {
			// try to download bitmap
			if (mIsBitmap) {
				mDownloadBitmap = true;
			} else {
				if (!Utils.isSDCardValid()) {
					throw new IOException("SDCard is invalid");
				}
				// When sdcard will be full
				else if (mTotalSize + 1064960 > availableSize) {
					throw new IOException("SDCard is full");
				}
			}
		}

		// create temp file
		if (!mDownloadBitmap) {
			// Either failure switches to bitmap mode only when mIsBitmap was set; otherwise the
			// exception propagates to the caller.
			try {
				File f = new File(mTempFilename);
				File p = f.getParentFile();
				if (p != null && !p.exists()) {
					p.mkdirs();
				}
				f.createNewFile();
				mFile = new RandomAccessFile(f, "rw");
				mFile.seek(0);
			} catch (FileNotFoundException e) {
				if (mIsBitmap) {
					mDownloadBitmap = true;
				} else {
					throw e;
				}
			} catch (IOException e) {
				if (mIsBitmap) {
					mDownloadBitmap = true;
				} else {
					throw e;
				}
			}
		}

		if (isCancelled()) {
			return false;
		}

		if (!mDownloadBitmap) {
			int byteRead;
			byte[] buffer = new byte[1024];
			while ((byteRead = inputStream.read(buffer)) != -1) {
				if (isCancelled()) {
					return false;
				}

				mFile.write(buffer, 0, byteRead); // 读取缓冲区中的数据
				mDownloadedSize += byteRead; // 下载进度增加
				// Progress is reported after each read of up to 1024 bytes, giving the running
				// total against mTotalSize.
				mOnDownloadListener.onProgress(mUrl, mFilename, mDownloadedSize,
						mTotalSize);
			}
		} else {
			BitmapFactory.Options options = Utils.createNativeAllocOptions(false);
			try {
				mBitmap = BitmapFactory.decodeStream(inputStream, null, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// An out-of-memory decode leaves mBitmap null, yet the method still returns true,
				// so the failure shows only in mStatus.
				mStatus = 104;
			}

			if (mBitmap != null) {
				// In bitmap mode there is a single progress event, with downloaded equal to total,
				// once decoding succeeds.
				mOnDownloadListener.onProgress(mUrl, mFilename, mTotalSize,
						mTotalSize);
			}
		}

		// reset mDownloadedSize
		mDownloadedSize = 0;
		return true;
	}

	@Override
	protected void recycle() {
		// close mFile and delete the temp file
		if (mFile != null) {
			try {
				mFile.close();
				mFile = null;
			} catch (Exception e) {
			}
		}

		// After a successful rename the temp path no longer exists, so this removes what is left
		// of an interrupted or failed write.
		if (mTempFilename != null) {
			File tempFile = new File(mTempFilename);
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	@Override
	protected void downloadNotify() {
		mOnDownloadListener.onDownload(mStatus, mBitmap, mUrl, mFilename);
	}

}
