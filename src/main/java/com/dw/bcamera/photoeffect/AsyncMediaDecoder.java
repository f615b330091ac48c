/*
 * A worker thread that decodes the image at a path into a Bitmap and hands it, with the path, to
 * the listener on this worker thread. An empty path or a type other than TYPE_IMAGE produces no
 * callback, and a failed decode reports a null bitmap.
 */
package com.dw.bcamera.photoeffect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

public class AsyncMediaDecoder extends Thread {
	private static final String TAG = AsyncMediaDecoder.class.getSimpleName();
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;
	private int mediaType;
	private String mPath;

	private MediaDecoderListener listener;

	public interface MediaDecoderListener {
		public void onMediaDecodeDone(String path, final Bitmap thumb);
	}

	public void setMediaDecoderListener(MediaDecoderListener listener) {
		this.listener = listener;
	}

	public AsyncMediaDecoder(String path, int type) {
		this.mPath = path;
		this.mediaType = type;
	}

	public void cancel() {

	}

	@Override
	public void run() {
		if (!TextUtils.isEmpty(mPath)) {
			try {
				Bitmap thumb = null;
				if (mediaType == TYPE_IMAGE) {
					thumb = BitmapFactory.decodeFile(mPath);
					if (listener != null) {
						listener.onMediaDecodeDone(mPath, thumb);
					}
				}
			} catch (OutOfMemoryError e) {
				// Out of memory is reported as a null thumbnail after requesting a garbage
				// collection.
				System.gc();
				e.printStackTrace();
				if (listener != null) {
					listener.onMediaDecodeDone(mPath, null);
				}
			}
		}
	}
}
