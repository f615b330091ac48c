/*
 * Wraps a surface-input video encoder. open configures the codec for the given size, bit rate,
 * frame rate and key-frame interval and returns the Surface the caller draws frames into, and
 * start begins encoding. readVideoFrame polls for one encoded buffer, copies it into a reusable
 * byte array exposed by getVideoBuffer and describes it with a TFrameInfo. signalInputEnd asks the
 * codec to finish, after which readVideoFrame reports the end.
 */
package com.dw.bcap.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class TMediaEncoder {
	public static boolean DEBUG = false;
	private static String LOG_TAG = TMediaEncoder.class.getSimpleName();

	private MediaCodec mEncoder;
	private Surface mInputSurface;
    /**
     * Holds the last encoded buffer's bytes from index 0; reallocated only when an output buffer's
     * capacity exceeds it.
     */
    private byte[] mBuffer;
    
    /**
     * Set once an end-of-stream buffer is read; later reads return endInfo without touching the
     * codec.
     */
    private boolean mEnded;

	public TMediaEncoder() {
		TUtils.logI(LOG_TAG, DEBUG, "media encoder constructor");
	}

	public void close() {
		TUtils.logI(LOG_TAG, DEBUG, "enter close");
		TUtils.check(mEncoder);
		mEncoder.release();
		mEncoder = null;
		if(mInputSurface != null) {
			mInputSurface.release();
			mInputSurface = null;
		}
		TUtils.logI(LOG_TAG, DEBUG, "exit close");
	}
	
	public byte[] getVideoBuffer() {
		return mBuffer;
	}

	/**
	 * Fails if the codec can't be created, any size or rate argument is not positive, or the
	 * platform is below SDK 18.
	 */
	public Surface open(String mediaType, int frameWidth, int frameHeight, int bitRate,
			int frameRate, int iFrameIntervel, int quality, int extra1) throws IOException {
		TUtils.check(mediaType);
		mEncoder = TUtils.createCodec(mediaType, false);
		TUtils.check(mEncoder);
		MediaFormat format = TUtils.createVideoFormat(mediaType, frameWidth, frameHeight, bitRate, frameRate, iFrameIntervel, 
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mInputSurface = TUtils.getInputSurface(mEncoder);
		TUtils.check(mInputSurface);
		return mInputSurface;
	}
	
	public TFrameInfo readVideoFrame() {
		TUtils.check(mEncoder);
		TFrameInfo info = null;
		if(!mEnded) {
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			ByteBuffer buffer = null;
			int ready = 0;
			int count = 0;
			// Ten dequeue attempts, each waiting up to 10 ms with 2 ms sleeps between, about 118
			// ms in all, before reporting not ready; negative results such as format changes count
			// as attempts.
			while(true) {
				ready = mEncoder.dequeueOutputBuffer(bufferInfo, TUtils.DEQUEUE_WAIT1000MICS);
				if(ready >= 0)
					break;
				count++;
				if(count == 10) {
					TUtils.logI(LOG_TAG, DEBUG, "encoder not ready");
					return TFrameInfo.notReadyInfo();
				}
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return TFrameInfo.notReadyInfo();
				}
			}
			
			buffer = mEncoder.getOutputBuffers()[ready];
			// Grown to the buffer's capacity so any payload fits; the copy is made before
			// releaseOutputBuffer hands the buffer back to the codec.
			if(mBuffer == null || mBuffer.length < buffer.capacity())
				mBuffer = new byte[buffer.capacity()];
			buffer.get(mBuffer, 0, bufferInfo.size);
			mEncoder.releaseOutputBuffer(ready, false);
			
			// Codec-config data is reported apart from frames; for ordinary frames only the
			// key-frame bit is passed on.
			if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
				info = TFrameInfo.configInfo(bufferInfo.size);
				info.mOffset = bufferInfo.offset;
			} else if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
				info = TFrameInfo.endInfo();
				mEnded = true;
				TUtils.logI(LOG_TAG, DEBUG, "encoder end");
			} else {
				info = TFrameInfo.mutableInfo();
				if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
					info.mFlag = MediaCodec.BUFFER_FLAG_KEY_FRAME;
				} else {
					info.mFlag = 0;
				}
				info.mSize = bufferInfo.size;
				info.mOffset = bufferInfo.offset;
			}
			TUtils.logI(LOG_TAG, DEBUG, "out: " + info);
		} else {
			TUtils.logI(LOG_TAG, DEBUG, "encoder already end");
			info = TFrameInfo.endInfo();
		}
		
		return info;
	}
	
	/**
	 * Needs SDK 18 or later; TUtils calls signalEndOfInputStream by reflection.
	 */
	public void signalInputEnd() {
		TUtils.logI(LOG_TAG, DEBUG, "enter signalInputEnd");
		TUtils.check(mEncoder);
		TUtils.signalInputEnd(mEncoder);
		TUtils.logI(LOG_TAG, DEBUG, "exit signalInputEnd");
	}

	public void start() {
		TUtils.logI(LOG_TAG, DEBUG, "enter start");
		TUtils.check(mEncoder);
		mEncoder.start();
		TUtils.logI(LOG_TAG, DEBUG, "exit start");
	}

	public void stop() {
		TUtils.logI(LOG_TAG, DEBUG, "enter stop");
		TUtils.check(mEncoder);
		mEncoder.stop();
		TUtils.logI(LOG_TAG, DEBUG, "exit stop");
	}
}
