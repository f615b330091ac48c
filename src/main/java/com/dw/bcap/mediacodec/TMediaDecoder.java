/*
 * Decodes the video track of a file onto a SurfaceTexture backed by a caller-supplied GL texture,
 * one frame per readVideoFrame call. open starts a looper thread that creates the SurfaceTexture,
 * then configures the codec with a Surface over it. start starts the codec and builds the
 * DecodeThread, which readVideoFrame starts on first use. That thread pulls compressed samples
 * from the TInputDelegate into codec input buffers and records each sample's TFrameInfo in a list
 * kept sorted by mStamp. readVideoFrame pairs the head of that list with the next decoded output
 * buffer, renders it and returns the info, while seek, flush, pause and resume coordinate with the
 * thread through mDecoderMutex and mInputMutex.
 */
package com.dw.bcap.mediacodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class TMediaDecoder {
	public static boolean DEBUG = false;
	private final static String LOG_TAG = TMediaDecoder.class.getSimpleName();

	private SurfaceTexture mSurfaceTexture;
	private Looper mSTLooper;
	private MediaCodec mDecoder;
	private Surface mRenderSurface;

	private TInputDelegate mInputDelegate;
	/**
	 * True once open received a non-null Surface; render ANDs this into its draw flag, so without
	 * a surface output buffers are released undrawn.
	 */
	private boolean mRender;

	private DecodeThread mDecodeThread;

	/**
	 * Position, in mStamp units, given to the last seek; readVideoFrame skips drawing frames whose
	 * stamp plus span falls before it.
	 */
	private long mLastSeekPos;

	private volatile boolean mThreadStarted;
	/**
	 * Set on the looper thread by onFrameAvailable and cleared by render after updateTexImage;
	 * render spins on it so the texture is updated only once the released frame has reached the
	 * SurfaceTexture.
	 */
	private volatile boolean mFrameReady;
	private volatile boolean mVideoEnd;
	private volatile boolean mDecoderPaused;
	/**
	 * True once an input or output buffer has been dequeued since the last flush or stop; flush
	 * skips MediaCodec.flush while it is false.
	 */
	private volatile boolean mDecoderCanFlush = false;

	/**
	 * TFrameInfo of each queued sample, ascending by mStamp; the head is the next frame
	 * readVideoFrame expects from the codec.
	 */
	private List<TFrameInfo> mFrameInfoList = new ArrayList<TFrameInfo>();
	private Object mListMutex = new Object();
	/**
	 * Used only for wait/notify: the decode thread waits on it while paused or after end of input,
	 * and resume, seek and stop wake it.
	 */
	private Object mInputMutex = new Object();
	/**
	 * Held by the decode thread around each input step and by flush, seek and stop, so the codec
	 * is not flushed or stopped while input is being queued.
	 */
	private Object mDecoderMutex = new Object();
	private Object mSTMutex = new Object();

	private class DecodeThread extends Thread {
		private volatile boolean mStopedOuter;
		private volatile boolean mInputEnd;
		/**
		 * Input buffer index kept across loop passes while the delegate has no data yet; -1 means
		 * none is held. Public so flush can drop it, since indices dequeued before a flush are
		 * invalid afterwards.
		 */
		public int mInputIndex = -1;

		@Override
		public void run() {
			TFrameInfo frameInfo = null;
			while (true) {
				// Paused before the loop body: block until resume, seek or stop notifies.
				if(mDecoderPaused) {
					synchronized (mInputMutex) {
						try {
							mInputMutex.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				synchronized (mDecoderMutex) {
					// Checked under the lock: stop sets this before stopping the codec under the
					// same lock, so the thread returns before touching a stopped codec.
					if (mStopedOuter)
						return;
					if (mInputIndex < 0) {
						mInputIndex = mDecoder.dequeueInputBuffer(TUtils.DEQUEUE_WAIT1000MICS);
					}
					if (mInputIndex >= 0) {
						mDecoderCanFlush = true;
						// The same TFrameInfo is reused after a not-ready result, so one is
						// allocated per queued sample.
						if (frameInfo == null)
							frameInfo = new TFrameInfo();

						ByteBuffer inputBuffer = mDecoder.getInputBuffers()[mInputIndex];
						int result = mInputDelegate.readInputData(inputBuffer, frameInfo);
						if (result == 0) {
							// input ok
							TUtils.logI(LOG_TAG, DEBUG, "input: " + frameInfo);
							// Presentation time is passed as 0; timing travels in the TFrameInfo
							// added to the list below.
							mDecoder.queueInputBuffer(mInputIndex, frameInfo.mOffset, frameInfo.mSize,
									0, frameInfo.mFlag);
							addFrame(frameInfo);
							frameInfo = null;
							mInputIndex = -1;
						} else if (result == -2) {
							// input end
							TUtils.logI(LOG_TAG, DEBUG, "input end");
							// An empty buffer flagged end of stream lets the codec drain its
							// remaining output; mInputEnd then tells readVideoFrame to stop
							// waiting for more list entries.
							mDecoder.queueInputBuffer(mInputIndex, 0, 0, 0,
									MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							mInputEnd = true;
							mInputIndex = -1;
							frameInfo = null;
						} else if (result == -1) {
							// input not ready
							TUtils.logI(LOG_TAG, DEBUG, "input not ready");
							try {
								// wait releases mDecoderMutex for up to 2 ms so flush, seek and
								// stop can get in; continue keeps the held index for the retry.
								// Any other result code leaves the index held as well.
								mDecoderMutex.wait(2);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}
				}

				// After end of input, or a pause set mid-step, sleep until seek, resume or stop
				// notifies; the flags are rechecked under the monitor, and those callers change
				// them before notifying, so a wake-up sent in between is not missed.
				if (mInputEnd || mDecoderPaused) {
					synchronized (mInputMutex) {
						try {
							if (mInputEnd || mDecoderPaused)
								mInputMutex.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				try {
					// Back off 5 ms when no input buffer is held, 1 ms when one is.
					Thread.sleep(mInputIndex < 0 ? 5 : 1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * delegate must be non-null; TUtils.check throws RuntimeException otherwise.
	 */
	public TMediaDecoder(TInputDelegate delegate) {
		TUtils.logI(LOG_TAG, DEBUG, "enter media decoder constructor");
		TUtils.check(delegate);
		mInputDelegate = delegate;
	}

	/**
	 * Insertion keeps the list ascending by mStamp, a new frame going after any of equal stamp;
	 * stamps arriving as 0, 80, 40 end up 0, 40, 80.
	 */
	private void addFrame(TFrameInfo info) {
		synchronized (mListMutex) {
			int count = mFrameInfoList.size();
			for (int i = 0; i < count; i++) {
				if (mFrameInfoList.get(i).mStamp > info.mStamp) {
					mFrameInfoList.add(i, info);
					return;
				}
			}
			mFrameInfoList.add(info);
		}
	}

	private void clearFrameList() {
		synchronized (mListMutex) {
			mFrameInfoList.clear();
		}
	}

	private int listCount() {
		synchronized (mListMutex) {
			return mFrameInfoList.size();
		}
	}

	/**
	 * Reads the first video track's format and configures the decoder to output into surface,
	 * reusing an existing mDecoder. The extractor is released once the format is read, as samples
	 * come from the delegate.
	 */
	private void open(String file, Surface surface) throws IOException {
		if (surface != null)
			mRender = true;
		MediaExtractor extractor = TUtils.createMediaExtractor(file);
		int track = TUtils.getMediaTrack(extractor, true);
		// check(true) throws, so this fails when the file has no video track.
		TUtils.check(track == -1);
		MediaFormat foramt = extractor.getTrackFormat(track);
		if(mDecoder == null) {
			String mediaType = foramt.getString(MediaFormat.KEY_MIME);
			mDecoder = TUtils.createCodec(mediaType, true);
		}
		mDecoder.configure(foramt, surface, null, 0);
		extractor.unselectTrack(track);
		TUtils.destroyMediaExtractor(extractor);
	}

	private void pause() {
		TUtils.logI(LOG_TAG, DEBUG, "enter pause");
		TUtils.check(mDecoder);
		synchronized (mDecoderMutex) {
			mDecoderPaused = true;
		}
		TUtils.logI(LOG_TAG, DEBUG, "exit pause");
	}
	
	private void relaseSurface() {
		if(mRenderSurface != null) {
			mRenderSurface.release();
			mRenderSurface = null;
		}
	}

	private TFrameInfo removeHeadFrame() {
		TFrameInfo info = null;
		synchronized (mListMutex) {
			int count = mFrameInfoList.size();
			if (count > 0) {
				info = mFrameInfoList.remove(0);
			}
		}
		return info;
	}

	private TFrameInfo removeLastFrame() {
		TFrameInfo info = null;
		synchronized (mListMutex) {
			int count = mFrameInfoList.size();
			if (count > 0) {
				info = mFrameInfoList.remove(count - 1);
			}
		}
		return info;
	}

	/**
	 * Returns the output buffer to the codec, drawing it only when asked and a surface exists.
	 * When drawn to the SurfaceTexture it waits for onFrameAvailable, latches the frame with
	 * updateTexImage and copies the texture transform into matrix if one is given.
	 */
	private void render(int bufferId, boolean doRender, float[] matrix) {
		TUtils.check(mDecoder);
		if(bufferId >= 0) {
			doRender &= mRender;
			mDecoder.releaseOutputBuffer(bufferId, doRender);
			if(mSurfaceTexture != null && doRender) {
				while(!mFrameReady) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
				mSurfaceTexture.updateTexImage();
				if(matrix != null)
					mSurfaceTexture.getTransformMatrix(matrix);
				mFrameReady = false;
			}
		}
	}

	private void resume() {
		TUtils.logI(LOG_TAG, DEBUG, "enter resume");
		TUtils.check(mDecoder);
		// Cleared before notifying so the woken thread's recheck does not wait again.
		mDecoderPaused = false;
		synchronized (mInputMutex) {
			mInputMutex.notifyAll();
		}
		TUtils.logI(LOG_TAG, DEBUG, "exit resume");
	}

	/**
	 * Frees the codec, the frame list, the looper thread and both surfaces, releasing the Surface
	 * before the SurfaceTexture it wraps; each step is null-checked, so repeated calls do nothing
	 * more.
	 */
	public void close() {
		TUtils.logI(LOG_TAG, DEBUG, "enter close");
		if (mDecoder != null) {
			mDecoder.release();
			mDecoder = null;
		}	
		clearFrameList();
		if(mSTLooper != null) {
			mSTLooper.quit();
			mSTLooper = null;
		}
		relaseSurface();
		if(mSurfaceTexture != null) {
			mSurfaceTexture.setOnFrameAvailableListener(null);
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
		TUtils.logI(LOG_TAG, DEBUG, "exit close");
	}

	/**
	 * Discards queued input, pending output and their frame records, and drops any input index the
	 * thread holds, all under mDecoderMutex.
	 */
	public void flush() {
		TUtils.logI(LOG_TAG, DEBUG, "enter flush");
		TUtils.check(mDecoder);
		synchronized (mDecoderMutex) {
			if(mDecoderCanFlush) {
				TUtils.logI(LOG_TAG, DEBUG, "do flush");
				mDecoder.flush();
				mDecoderCanFlush = false;
			}
			clearFrameList();
			if(mDecodeThread != null)
				mDecodeThread.mInputIndex = -1;
		}
		TUtils.logI(LOG_TAG, DEBUG, "exit flush");
	}	
	
	/**
	 * Throws if the file does not exist. Blocks until the looper thread has created the
	 * SurfaceTexture for textureId, then wraps it in a fresh Surface and configures the decoder to
	 * render into it.
	 */
	public void open(String file, int textureId) throws IOException {
		TUtils.logI(LOG_TAG, DEBUG, "enter open file = " + file +", texture = " + textureId);
		TUtils.check(!TUtils.fileExist(file));
		Thread thread = new TSTThread(textureId);
		thread.start();
		synchronized (mSTMutex) {
			while(mSurfaceTexture == null) {
				try {
					mSTMutex.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		relaseSurface();
		mRenderSurface = new Surface(mSurfaceTexture);
		open(file, mRenderSurface);
		TUtils.logI(LOG_TAG, DEBUG, "exit open");
	}		
	
	/**
	 * Needs start first. Returns the next frame's TFrameInfo after rendering it into the texture,
	 * or TFrameInfo.endInfo once the stream is over; it blocks while the list is empty and input
	 * has not ended, then until an output buffer is ready.
	 */
	public TFrameInfo readVideoFrame(float[] matrix) {
		TUtils.check(mDecoder);
		TUtils.check(mDecodeThread);
		
		if(!mThreadStarted) {
			mDecodeThread.start();
			mThreadStarted = true;
		}
		
		if(!mVideoEnd) {
			TFrameInfo frameInfoOut = null;
			TFrameInfo frameInfoIn = null;
			while(true) {
				frameInfoIn = removeHeadFrame();
				if(frameInfoIn != null)
					break;
				// Empty list and input ended: nothing more will be decoded.
				if(mDecodeThread.mInputEnd) {
					mVideoEnd = true;
					frameInfoOut = TFrameInfo.endInfo();
					TUtils.logI(LOG_TAG, DEBUG, "decoder already end 2");
					return frameInfoOut;
				}
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			int outIndex = -1;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			while(true) {
				outIndex = mDecoder.dequeueOutputBuffer(info, TUtils.DEQUEUE_WAIT1000MICS);
				if(outIndex >= 0)
					break;
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mDecoderCanFlush = true;
			// End is reached on the codec's end-of-stream flag, or when input has ended and no
			// frame records remain.
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM
					|| (mDecodeThread.mInputEnd && listCount() == 0)) {
				mVideoEnd = true;
				TUtils.logI(LOG_TAG, DEBUG, "decoder end, flag: " + info.flags + ", list count: "
						+ listCount());
			}

			// 4 is the value of BUFFER_FLAG_END_OF_STREAM; end holds only when that is the sole
			// flag on this buffer, which is then released without drawing.
			boolean end = mVideoEnd ? ((4 == info.flags) ? true : false) : false;
			// frames that end before the last seek position are decoded but not rendered
			render(outIndex, end || (frameInfoIn.mStamp + frameInfoIn.mSpan < mLastSeekPos) ? false
					: true, matrix);

			if(end) {
				TUtils.logI(LOG_TAG, DEBUG, "decoder just end");
				frameInfoOut = TFrameInfo.endInfo();
				return frameInfoOut;
			} 
			// On the final frame the last remaining record is removed and the returned span
			// stretched to cover it: head stamp 1000 span 40 with last stamp 1080 span 40 gives 80
			// + 40 = 120.
			if(mVideoEnd) {
				TFrameInfo lastFrame = removeLastFrame();
				if(lastFrame != null) {
					int deltStamp = lastFrame.mStamp - frameInfoIn.mStamp;
					frameInfoIn.mSpan = deltStamp + lastFrame.mSpan;
				}
			}
			frameInfoOut = frameInfoIn;
			TUtils.logI(LOG_TAG, DEBUG, "out: " + frameInfoOut + ", count = " + listCount());
			return frameInfoOut;
		} else {
			TUtils.logI(LOG_TAG, DEBUG, "decoder already end 1");
			return TFrameInfo.endInfo();
		}
	}

	/**
	 * Flushes, records pos for draw filtering, clears both end flags, then wakes the thread so it
	 * reads input again.
	 */
	public void seek(long pos) {
		TUtils.logI(LOG_TAG, DEBUG, "enter seek " + pos + ", paused " + mDecoderPaused);
		TUtils.check(mDecoder);
		synchronized (mDecoderMutex) {
			flush();
			mLastSeekPos = pos;
			mVideoEnd = false;
			if(mDecodeThread != null) {
				mDecodeThread.mInputEnd = false;
			}
			synchronized (mInputMutex) {
				mInputMutex.notifyAll();
			}
		}
		TUtils.logI(LOG_TAG, DEBUG, "exit seek ");
	}	

	/**
	 * Starts the codec and creates, without starting, a new decode thread; readVideoFrame starts
	 * it on its first call.
	 */
	public void start() {
		TUtils.logI(LOG_TAG, DEBUG, "enter start");
		TUtils.check(mDecoder);
		mDecoder.start();
		mDecodeThread = new DecodeThread();
		TUtils.logI(LOG_TAG, DEBUG, "exit start");
	}

	/**
	 * Marks the thread to exit and wakes it, then stops the codec under mDecoderMutex so the
	 * thread is not mid-queue.
	 */
	public void stop() {
		TUtils.logI(LOG_TAG, DEBUG, "enter stop");
		if (mDecodeThread != null) {
			mDecodeThread.mStopedOuter = true;
			mDecodeThread = null;
		}
		mThreadStarted = false;
		mDecoderPaused = false;
		synchronized (mInputMutex) {
			mInputMutex.notifyAll();
		}
		if (mDecoder != null) {
			synchronized (mDecoderMutex) {
				mDecoder.stop();
			}
		}
		mDecoderCanFlush = false;
		TUtils.logI(LOG_TAG, DEBUG, "exit stop");
	}

	/**
	 * Owns the SurfaceTexture's Looper: creating the texture here has onFrameAvailable delivered
	 * on this thread, so the caller of render can spin on mFrameReady.
	 */
	private class TSTThread extends Thread {
		private int mTexture;

		public TSTThread(int texture) {
			mTexture = texture;
		}

		public void run() {
			Looper.prepare();
			mSTLooper = Looper.myLooper();
			synchronized (mSTMutex) {
				mSurfaceTexture = new SurfaceTexture(mTexture);
				mSurfaceTexture
						.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
							@Override
							public void onFrameAvailable(SurfaceTexture surfaceTexture) {
								mFrameReady = true;
							}
						});
				// Wakes open, which waits on mSTMutex for mSurfaceTexture to become non-null.
				mSTMutex.notifyAll();
			}
			// Runs until close quits mSTLooper.
			Looper.loop();
		}
	}

}
