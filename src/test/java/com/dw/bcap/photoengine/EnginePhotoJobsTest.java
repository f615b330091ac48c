/*
 * Drives the photo side of the engine end to end on pictures built at run time. jpeg writes them
 * into a temporary folder, load reads them back into engine bitmaps, and they are compared through
 * the Android Bitmap view with a luma helper. One test runs TPhotoEditor's enhance and rotation
 * settings, and one draws a mosaic stroke and applies it to the source bitmap. The third builds a
 * theme folder on disk, renders a photo through TAssembler, TRunTimeStream and TRunTimeTarget, and
 * saves the result.
 */
package com.dw.bcap.photoengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TColorSpace;
import com.dw.bcap.base.TPoint;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TSize;
import com.dw.bcap.videoengine.TAssembler;
import com.dw.bcap.videoengine.TDisplayContext;
import com.dw.bcap.videoengine.TRunTimeStream;
import com.dw.bcap.videoengine.TRunTimeTarget;
import com.dw.bcap.videoengine.TTheme;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** Photo processing, templates and saving through the engine's Java layer, on pictures the tests make. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnginePhotoJobsTest {
    /**
     * Each test gets a fresh folder that JUnit deletes afterwards, so generated files never
     * collide across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a uniformly coloured w by h picture as a JPEG at quality 95 and returns its absolute
     * path; JPEG compression can shift colours slightly, so callers compare with margins.
     */
    private String jpeg(int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = tmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f.getAbsolutePath();
    }

    /**
     * The bitmap is allocated to the size getImageInfo reports, in the B8G8R8A8 layout, before
     * loadFile2TBitmap fills it; a file getImageInfo cannot read gives null and the next line
     * throws.
     */
    private TBitmap load(String file) throws Exception {
        TImageInfo info = TImageUtils.getImageInfo(file);
        TBitmap bmp = new TBitmap();
        bmp.alloc(info.getImageWidth(), info.getImageHeight(), TColorSpace.TPAF_RGB32_B8G8R8A8);
        assertTrue(TImageUtils.loadFile2TBitmap(file, bmp));
        return bmp;
    }

    /**
     * Weighted brightness with per-mille weights 299, 587 and 114 and integer division; rgb(100,
     * 110, 120) gives (29900 + 64570 + 13680) / 1000 = 108.
     */
    private static int luma(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    @Test
    public void brightnessAndRotationChangeTheProcessedPhoto() throws Exception {
        TBitmap src = load(jpeg(40, 30, Color.rgb(100, 110, 120)));
        TPhotoEditor editor = new TPhotoEditor();
        editor.init(src, null);
        // The first process2Bitmap runs with the parameters initParam leaves, giving the baseline
        // brightness later compared against.
        editor.initParam();
        TBitmap out = src.copy();
        editor.process2Bitmap(out);
        int before = luma(out.toAndroidBitmap().getPixel(20, 15));

        TPhotoEditor.TPhotoFixParam fix = editor.getPhotoEnhanceParam();
        fix.mBrightness = 40;
        editor.setPhotoEnhanceParam(fix);
        editor.process2Bitmap(out);
        // A brightness of 40 must raise the centre pixel's luma by more than 30, for example from
        // about 108 to above 138.
        assertTrue(luma(out.toAndroidBitmap().getPixel(20, 15)) > before + 30);

        // A quarter turn swaps the output size, so the 40x30 source reports 30 wide and 40 high.
        editor.setRotation(TPhotoEditor.ROTATION_90);
        TSize size = editor.getOutSize();
        assertEquals(30, size.width);
        assertEquals(40, size.height);
        editor.unInit();
    }

    @Test
    public void mosaicStrokeChangesOnlyWhereItWasDrawn() throws Exception {
        // One-pixel vertical stripes, white on even columns and black on odd, so any averaging by
        // the mosaic gives a colour that is neither.
        Bitmap stripes = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                stripes.setPixel(x, y, x % 2 == 0 ? Color.WHITE : Color.BLACK);
            }
        }
        TBitmap src = new TBitmap();
        src.alloc(stripes);
        TPhotoEditor editor = new TPhotoEditor();
        editor.init(src, null);
        editor.selectTools(TPhotoEditor.TOOLS_EFFECT_DRAW);
        editor.setPaintMosaicSize(8);
        // Row 40 lies well away from a 6-thick stroke along y = 10, which is why it serves as the
        // untouched reference below.
        editor.setPaintColorAndThickness(0xFF0000FF, 6);
        editor.startDraw(new TPoint(4, 10));
        editor.drawTo(new TPoint(30, 10));
        // endDraw returns the area the stroke touched; it must span at least x 30 to 60, covering
        // the segment from the last drawTo point to the end point.
        TRect dirty = editor.endDraw(new TPoint(60, 10));
        assertTrue(dirty.left <= 30 && dirty.right >= 60);
        // apply commits the stroke into src itself, which is why src is read back afterwards.
        editor.apply();

        Bitmap result = src.toAndroidBitmap();
        int onStroke = result.getPixel(31, 10);
        assertTrue(onStroke != Color.WHITE && onStroke != Color.BLACK);
        // Off the stroke the pixel must equal the original stripe exactly.
        assertEquals(stripes.getPixel(31, 40), result.getPixel(31, 40));
        editor.unInit();
    }

    @Test
    public void aTemplateFramesThePhotoAndIsSaved() throws Exception {
        // a 1:1 template: photo window in the middle shaped by a round svg mask, red border cover, grey filter
        File dir = tmp.newFolder("1000000000120000");
        // The cover is 100x100 with a 10-pixel red border and a transparent centre, so the
        // rendered photo shows through inside the border.
        Bitmap cover = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                boolean border = x < 10 || y < 10 || x >= 90 || y >= 90;
                cover.setPixel(x, y, border ? Color.RED : Color.TRANSPARENT);
            }
        }
        FileOutputStream png = new FileOutputStream(new File(dir, "cover.png"));
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        // The filter removes all saturation, which is what turns the blue photo grey, with red
        // equal to blue, inside the window.
        write(new File(dir, "filter"), "{\"saturation\": -100}");
        write(new File(dir, "mask.svg"), "<svg viewBox=\"0 0 10 10\"><circle cx=\"5\" cy=\"5\" r=\"5\" fill=\"#fff\"/></svg>");
        // The mvlist ties the pieces together by file name. It names the filter and one frame of
        // type 6 with a single 1:1 aspect drawn with cover.png. Its one window covers 0.25 to 0.75
        // on each side, pixels 25 to 75 of 100, and is shaped by mask.svg.
        write(new File(dir, "mvlist"), "{\"id\": 7, \"filter\": \"filter\", \"frameList\": [{\"type\": 6, \"aspectList\": ["
                + "{\"aspectWidth\": 1, \"aspectHeight\": 1, \"frame\": \"cover.png\", \"windowList\": ["
                + "{\"index\": 0, \"rect\": {\"left\": 0.25, \"top\": 0.25, \"right\": 0.75, \"bottom\": 0.75}, \"mask\": \"mask.svg\"}]}]}]}");

        TTheme theme = TTheme.createTheme(dir.getPath());
        assertNotNull(theme);
        TAssembler assembler = new TAssembler();
        assembler.init();
        assembler.applyTheme(theme, 0);

        TRunTimeStream rts = new TRunTimeStream();
        // The display context covers the full 100x100 output, matching the template's 1:1 aspect.
        rts.init(TDisplayContext.newInstance(new TRect(0, 0, 100, 100), null));
        rts.setAssembler(assembler);
        TRunTimeStream.TRunTimeData data = new TRunTimeStream.TRunTimeData();
        data.track = 4;
        // index 0 matches the window's index in the mvlist, which is what puts the photo in that
        // window.
        data.index = 0;
        data.bitmap = load(jpeg(50, 50, Color.rgb(30, 60, 200)));
        List<TRunTimeStream.TRunTimeData> list = new ArrayList<TRunTimeStream.TRunTimeData>();
        list.add(data);
        // Processing at time 0 hands the photo to the assembler; only after that does
        // render2Target draw the frame into the bitmap the target wraps.
        rts.process(0, list);
        TBitmap result = new TBitmap();
        result.alloc(100, 100, TColorSpace.TPAF_RGB32_B8G8R8A8);
        TRunTimeTarget target = new TRunTimeTarget();
        target.initBitmapTarget(result);
        rts.render2Target(target);

        String out = new File(tmp.getRoot(), "out.jpg").getPath();
        assertTrue(TImageUtils.saveTBitmap2File(result, out));
        Bitmap saved = BitmapFactory.decodeStream(new java.io.FileInputStream(out));
        assertEquals(100, saved.getWidth());
        int inWindow = saved.getPixel(50, 50);
        // Inside the window the photo is grey, with red and blue within 8 of each other.
        assertEquals(Color.red(inWindow), Color.blue(inWindow), 8);
        // At (5, 5) the cover's border shows, strongly red.
        assertTrue(Color.red(saved.getPixel(5, 5)) > 200 && Color.green(saved.getPixel(5, 5)) < 60);
        // (15, 15) is inside the border but outside the window, and (27, 27) is inside the
        // window's square but about 32 from the circle's centre at 50, beyond its radius of 25.
        // Both must come out near black.
        assertTrue(luma(saved.getPixel(15, 15)) < 20);
        assertTrue(luma(saved.getPixel(27, 27)) < 20);
    }

    /**
     * Uses the platform default charset; the texts written are plain ASCII, so the encoding does
     * not change the bytes.
     */
    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }
}
