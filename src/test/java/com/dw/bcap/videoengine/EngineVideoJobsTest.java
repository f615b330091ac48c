/*
 * Exercises TMediaKit and TPlayer against a small clip read from the source tree by path.
 * mediaInfoOfAnMp4 reads container and stream details. trimmingWritesTheSpanAndReportsProgress
 * runs an ffmpeg-style argument list through TTranscoder while a callback registered on the class
 * collects progress values. playerClockReportsProgressAndEnd builds a one-frame story on an
 * initialised TAssembler and waits on a latch for TPlayer's end report.
 */
package com.dw.bcap.videoengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dw.bcap.base.TRange;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Media info, trimming and the play clock through the engine's Java layer (clip.mp4: 3 s, 64x48, 10 fps, AAC). */
@RunWith(RobolectricTestRunner.class)
public class EngineVideoJobsTest {
    /** kept as a plain file: test resources are filtered */
    private static final String CLIP = "src/test/resources/com/dw/bcap/clip.mp4";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mediaInfoOfAnMp4() {
        TMediaKit.TMediaInfo info = TMediaKit.getMediaInfo(new File(CLIP).getAbsolutePath());
        assertNotNull(info);
        // Durations are in milliseconds: the 3 s clip must report 3000 within 50.
        assertEquals(3000, info.mDuration, 50);
        assertTrue(info.mHasVideo && info.mHasAudio);
        assertEquals(64, info.mVideoWidth);
        assertEquals(48, info.mVideoHeight);
        assertEquals(TMediaKit.TVIDEO_CODEC_H264, info.mVideoCodec);
        assertEquals(TMediaKit.TAUDIO_CODEC_AAC, info.mAudioCodec);
        // The frame rate comes as a numerator and denominator pair whose quotient must be about
        // 10.
        assertEquals(10f, (float) info.mVideoFPSNum / info.mVideoFPSDen, 0.5f);
        assertEquals("2020-05-01 10:20:30", info.mCreationTime);
        // A missing file gives null rather than throwing.
        assertEquals(null, TMediaKit.getMediaInfo(tmp.getRoot() + "/missing.mp4"));
    }

    @Test
    public void trimmingWritesTheSpanAndReportsProgress() throws Exception {
        String out = new File(tmp.getRoot(), "cut.mp4").getAbsolutePath();
        final List<Integer> progress = new ArrayList<Integer>();
        // The callback is registered through the class, not an instance; only
        // TRANSCODER_MSG_PROCESS messages are kept, with msg as the position reached.
        TMediaKit.TTranscoder.setProgressCallback(new TMediaKit.TTranscoder.TTranscoderCallback() {
            @Override
            public int onNotifyCallback(int type, int msg, int msg1) {
                if (type == TMediaKit.TTranscoder.TRANSCODER_MSG_PROCESS) {
                    progress.add(msg);
                }
                return 0;
            }
        });
        // the form VideoTrimActivity builds: a 128-slot array, nulls after the output
        String[] args = new String[128];
        // Seeks to 1.0 s and keeps 1.5 s, copying the video stream and re-encoding audio as AAC at
        // 24 kbit/s.
        String[] given = {"ffmpeg", "-y", "-ss", "1.0", "-i", new File(CLIP).getAbsolutePath(), "-t", "1.5",
                "-c:v", "copy", "-c:a", "libfdk_aac", "-b:a", "24k", out};
        // Fills the front of the 128-slot array and leaves the rest null; triming is expected to
        // treat the trailing nulls as the end of the list.
        System.arraycopy(given, 0, args, 0, given.length);

        // 0 means the trim succeeded.
        assertEquals(0, new TMediaKit.TTranscoder().triming(args));

        TMediaKit.TMediaInfo info = TMediaKit.getMediaInfo(out);
        assertEquals(1500, info.mVideoDuration, 100);
        // The last progress value must lie within 100 of the output's video duration, so progress
        // is reported in milliseconds of output.
        assertEquals(info.mVideoDuration, (int) progress.get(progress.size() - 1), 100);
        // A list with an input but no output file must fail with a non-zero result.
        assertTrue(new TMediaKit.TTranscoder().triming(new String[] {"ffmpeg", "-i", CLIP}) != 0);
    }

    @Test
    public void playerClockReportsProgressAndEnd() throws Exception {
        TAssembler assembler = new TAssembler();
        assembler.init();
        TFrame story = new TFrame();
        story.initStoryFrame();
        story.insertMediaFile(new File(CLIP).getAbsolutePath());
        // The story plays only 0 to 300 ms of the 3 s clip.
        story.trimMediaFile(new TRange(0, 300));
        assembler.insertFrame(story, -1);
        final List<int[]> reports = new ArrayList<int[]>();
        final CountDownLatch end = new CountDownLatch(1);
        TPlayer player = new TPlayer();
        player.init(null, assembler, new TPlayer.IPlayerProgressListener() {
            @Override
            public void onPlayerChanged(int status, int curr, int total, int err) {
                reports.add(new int[] {status, curr, total});
                // The report with status 6 releases the latch the test waits on.
                if (status == 6) {
                    end.countDown();
                }
            }
        });
        // Seeking to 100 first makes the first report show position 100.
        player.seek(100, 4);
        player.play();
        // Allows up to 5 s of wall clock for the remaining 200 ms of playback to end.
        assertTrue(end.await(5, TimeUnit.SECONDS));
        int[] first = reports.get(0);
        int[] last = reports.get(reports.size() - 1);
        assertEquals(100, first[1]);
        // The final report sits at the trimmed end, and its total is the trimmed length of 300
        // rather than the clip's 3000.
        assertEquals(300, last[1]);
        assertEquals(300, last[2]);
        player.unInit();
    }
}
