package com.dw.standin;

import com.dw.bcap.videoengine.TMediaKit;

import org.mp4parser.muxer.Movie;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of TMediaKit.TTranscoder.triming (libbcap's ffmpeg): reads the ffmpeg-style
 * argv the callers build (-ss start, -i input, -t length, output last; codec/scale options are not applied:
 * the span is stream-copied with mp4parser, from -ss itself when -c:v asks for a re-encode, else from the sync
 * sample at or before -ss) and writes the MP4, reporting progress as the ms of output written so far through
 * TTranscoder.doCallback(TRANSCODER_MSG_PROCESS, ms, 0).
 * Returns 0 on success.
 */
@Implements(TMediaKit.TTranscoder.class)
public class ShadowTTranscoder {
    @Implementation
    protected int nativeTriming(String[] args) {
        String input = null;
        String output = null;
        double start = 0;
        double length = 0;
        boolean reencode = false;
        for (int i = 1; i < args.length && args[i] != null; i++) {
            String a = args[i];
            String next = i + 1 < args.length ? args[i + 1] : null;
            if ("-i".equals(a) && next != null) {
                input = next;
                i++;
            } else if ("-ss".equals(a) && next != null) {
                start = seconds(next);
                i++;
            } else if ("-t".equals(a) && next != null) {
                length = seconds(next);
                i++;
            } else if ("-c:v".equals(a) && next != null) {
                reencode = !"copy".equals(next);
                i++;
            } else if (a.startsWith("-")) {
                if (next != null && !next.startsWith("-") && !"-y".equals(a) && !"-an".equals(a) && !"-vn".equals(a)) {
                    i++;
                }
            } else {
                output = a;
            }
        }
        if (input == null || output == null) {
            return -2;
        }
        try {
            TMediaKit.TTranscoder.doCallback(TMediaKit.TTranscoder.TRANSCODER_MSG_PROCESS, 0, 0);
            Movie cut = Mp4Media.cut(Mp4Media.open(input), (int) Math.round(start * 1000),
                    (int) Math.round(length * 1000), !reencode);
            Mp4Media.write(cut, output);
            TMediaKit.TTranscoder.doCallback(TMediaKit.TTranscoder.TRANSCODER_MSG_PROCESS,
                    Mp4Media.info(output).durationMs, 0);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** "12.5" or "00:00:12.500" to seconds. */
    private static double seconds(String s) {
        double total = 0;
        for (String part : s.split(":")) {
            total = total * 60 + Double.parseDouble(part);
        }
        return total;
    }
}
