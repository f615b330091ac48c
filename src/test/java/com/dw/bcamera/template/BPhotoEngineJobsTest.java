/*
 * Checks that applying a 3:4 frame template to a photo and generating the result writes an image
 * where the frame's border, the photo window and the gap between them each show their own colour.
 * A blue photo and a template folder, holding a cover PNG and an mvlist JSON, are written into a
 * temporary folder. A ThemeDataNew is built from that folder. The shared engine is then driven in
 * order: reset, data source, display size, init, apply, generate. Engine callbacks land on a
 * listener that queues each message with its data, so the test thread waits for each one in turn
 * through next.
 */
package com.dw.bcamera.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;

import com.dw.bcap.videoengine.TTheme;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The photo engine applies a frame (MH) template to a photo and saves the result, through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BPhotoEngineJobsTest {
    /**
     * Gives each test its own empty folder, removed after the test, so the photo, cover and mvlist
     * never collide between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Picks JPEG when the file name ends in ".jpg" and PNG otherwise, so photo.jpg is stored as
     * JPEG and frame_3x4.png keeps its alpha. Quality 95 matters only for JPEG.
     */
    private static void png(Bitmap b, File f) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        b.compress(f.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
        out.close();
    }

    @Test
    public void aFrameTemplateIsAppliedToThePhotoAndSaved() throws Exception {
        // 120x160 is 3:4, the same aspect the template declares, so the frame fits the photo
        // without a crop to another ratio.
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        // A strong blue lets the middle check (blue > 180, red < 60) tell the photo apart from the
        // red border and the black gap. The margins absorb JPEG colour drift.
        photo.eraseColor(Color.rgb(20, 40, 220));
        File photoFile = tmp.newFile("photo.jpg");
        png(photo, photoFile);

        // a 3:4 frame: the photo in a window (20%..80%), a red cover border (outer 10%), black between
        File dir = tmp.newFolder("1100000000125101");
        // On the 30x40 cover only x 3..26 and y 4..35 become transparent, so a red band of 3/30
        // and 4/40, which is 10% per side, stays opaque.
        Bitmap cover = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        for (int x = 3; x < 27; x++) {
            for (int y = 4; y < 36; y++) {
                cover.setPixel(x, y, Color.TRANSPARENT);
            }
        }
        png(cover, new File(dir, "frame_3x4.png"));
        FileWriter w = new FileWriter(new File(dir, "mvlist"));
        // The window rect is given as fractions of the frame, so 0.2..0.8 on a 120-wide output
        // spans x 24..96.
        w.write("{\"frameList\": [{\"type\": 6, \"aspectList\": [{\"aspectWidth\": 3, \"aspectHeight\": 4,"
                + " \"frame\": \"frame_3x4.png\", \"windowList\": [{\"index\": 0,"
                + " \"rect\": {\"left\": 0.2, \"top\": 0.2, \"right\": 0.8, \"bottom\": 0.8}}]}]}]}");
        w.close();
        // The folder is parsed first; its mvlist is then turned into the theme that applyEffect
        // uses, and type is set explicitly.
        ThemeDataNew frame = new ThemeDataNew(dir);
        frame.type = 1;
        frame.theme = TTheme.createTheme(frame.mvlist);

        // A blocking queue lets callbacks arriving on another thread hand their results to the
        // test thread, which waits with a timeout instead of sleeping.
        final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        BPhotoEngine engine = BPhotoEngine.getInstance(-1);
        engine.setPhotoEngineListener(new BPhotoEngine.PhotoEngineListener() {
            @Override
            public void callback(int msg, Object data) {
                events.add(new Object[] {msg, data});
            }
        });
        // the editor leaving clears what an earlier edit left in the shared engine (crop, rotation, filter, ...)
        engine.unInitDisplayContext();
        // Running the engine handler's looper until idle makes the posted reset finish before the
        // new data source and display context are set, so the reset cannot undo them. The handler
        // is read from the private field by reflection.
        shadowOf(((Handler) ReflectionHelpers.getField(engine, "mEngineHandler")).getLooper()).idle();
        PhotoParam param = new PhotoParam();
        param.photoFile = photoFile.getAbsolutePath();
        engine.setDataSource(param);
        engine.setDisplaySize(120, 160);
        engine.initDisplayContext(null);
        engine.applyEffect(frame);
        // Waiting for the apply callback before generating makes sure the result is rendered with
        // the frame already in place.
        assertEquals(BPhotoEngine.MSG_APPLY_EFFECT, next(events)[0]);

        BPhotoEngine.ResultParams result = new BPhotoEngine.ResultParams();
        result.width = 120;
        result.height = 160;
        engine.generateResult(result);
        Object[] saved = next(events);
        assertEquals(BPhotoEngine.MSG_GENERATE_RESULT, saved[0]);
        assertNotNull(saved[1]);

        // The generate callback carries the saved file's path as a String.
        Bitmap out = BitmapFactory.decodeStream(new FileInputStream((String) saved[1]));
        assertEquals(3f / 4f, (float) out.getWidth() / out.getHeight(), 0.01f);
        // Sample points on a 120-wide result: x = 120/40 = 3, inside the 10% (12 px) red band; x =
        // 60, inside the window; x = 120*15/100 = 18, between the band edge (12) and the window
        // edge (24), where only black shows.
        int border = out.getPixel(out.getWidth() / 40, out.getHeight() / 2);
        int middle = out.getPixel(out.getWidth() / 2, out.getHeight() / 2);
        int gap = out.getPixel(out.getWidth() * 15 / 100, out.getHeight() / 2);
        assertTrue(Color.red(border) > 200 && Color.blue(border) < 60);
        assertTrue(Color.blue(middle) > 180 && Color.red(middle) < 60);
        assertTrue(Color.blue(gap) < 40 && Color.red(gap) < 40);
    }

    /**
     * Waits up to 20 s for the next callback and fails with a message when none comes, so a lost
     * callback fails the test instead of hanging it.
     */
    private static Object[] next(LinkedBlockingQueue<Object[]> events) throws InterruptedException {
        Object[] e = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no engine callback", e);
        return e;
    }
}
