/*
 * When Mp4Media.info throws, info is left as it was. Bitrates are bytes*8000 divided by duration
 * in ms. The frame rate is the fraction samples*1000 over video ms, so 300 samples in 10000 ms
 * give 300000/10000, that is 30 fps.
 */
package com.dw.standin;

import com.dw.bcap.videoengine.TMediaKit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native side of TMediaKit.getMediaInfo: the facts of an MP4 read with mp4parser. */
@Implements(TMediaKit.class)
public class ShadowTMediaKit {
    @Implementation
    protected static void nativeGetMediaInfo(TMediaKit.TMediaInfo info, String path) {
        Mp4Media.Info m;
        try {
            m = Mp4Media.info(path);
        } catch (Exception e) {
            return;
        }
        info.mDuration = m.durationMs;
        info.mCreationTime = m.creationTime;
        info.mHasVideo = m.hasVideo;
        if (m.hasVideo) {
            info.mVideoCodec = videoCodec(m.videoType);
            info.mVideoDuration = m.videoDurationMs;
            info.mVideoWidth = m.width;
            info.mVideoHeight = m.height;
            info.mVideoRotation = m.rotation;
            info.mVideoBitrate = m.videoDurationMs > 0 ? (int) (m.videoBytes * 8000 / m.videoDurationMs) : 0;
            info.mVideoFPSNum = m.videoSamples * 1000;
            info.mVideoFPSDen = Math.max(1, m.videoDurationMs);
        }
        info.mHasAudio = m.hasAudio;
        if (m.hasAudio) {
            info.mAudioCodec = audioCodec(m.audioType);
            info.mAudioDuration = m.audioDurationMs;
            info.mAudioChannel = m.channels;
            info.mAudioSampleRate = m.sampleRate;
            info.mAudioBitDepth = m.sampleSize;
            info.mAudioBitrate = m.audioDurationMs > 0 ? (int) (m.audioBytes * 8000 / m.audioDurationMs) : 0;
        }
    }

    private static int videoCodec(String type) {
        if ("avc1".equals(type) || "avc3".equals(type)) {
            return TMediaKit.TVIDEO_CODEC_H264;
        } else if ("hvc1".equals(type) || "hev1".equals(type)) {
            return TMediaKit.TVIDEO_CODEC_H265;
        } else if ("mp4v".equals(type)) {
            return TMediaKit.TVIDEO_CODEC_MPEG4;
        } else if ("s263".equals(type)) {
            return TMediaKit.TVIDEO_CODEC_H263;
        }
        return TMediaKit.T_CODEC_UNSUPPORT;
    }

    private static int audioCodec(String type) {
        if ("mp4a".equals(type)) {
            return TMediaKit.TAUDIO_CODEC_AAC;
        } else if ("samr".equals(type)) {
            return TMediaKit.TAUDIO_CODEC_AMR_NB;
        } else if ("sawb".equals(type)) {
            return TMediaKit.TAUDIO_CODEC_AMR_WB;
        } else if (".mp3".equals(type)) {
            return TMediaKit.TAUDIO_CODEC_MP3;
        } else if ("sqcp".equals(type)) {
            return TMediaKit.TAUDIO_CODEC_QCELP;
        }
        return TMediaKit.T_CODEC_UNSUPPORT;
    }
}
