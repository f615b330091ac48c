/*
 * Imitates the recorder by keeping the orientation hint and the wall-clock start time, then on
 * stop() passing them to writeMp4, which builds PlainTrack tracks of empty samples that Mp4Media
 * writes to the output path.
 */
package com.dw.devicestandin;

import android.media.MediaRecorder;

import com.dw.standin.Mp4Media;

import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.support.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the recorder device (android.media.MediaRecorder). Robolectric's ShadowMediaRecorder writes no file;
 * here stop() writes the output file the app asked for: an MP4 with an avc1 video track of the requested size,
 * frame rate and orientation hint and an mp4a audio track, as long as the time between start() and stop().
 * The samples carry no picture or sound (the device's encoders are not here).
 */
@Implements(MediaRecorder.class)
public class ShadowMediaRecorderDevice extends ShadowMediaRecorder {
    private int mOrientationHint;

    private long mStartTime;

    @Implementation
    protected void setOrientationHint(int degrees) {
        // Any angle is kept here without the platform's check, which throws
        // IllegalArgumentException for values other than 0, 90, 180 and 270; writeMp4 then writes
        // such a value as no rotation.
        mOrientationHint = degrees;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        mStartTime = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long duration = System.currentTimeMillis() - mStartTime;
        try {
            writeMp4(getOutputPath(), getVideoWidth(), getVideoHeight(), getVideoFrameRate(),
                    getAudioSamplingRate(), getAudioChannels(), mOrientationHint, duration);
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e.getMessage(), e);
        }
    }

    static void writeMp4(String path, int width, int height, int fps, int sampleRate, int channels,
            int rotation, long durationMs) throws IOException {
        Date now = new Date();
        Movie movie = new Movie();
        Matrix matrix = Matrix.ROTATE_0;
        if (rotation == 90) {
            matrix = Matrix.ROTATE_90;
        } else if (rotation == 180) {
            matrix = Matrix.ROTATE_180;
        } else if (rotation == 270) {
            matrix = Matrix.ROTATE_270;
        }

        VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
        avc1.setDataReferenceIndex(1);
        avc1.setWidth(width);
        avc1.setHeight(height);
        avc1.setHorizresolution(72);
        avc1.setVertresolution(72);
        avc1.setFrameCount(1);
        avc1.setDepth(24);
        int rate = fps > 0 ? fps : 30;
        // Unlike the platform, whose stop() throws a RuntimeException when no data arrived after
        // start(), this always writes at least one frame: stopping after 10 ms at 30 fps gives 10
        // * 30 / 1000 = 0, raised to 1 sample.
        int frames = (int) Math.max(1, durationMs * rate / 1000);
        TrackMetaData video = new TrackMetaData();
        video.setTimescale(rate * 1000L);
        video.setWidth(width);
        video.setHeight(height);
        video.setCreationTime(now);
        video.setModificationTime(now);
        video.setMatrix(matrix);
        movie.addTrack(new PlainTrack("vide", avc1, video, frames, 1000, 16, true));

        AudioSampleEntry mp4a = new AudioSampleEntry(AudioSampleEntry.TYPE3);
        mp4a.setDataReferenceIndex(1);
        mp4a.setChannelCount(channels > 0 ? channels : 1);
        int hz = sampleRate > 0 ? sampleRate : 44100;
        mp4a.setSampleRate(hz);
        mp4a.setSampleSize(16);
        TrackMetaData audio = new TrackMetaData();
        audio.setTimescale(hz);
        audio.setCreationTime(now);
        audio.setModificationTime(now);
        audio.setVolume(1);
        int aacFrames = (int) Math.max(1, durationMs * hz / 1000 / 1024);
        movie.addTrack(new PlainTrack("soun", mp4a, audio, aacFrames, 1024, 8, false));

        Mp4Media.write(movie, path);
    }

    /** A track of equal, empty samples. */
    private static class PlainTrack extends AbstractTrack {
        private final String mHandler;
        private final SampleEntry mEntry;
        private final TrackMetaData mMetaData;
        private final long[] mDurations;
        private final List<Sample> mSamples;
        private final boolean mVideo;

        PlainTrack(String handler, SampleEntry entry, TrackMetaData md, int count, long sampleDuration,
                int sampleBytes, boolean video) {
            super(handler);
            mHandler = handler;
            mEntry = entry;
            mMetaData = md;
            mVideo = video;
            mDurations = new long[count];
            Arrays.fill(mDurations, sampleDuration);
            mSamples = new ArrayList<Sample>(count);
            for (int i = 0; i < count; i++) {
                mSamples.add(new SampleImpl(ByteBuffer.wrap(new byte[sampleBytes]), entry));
            }
        }

        @Override
        public List<SampleEntry> getSampleEntries() {
            return Collections.singletonList(mEntry);
        }

        @Override
        public long[] getSampleDurations() {
            return mDurations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return mMetaData;
        }

        @Override
        public String getHandler() {
            return mHandler;
        }

        @Override
        public List<Sample> getSamples() {
            return mSamples;
        }

        @Override
        public long[] getSyncSamples() {
            if (!mVideo) {
                return null;
            }
            long[] sync = new long[(mSamples.size() + 29) / 30];
            for (int i = 0; i < sync.length; i++) {
                sync[i] = i * 30 + 1;
            }
            return sync;
        }

        @Override
        public void close() {
        }
    }
}
