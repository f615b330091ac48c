/*
 * Exports video through the engine and inspects the written MP4: a 1.5 s span trimmed from a 3 s
 * clip, and two copies of that clip joined under launch type 2. export gets the engine for a
 * launch type, sets a listener that queues each status with its object, sets display size and data
 * source, then calls saveVideo. It then drains events until status 6, whose object is the
 * OutputVideoParams; every other status is skipped. Each event wait is bounded at 20 s, so a
 * stalled export fails instead of hanging.
 */
package com.dw.bcamera.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.dw.bcap.videoengine.TMediaKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The video engine exports MVs (a trimmed clip, or recorded clips joined) through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BVideoEngineJobsTest {
    /** 3 s, 64x48, 10 fps, AAC; kept as a plain file: test resources are filtered */
    private static final String CLIP = "src/test/resources/com/dw/bcap/clip.mp4";

    /**
     * Replaces the listener on every call, so only events from this export reach this queue.
     */
    private static BVideoEngine.OutputVideoParams export(int launchType, PlayerParam pp) throws Exception {
        final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        BVideoEngine engine = BVideoEngine.getInstance(launchType);
        engine.setVideoEngineListener(new BVideoEngine.VideoEngineListener() {
            @Override
            public void callback(int status, Object obj) {
                events.add(new Object[] {status, obj});
            }
        });
        // The trim test expects 480x640 as the output size, matching these display dimensions.
        engine.setDisplaySize(480, 640);
        engine.setDataSource(pp);
        BVideoEngine.SaveVideoParams save = new BVideoEngine.SaveVideoParams();
        save.launchType = launchType;
        save.originAudioTrackVolume = 100;
        engine.saveVideo(save);
        while (true) {
            Object[] e = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no export result", e);
            // Status 6 is the only one returned; earlier statuses, whatever they report, are
            // dropped while looping.
            if ((Integer) e[0] == 6) {
                return (BVideoEngine.OutputVideoParams) e[1];
            }
        }
    }

    @Test
    public void aTrimmedClipIsExportedAsAnMp4OfItsSpan() throws Exception {
        PlayerParam pp = new PlayerParam();
        pp.videoList = Collections.singletonList(new File(CLIP).getAbsolutePath());
        pp.fast = true;
        // Start and duration are in milliseconds, judging by the assertion: 1000 + 1500 stays
        // inside the 3000 ms clip, and the output must last 1500 ± 100 ms.
        pp.start = 1000;
        pp.duration = 1500;
        // The unit rect keeps the whole frame.
        pp.rt = new RectF(0, 0, 1, 1);

        BVideoEngine.OutputVideoParams out = export(-1, pp);

        assertTrue(new File(out.path).isFile());
        assertEquals(480, out.width);
        assertEquals(640, out.height);
        assertEquals(1500, out.duration, 100);
        // The duration the engine reports must equal the one read back from the written file's
        // metadata.
        assertEquals(out.duration, TMediaKit.getMediaInfo(out.path).mDuration);
    }

    @Test
    public void recordedClipsAreJoinedAndKeepTheFirstClipsCreationTimeForLaunchType2() throws Exception {
        PlayerParam pp = new PlayerParam();
        String clip = new File(CLIP).getAbsolutePath();
        // The same 3 s clip twice gives 3000 + 3000 = 6000 ms, checked within 100 ms.
        pp.videoList = Arrays.asList(clip, clip);

        BVideoEngine.OutputVideoParams out = export(2, pp);

        TMediaKit.TMediaInfo info = TMediaKit.getMediaInfo(out.path);
        assertEquals(6000, info.mDuration, 100);
        // For launch type 2 the joined file's creation time must be copied from the first clip
        // rather than set to the export time.
        assertEquals(TMediaKit.getMediaInfo(clip).mCreationTime, info.mCreationTime);
    }
}
