package com.dw.bcap.videoengine;

import com.dw.bcap.base.TException;
import com.dw.common.BTLog;
import com.dw.standin.Mp4Media;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the native engine's MV producer (libbcap TProducer): writes the output MP4 from the assembler's
 * story clips, each cut to its trim and joined (mp4parser, stream copy), with the music frame's mp3 as a second
 * audio track when there is one, stamped with the given creation time. The theme, filters and frames are not
 * burnt into the pictures (no video encoder on the host). Reports status 4 (progress, current and total steps)
 * and 6 (done, total = duration in ms), or 5 with an error code.
 */
public class TProducer {
    public static final int STATUS_PROGRESS = 4;
    public static final int STATUS_ERROR = 5;
    public static final int STATUS_DONE = 6;

    public interface IProducerProgressListener {
        void onProducerChanged(int status, int currProgress, int totalProgress, int errorCode);
    }

    private TAssembler mAssembler;
    private String mOutPath;
    private Date mCreationTime;
    private IProducerProgressListener mListener;
    private Thread mWorker;
    private volatile boolean mStopped;

    public TProducer() {
    }

    public void init(TDisplayContext display, TAssembler assembler, String outPath, String creationTime,
            boolean hwEncoder, IProducerProgressListener listener) throws TException {
        if (mAssembler != null) {
            throw TException.reInitException();
        }
        if (assembler == null || TTimeline.of(assembler) == null || outPath == null) {
            throw TException.invalidParamException();
        }
        mAssembler = assembler;
        mOutPath = outPath;
        mListener = listener;
        mCreationTime = null;
        if (creationTime != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                mCreationTime = sdf.parse(creationTime);
            } catch (ParseException e) {
                mCreationTime = null;
            }
        }
    }

    public void start() throws TException {
        final TTimeline timeline = mAssembler == null ? null : TTimeline.of(mAssembler);
        if (timeline == null) {
            throw TException.notInitException();
        }
        final List<TFrame.Clip> clips = timeline.clips();
        if (clips.isEmpty()) {
            throw TException.invalidParamException();
        }
        final TFrame music = timeline.getMusicFrame();
        mStopped = false;
        mWorker = new Thread("TProducer") {
            @Override
            public void run() {
                produce(clips, music);
            }
        };
        mWorker.start();
    }

    private void produce(List<TFrame.Clip> clips, TFrame music) {
        int steps = clips.size() + 1;
        try {
            List<Movie> parts = new ArrayList<Movie>();
            for (int i = 0; i < clips.size() && !mStopped; i++) {
                TFrame.Clip clip = clips.get(i);
                parts.add(Mp4Media.cut(Mp4Media.open(clip.path), clip.start, clip.length, true));
                report(STATUS_PROGRESS, i + 1, steps, 0);
            }
            if (mStopped) {
                return;
            }
            Movie movie = Mp4Media.join(parts);
            if (music != null && !music.mClips.isEmpty()) {
                addMusic(movie, music.mClips.get(0).path, TTimeline.of(mAssembler).mMainMixPercent);
            }
            if (mCreationTime != null) {
                for (Track t : movie.getTracks()) {
                    t.getTrackMetaData().setCreationTime(mCreationTime);
                }
            }
            Mp4Media.write(movie, mOutPath);
            if (mStopped) {
                return;
            }
            report(STATUS_PROGRESS, steps, steps, 0);
            report(STATUS_DONE, steps, Mp4Media.info(mOutPath).durationMs, 0);
        } catch (Exception e) {
            BTLog.e("TProducer", "export failed: " + e);
            report(STATUS_ERROR, 0, steps, TException.ERROR_GENERAL);
        }
    }

    /**
     * The music file, looped and cut to the video's length, as another audio track; the main mix percent is the
     * video's own sound's volume, the rest the music's.
     */
    private static void addMusic(Movie movie, String path, int mainPercent) throws IOException {
        int videoMs = 0;
        for (Track t : movie.getTracks()) {
            videoMs = Math.max(videoMs, Mp4Media.durationMs(t));
            if ("soun".equals(t.getHandler())) {
                t.getTrackMetaData().setVolume(mainPercent / 100f);
            }
        }
        Track mp3 = Mp4Media.mp3(path, videoMs);
        mp3.getTrackMetaData().setVolume((100 - mainPercent) / 100f);
        movie.addTrack(mp3);
    }

    private void report(int status, int curr, int total, int error) {
        IProducerProgressListener l = mListener;
        if (l != null && !mStopped) {
            l.onProducerChanged(status, curr, total, error);
        }
    }

    public void stop() throws TException {
        mStopped = true;
        Thread worker = mWorker;
        if (worker != null) {
            try {
                worker.join(5000);
            } catch (InterruptedException e) {
                // leave it
            }
        }
    }

    public void unInit() {
        mStopped = true;
        mAssembler = null;
        mListener = null;
    }
}
