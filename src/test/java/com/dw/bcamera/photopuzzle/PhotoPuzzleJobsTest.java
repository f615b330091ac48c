package com.dw.bcamera.photopuzzle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.dao.PuzzleResDao;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcap.videoengine.TTheme;
import com.sydetor.videoclipper.lmcxm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the puzzle screen (PhotoPuzzleActivity_) as the template picker starts it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPuzzleJobsTest {

	private ArrayList<String> mPhotos = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		int[] colors = {Color.RED, Color.BLUE};
		for (int i = 0; i < colors.length; i++) {
			Bitmap bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(colors[i]);
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + i + ".jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			mPhotos.add(f.getAbsolutePath());
		}
		// classic: two 2-photo templates (top/bottom, left/right); pithily: one
		template(9001, 1, 2, "{\"left\":0,\"top\":0,\"right\":1,\"bottom\":0.5}", "{\"left\":0,\"top\":0.5,\"right\":1,\"bottom\":1}");
		template(9002, 1, 1, "{\"left\":0,\"top\":0,\"right\":0.5,\"bottom\":1}", "{\"left\":0.5,\"top\":0,\"right\":1,\"bottom\":1}");
		template(9011, 2, 1, "{\"left\":0.1,\"top\":0.1,\"right\":0.9,\"bottom\":0.45}", "{\"left\":0.1,\"top\":0.55,\"right\":0.9,\"bottom\":0.9}");
	}

	/** a local puzzle template (as the picker leaves it after download): folder with mvlist, row in PuzzleResDao */
	private static void template(long resId, int type, int order, String rect0, String rect1) throws Exception {
		File dir = new File(Config.PUZZLE_DIR, "20000000300" + resId);
		dir.mkdirs();
		File mvlist = new File(dir, "mvlist");
		String json = "{\"frameList\":[{\"type\":6,\"aspectList\":[{\"aspectWidth\":3,\"aspectHeight\":4,\"windowList\":["
				+ "{\"index\":0,\"rect\":" + rect0 + "},{\"index\":1,\"rect\":" + rect1 + "}]}]}]}";
		Files.write(mvlist.toPath(), json.getBytes(StandardCharsets.UTF_8));
		ThemeDataNew data = new ThemeDataNew();
		data.resId = resId;
		data.orderId = order;
		data.title = "t" + resId;
		data.puzzleType = type;
		data.puzzleWinCount = 2;
		data.puzzleAspect = ThemeDataNew.PUZZLE_ASPECT_3X4;
		data.identification = dir.getName();
		data.mvlist = mvlist.getAbsolutePath();
		data.theme = TTheme.createTheme(mvlist.getAbsolutePath());
		data.isLocal = true;
		PuzzleResDao.Instance().insert(data);
	}

	/** as PuzzleTemplateActivity.launchPuzzle starts the puzzle with the first template of a type */
	private PhotoPuzzleActivity start(int puzzleType, int dbType) throws Exception {
		PuzzleTemplateMgr mgr = PuzzleTemplateMgr.getInstance();
		mgr.release();
		mgr.setWindowCount(mPhotos.size());
		mgr.selectData(dbType);
		mgr.setSelectIndex(dbType, 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPuzzleActivity_.class);
		intent.putStringArrayListExtra("puzzle_file_list", mPhotos);
		intent.putExtra("puzzle_type", puzzleType);
		ActivityController<PhotoPuzzleActivity_> c = Robolectric.buildActivity(PhotoPuzzleActivity_.class, intent).setup();
		final PhotoPuzzleActivity a = c.get();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.findViewById(R.id.puzzle_left).getVisibility() == View.VISIBLE;
			}
		});
		return a;
	}

	private static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void photosFillTheTemplateWindows() throws Exception {
		PhotoPuzzleActivity a = start(1, 1);
		PuzzleView view = (PuzzleView) a.findViewById(R.id.puzzle_view);
		assertTrue(view.ready());
		assertNotNull(view.getWindowSrcBitmapSizeByIndex(0));
		assertNotNull(view.getWindowSrcBitmapSizeByIndex(1));
	}
}
