package com.dw.standin;

import org.mp4parser.Container;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.SLConfigDescriptor;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.mp4parser.muxer.tracks.ClippedTrack;
import org.mp4parser.support.Matrix;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the native engine's media demuxer/muxer (libbcap's ffmpeg): MP4 facts, cuts and joins
 * through mp4parser, and MP3 frames as an audio track. Cuts copy samples (no re-encoding); a copy starts on the
 * video's sync samples.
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

    /** A file whose first box does not fit in it is not an MP4 (mp4parser would take any bytes for a box size). */
    public static Movie open(String path) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        try {
            long size = in.readInt() & 0xffffffffL;
            in.readInt();
            if (size == 1) {
                size = in.readLong();
            }
            if (size != 0 && (size < 8 || size > new File(path).length())) {
                throw new IOException(path + " is not an MP4");
            }
        } finally {
            in.close();
        }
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
     * The span [startMs, startMs + lengthMs) of a movie (lengthMs <= 0: to the end). For a stream copy (onSync) the
     * start moves back to the video's sync sample at or before it; a re-encode starts at startMs.
     */
    public static Movie cut(Movie movie, int startMs, int lengthMs, boolean onSync) {
        double start = startMs / 1000.0;
        double end = lengthMs > 0 ? (startMs + lengthMs) / 1000.0 : Double.MAX_VALUE;
        for (Track t : movie.getTracks()) {
            if (onSync && t.getSyncSamples() != null && t.getSyncSamples().length > 0) {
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

    private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    private static final int[] MP3_RATES = {44100, 48000, 32000, 0};

    /**
     * An mp3 file as an audio track of lengthMs, its frames looped: its Layer III frames (MPEG-1, 2 or 2.5) after
     * an ID3v2 tag, up to the first bytes that are not one (an ID3v1 tag).
     */
    public static Track mp3(String path, int lengthMs) throws IOException {
        byte[] b = Files.readAllBytes(new File(path).toPath());
        int pos = b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3'
                ? 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f)) : 0;
        AudioSampleEntry entry = new AudioSampleEntry("mp4a");
        List<Sample> frames = new ArrayList<Sample>();
        int first = 0;
        while (pos + 4 <= b.length) {
            int h = (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
            int version = (h >> 19) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            int kbps = (version == 3 ? MP3_KBPS_V1 : MP3_KBPS_V2)[(h >> 12) & 15];
            int rate = MP3_RATES[(h >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int len = rate == 0 ? 0 : (version == 3 ? 144000 : 72000) * kbps / rate + ((h >> 9) & 1);
            if ((h >>> 21) != 0x7ff || version == 1 || ((h >> 17) & 3) != 1 || len == 0 || pos + len > b.length) {
                break;
            }
            if (first == 0) {
                first = h;
                entry.setChannelCount(((h >> 6) & 3) == 3 ? 1 : 2);
                entry.setSampleRate(rate);
                entry.setSampleSize(16);
                entry.setDataReferenceIndex(1);
            }
            frames.add(new SampleImpl(ByteBuffer.wrap(b, pos, len).slice(), entry));
            pos += len;
        }
        if (frames.isEmpty()) {
            throw new IOException("no MP3 frames in " + path);
        }
        int frameSamples = ((first >> 19) & 3) == 3 ? 1152 : 576;
        final List<Sample> samples = new ArrayList<Sample>();
        while ((long) samples.size() * frameSamples * 1000 < (long) lengthMs * entry.getSampleRate()) {
            samples.add(frames.get(samples.size() % frames.size()));
        }
        ESDescriptor es = new ESDescriptor();
        SLConfigDescriptor sl = new SLConfigDescriptor();
        sl.setPredefined(2);
        es.setSlConfigDescriptor(sl);
        DecoderConfigDescriptor decoder = new DecoderConfigDescriptor();
        decoder.setObjectTypeIndication(frameSamples == 1152 ? 0x6B : 0x69); // MPEG-1 / MPEG-2 audio
        decoder.setStreamType(5);
        es.setDecoderConfigDescriptor(decoder);
        ESDescriptorBox esds = new ESDescriptorBox();
        esds.setEsDescriptor(es);
        entry.addBox(esds);
        final List<SampleEntry> entries = Collections.<SampleEntry>singletonList(entry);
        final long[] durations = new long[samples.size()];
        Arrays.fill(durations, frameSamples);
        final TrackMetaData md = new TrackMetaData();
        md.setTimescale(entry.getSampleRate());
        md.setLanguage("eng");
        return new AbstractTrack(path) {
            public List<SampleEntry> getSampleEntries() {
                return entries;
            }

            public long[] getSampleDurations() {
                return durations;
            }

            public TrackMetaData getTrackMetaData() {
                return md;
            }

            public String getHandler() {
                return "soun";
            }

            public List<Sample> getSamples() {
                return samples;
            }

            public void close() {
            }
        };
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
