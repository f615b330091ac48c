/*
 * Plays raw PCM through an Android AudioTrack in streaming mode on the music stream. create
 * validates the format and builds both the track and a byte buffer of bufferSize bytes. The caller
 * fills that array via getBuffer and then calls write with the count of valid bytes. Until create
 * has built a track, the playback controls do nothing and write returns 0.
 */
package com.dw.bcap.videoengine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class TAudioTrack {

    private AudioTrack mAudioTrack;
    private byte[] mAudioBuffer;
     
    /**
     * The constructor is private, so Java code outside this class cannot construct an instance.
     */
    private TAudioTrack() {
        mAudioTrack = null;
        mAudioBuffer = null;
    }
     
    /**
     * Returns 0 on success or -1 for bad input. channelCount must be 1 or 2, sampleFormat must be
     * 8 or 16, and bufferSize must be positive. For example, (44100, 2, 16, 4096) gives a stereo
     * 16-bit track with a 4096-byte buffer.
     */
    public int create(int sampleRate, int channelCount, int sampleFormat, int bufferSize) {
        if (sampleRate < 0) {
            return -1;
        }
        if (1 != channelCount && 2 != channelCount) {
            return -1;
        }
        // 8 表示8位，16表示16位
        if (8 != sampleFormat && 16 != sampleFormat) {
            return -1;
        }
        if (bufferSize <= 0) {
            return -1;
        }
         
        int channelConfig = (1 == channelCount) ? AudioFormat.CHANNEL_OUT_MONO : 
            AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = (8 == sampleFormat) ? AudioFormat.ENCODING_PCM_8BIT : 
            AudioFormat.ENCODING_PCM_16BIT;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        mAudioBuffer = new byte[bufferSize];
        if (null == mAudioBuffer) {
            destroy();
            return -1;
        }
         
        return 0;
    }
     
    public void destroy() {
        if (null != mAudioTrack) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
     
    public void flush() {
        if (null != mAudioTrack) {
            mAudioTrack.flush();
        }
    }
     
    public byte[] getBuffer() {
        return mAudioBuffer;
    }
     
    public void pause() {
        if (null != mAudioTrack) {
            mAudioTrack.pause();
        }
    }
     
    /**
     * Always returns 0, whether or not a track exists.
     */
    public int setVolume(float left, float right) {
        if (null != mAudioTrack) {
            mAudioTrack.setStereoVolume(left, right);
        }
         
        return 0;
    }
     
    public void start() {
        if (null != mAudioTrack) {
            mAudioTrack.play();
        }
    }
     
    public void stop() {
        if (null != mAudioTrack) {
            mAudioTrack.stop();
        }
    }
     
    /**
     * Sends the first length bytes of the shared buffer. Returns whatever AudioTrack.write
     * reports, or 0 when no track exists.
     */
    public int write(int length) {
        int written = 0;
        if (null != mAudioTrack) {
            written = mAudioTrack.write(mAudioBuffer, 0, length);
        }
         
        return written;
    }
}
