package com.dw.standin;

import org.mp4parser.Container;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.mp4parser.muxer.tracks.ClippedTrack;
import org.mp4parser.support.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the native engine's media demuxer/muxer (libbcap's ffmpeg): MP4 facts, cuts and joins
 * through mp4parser. Cuts are made on the video's sync samples (no re-encoding).
 */
public final class Mp4Media {
    private Mp4Media() {
    }

    /** Facts of one MP4: durations in ms, sizes, rotation, sample entry types, fps, creation time. */
    public static final class Info {
        public int durationMs;
        public String creationTime;
        public boolean hasVideo;
        public String videoType;
        public int videoDurationMs;
        public int width;
        public int height;
        public int rotation;
        public int videoSamples;
        public long videoBytes;
        public boolean hasAudio;
        public String audioType;
        public int audioDurationMs;
        public int channels;
        public int sampleRate;
        public int sampleSize;
        public long audioBytes;
    }

    public static Movie open(String path) throws IOException {
        return MovieCreator.build(path);
    }

    public static int durationMs(Track t) {
        long ts = t.getTrackMetaData().getTimescale();
        return ts <= 0 ? 0 : (int) (t.getDuration() * 1000 / ts);
    }

    public static Info info(String path) throws IOException {
        Movie movie = open(path);
        Info info = new Info();
        Date created = null;
        for (Track t : movie.getTracks()) {
            TrackMetaData md = t.getTrackMetaData();
            SampleEntry entry = t.getSampleEntries().isEmpty() ? null : t.getSampleEntries().get(0);
            int dur = durationMs(t);
            long bytes = 0;
            for (long size : sampleSizes(t)) {
                bytes += size;
            }
            if ("vide".equals(t.getHandler()) && !info.hasVideo) {
                info.hasVideo = true;
                info.videoType = entry == null ? null : entry.getType();
                info.videoDurationMs = dur;
                info.width = (int) md.getWidth();
                info.height = (int) md.getHeight();
                info.rotation = rotationOf(md.getMatrix());
                info.videoSamples = t.getSamples().size();
                info.videoBytes = bytes;
            } else if ("soun".equals(t.getHandler()) && !info.hasAudio) {
                info.hasAudio = true;
                info.audioType = entry == null ? null : entry.getType();
                info.audioDurationMs = dur;
                info.audioBytes = bytes;
                if (entry instanceof AudioSampleEntry) {
                    AudioSampleEntry a = (AudioSampleEntry) entry;
                    info.channels = a.getChannelCount();
                    info.sampleRate = (int) a.getSampleRate();
                    info.sampleSize = a.getSampleSize();
                }
            }
            info.durationMs = Math.max(info.durationMs, dur);
            if (created == null && md.getCreationTime() != null && md.getCreationTime().getTime() > 0) {
                created = md.getCreationTime();
            }
        }
        if (created != null) {
            info.creationTime = formatTime(created);
        }
        return info;
    }

    public static String formatTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    private static long[] sampleSizes(Track t) {
        long[] sizes = new long[t.getSamples().size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = t.getSamples().get(i).getSize();
        }
        return sizes;
    }

    private static int rotationOf(Matrix m) {
        if (Matrix.ROTATE_90.equals(m)) {
            return 90;
        } else if (Matrix.ROTATE_180.equals(m)) {
            return 180;
        } else if (Matrix.ROTATE_270.equals(m)) {
            return 270;
        }
        return 0;
    }

    /**
     * The span [startMs, startMs + lengthMs) of a movie (lengthMs <= 0: to the end). The start moves back to the
     * video's sync sample at or before it, as a stream copy does.
     */
    public static Movie cut(Movie movie, int startMs, int lengthMs) {
        double start = startMs / 1000.0;
        double end = lengthMs > 0 ? (startMs + lengthMs) / 1000.0 : Double.MAX_VALUE;
        for (Track t : movie.getTracks()) {
            if (t.getSyncSamples() != null && t.getSyncSamples().length > 0) {
                start = syncTimeBefore(t, start);
                break;
            }
        }
        Movie out = new Movie();
        out.setMatrix(movie.getMatrix());
        for (Track t : movie.getTracks()) {
            long ts = t.getTrackMetaData().getTimescale();
            long[] durations = t.getSampleDurations();
            long from = -1;
            long to = durations.length;
            double time = 0;
            for (int i = 0; i < durations.length; i++) {
                if (from < 0 && time >= start - 1e-6) {
                    from = i;
                }
                if (time >= end - 1e-6) {
                    to = i;
                    break;
                }
                time += (double) durations[i] / ts;
            }
            if (from >= 0 && to > from) {
                out.addTrack(new ClippedTrack(t, from, to));
            }
        }
        return out;
    }

    private static double syncTimeBefore(Track t, double start) {
        long ts = t.getTrackMetaData().getTimescale();
        long[] durations = t.getSampleDurations();
        long[] sync = t.getSyncSamples();
        double best = 0;
        double time = 0;
        int si = 0;
        for (int i = 0; i < durations.length && time <= start + 1e-6; i++) {
            if (si < sync.length && sync[si] == i + 1) {
                best = time;
                si++;
            }
            time += (double) durations[i] / ts;
        }
        return best;
    }

    /** Appends movies of the same codec one after another (tracks joined by handler). */
    public static Movie join(List<Movie> movies) throws IOException {
        if (movies.size() == 1) {
            return movies.get(0);
        }
        List<Track> video = new ArrayList<Track>();
        List<Track> audio = new ArrayList<Track>();
        for (Movie m : movies) {
            for (Track t : m.getTracks()) {
                if ("vide".equals(t.getHandler())) {
                    video.add(t);
                } else if ("soun".equals(t.getHandler())) {
                    audio.add(t);
                }
            }
        }
        Movie out = new Movie();
        out.setMatrix(movies.get(0).getMatrix());
        if (!video.isEmpty()) {
            out.addTrack(new AppendTrack(video.toArray(new Track[video.size()])));
        }
        if (audio.size() == movies.size()) {
            out.addTrack(new AppendTrack(audio.toArray(new Track[audio.size()])));
        }
        return out;
    }

    public static void write(Movie movie, String path) throws IOException {
        Container c = new DefaultMp4Builder().build(movie);
        File f = new File(path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(f);
        try {
            c.writeContainer(fos.getChannel());
        } finally {
            fos.close();
        }
    }
}
