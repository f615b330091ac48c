/*
 * Media utilities backed by native code, plus codec id constants. getMediaInfo checks that a path
 * names an existing regular file, creates an empty TMediaInfo and lets native code fill its public
 * fields. TTranscoder forwards trimming arguments to native code and relays notifications through
 * one static callback shared by every instance.
 */
package com.dw.bcap.videoengine;

import android.text.TextUtils;

import java.io.File;

/**
 * 媒体工具
 * 1. 提供获取媒体信息、裁剪转码等功能
 */
public final class TMediaKit {

    /**
     * TAUDIO_CODEC_MP3 : mp3
     */
    public static final int TAUDIO_CODEC_MP3 = 0x00015001; // mp3
    /**
     * TAUDIO_CODEC_AAC : aac
     */
    public static final int TAUDIO_CODEC_AAC = 0x00015002; // aac
    /**
     * TAUDIO_CODEC_AMR_NB : amr
     */
    public static final int TAUDIO_CODEC_AMR_NB = 0x00012000; // amr-nb
    /**
     * TAUDIO_CODEC_AMR_WB : amrwb
     */
    public static final int TAUDIO_CODEC_AMR_WB = 0x00012001; // amr-wb
    /**
     * TAUDIO_CODEC_QCELP : qcelp
     */
    public static final int TAUDIO_CODEC_QCELP = 0x00015018; // qcelp
    /**
     * TVIDEO_CODEC_H264 : h264
     */
    public static final int TVIDEO_CODEC_H264 = 28; // h264
    /**
     * TVIDEO_CODEC_H265 : h265
     */
    public static final int TVIDEO_CODEC_H265 = 0x48323635; // h265
    /**
     * TVIDEO_CODEC_MPEG4 : mpeg4
     */
    public static final int TVIDEO_CODEC_MPEG4 = 13; // mpeg4
    /**
     * TVIDEO_CODEC_H263 : h263
     */
    public static final int TVIDEO_CODEC_H263 = 5; // h263
    /**
     * T_CODEC_UNSUPPORT : 其它codecs
     */
    public static final int T_CODEC_UNSUPPORT = 0; // 其它codecs

    public static final class TTranscoder {
        public static final int TRANSCODER_MSG_PROCESS = 0x1;

        public interface TTranscoderCallback {
            int onNotifyCallback(int nMsgType, int nMsg, int nMsg1);
        }

        /**
         * The callback is static, so one callback serves all transcoders. Setting it again
         * replaces the previous one, and setting null turns notifications off.
         */
        private static TTranscoderCallback sCallback = null;

        /**
         * Public and static, so it can be called without an instance. The callback's int result is
         * discarded, and notifications are dropped while no callback is set.
         */
        public static void doCallback(int nMsgType, int nMsg, int nMsg1) {
            if (sCallback != null) {
                sCallback.onNotifyCallback(nMsgType, nMsg, nMsg1);
            }
        }

        public static void setProgressCallback(TTranscoderCallback callback) {
            sCallback = callback;
        }

        native int nativeTriming(String[] args);

        /**
         * Passes args through without validation and returns the native result unchanged.
         */
        public int triming(String[] args) {
            return nativeTriming(args);
        }
    }
    public static final class TMediaInfo {
        /*
        * 文件的时长
        */
        public int mDuration;
        /**
        * creation_time
        */
        public String mCreationTime;
        /**
        * 是否有视频
        */
        public boolean mHasVideo;
        /**
        * video_codec
        */
        public int mVideoCodec;
        /**
        * video_duration
        */
        public int mVideoDuration;
        /**
        * 视频帧宽度
        */
        public int mVideoWidth;
        /**
        * 视频帧高度
        */
        public int mVideoHeight;
        /**
        * 视频码率
        */
        public int mVideoBitrate;
        /**
        * 视频帧旋转角度
        */
        public int mVideoRotation;
        /**
        * 视频帧率为fps_num/fps_den
        */
        public int mVideoFPSNum;
        /**
        * 视频帧率为fps_num/fps_den
        */
        public int mVideoFPSDen;
 
        /**
        * 是否有音频
        */
        public boolean mHasAudio;
 
        /**
        * audio_codec
        */
        public int mAudioCodec;
        /**
        * audio_duration
        */
        public int mAudioDuration;
        /**
        * 音频的声道数
        */
        public int mAudioChannel;
        /**
        * 采样率
        */
        public int mAudioSampleRate;
        /**
        * 音频码率
        */
        public int mAudioBitrate;
        /**
        * 音频位宽
        */
        public int mAudioBitDepth;
 
        /**
         * Java code outside TMediaKit cannot construct this object. All fields start empty except
         * mVideoFPSDen, which starts at -1. As a result, mVideoFPSNum / mVideoFPSDen on an
         * unfilled object gives 0 instead of throwing ArithmeticException.
         */
        private TMediaInfo() {
            mDuration = 0;
            mCreationTime = null;
            mHasVideo = false;

            mVideoCodec = 0;
            mVideoDuration = 0;
            mVideoWidth = 0;
            mVideoHeight = 0;
            mVideoBitrate = 0;
            mVideoRotation = 0;
            // The frame rate is mVideoFPSNum / mVideoFPSDen; for example, 30000 and 1001 give
            // about 29.97 fps.
            mVideoFPSNum = 0;
            mVideoFPSDen = -1;
 
            mHasAudio = false;
            mAudioCodec = 0;
            mAudioDuration = 0;
            mAudioChannel = 0;
            mAudioSampleRate = 0;
            mAudioBitrate = 0;
            mAudioBitDepth = 0;
        }

        /**
        * 将MediaInfo数据转化成字符串
        * @return MediaInfo的字符串
        */
        @Override
        public String toString() {
            // Always writes the file duration, creation time and both has-flags. The video and
            // audio detail lines are added only when the matching flag is true, each starting on a
            // new line.
            StringBuffer buf = new StringBuffer();
            buf.append("[MEDIA INFO]: ");
 
            buf.append("file duration = " + mDuration + ", creation_time = " + mCreationTime);
            buf.append(", has_video = " + mHasVideo + ", has_audio = " + mHasAudio);
 
            if (mHasVideo) {
                buf.append("\nvideo_codec = " + mVideoCodec + ", video_duration = " + mVideoDuration);
                buf.append(", width = " + mVideoWidth + ", height = " + mVideoHeight);
                buf.append(", rotation = " + mVideoRotation + ", bitrate = " + mVideoBitrate);
                buf.append(", fps num = " + mVideoFPSNum + ", den = " + mVideoFPSDen);
            }
 
            if (mHasAudio) {
                buf.append("\naudio_codec = " + mAudioCodec + ", audio_duration = " + mAudioDuration);
                buf.append(", channel = " + mAudioChannel + ", samplerate = " + mAudioSampleRate 
                    + ", bitrate = " + mAudioBitrate + ", depth = " + mAudioBitDepth);
            }
            return buf.toString();
        }
    }
	/**
     * 获取文件中的媒体信息，如时长、视频宽高、音频声道等。
     * @param path 文件路径
     * @return media info，路径为空或文件不存在时为null
     */
    public static TMediaInfo getMediaInfo(String path) {
        // Returns null for a null or empty path, a path that does not exist, or a directory.
        // Otherwise it returns a fresh object filled by native code.
        TMediaInfo info = null;
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            if (file.exists() && file.isFile()) {
                info = new TMediaInfo();
                // The native call is void, so the result alone cannot show whether fields were
                // filled; any field left untouched keeps its constructor default, such as
                // mVideoFPSDen of -1.
                nativeGetMediaInfo(info, path);
            }
        }
         
        return info;
    }
    
    /**
     * Fills the supplied TMediaInfo in place rather than returning a new object.
     */
    private static native void nativeGetMediaInfo(TMediaInfo info, String path);
}
