/*
 * Robolectric tests of the puzzle template picker that MediaPicker opens with a list of photo
 * paths. setUp installs the preset puzzles into PuzzleResDao and starts a stub ApiServer. It
 * points the engine's host at that server, authenticates, and waits for the first "/v2resource"
 * message so the served templates are listed too. The one test clicks cells of the template grid
 * and checks several things: the intent sent to PhotoPuzzleActivity_, the current, next and
 * previous template of PuzzleTemplateMgr, the download of a served-only template, the photo list
 * relayed back, and the 5- and 9-photo layouts. await pumps the main looper while polling, so
 * callbacks posted by background work run before each condition is checked again.
 */
package com.dw.bcamera.photopuzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ListView;

import com.btime.server.ApiServer;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.BTMessageLooper;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.dao.PuzzleResDao;
import com.dw.bcamera.template.PresetResourceManager;
import com.dw.bcamera.template.TemplateManager;
import com.dw.bcamera.template.ThemeDataNew;
import com.sydetor.videoclipper.lmcxm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The template picker MediaPicker opens with the chosen photos. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTemplateJobsTest {

	private ApiServer mServer;
	private final List<Message> mMessages = new ArrayList<Message>();

	@Before
	public void setUp() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// the presets, as the start page installs them, then the served puzzles (the server lists the presets too)
		SharedPreferences prefs = ctx.getSharedPreferences("baopai", 0);
		// Presets are enumerated from Config.PUZZLE_DIR and inserted only when checkResPuzzle
		// returns true. isPreset is recomputed from resId before each insert, so the DAO row
		// reflects the preset rule rather than what enumeration set.
		if (PresetResourceManager.checkResPuzzle(prefs, ctx)) {
			TemplateManager.enumPuzzles(Config.PUZZLE_DIR);
			for (ThemeDataNew data : TemplateManager.getPuzzleList()) {
				data.isPreset = ThemeDataNew.isPuzzlePreset(data.resId);
				PuzzleResDao.Instance().insert(data);
			}
		}
		// The host must be set before doAuth so that the auth request, and every later request,
		// reaches the stub server.
		mServer = ApiServer.start(new File("stubs/server"));
		BTEngine.singleton().getConfig().setHost(mServer.getBaseUrl());
		BTEngine.singleton().doAuth(ctx);
		// Auth completes asynchronously; without this wait, loadPuzzleRes could run before the
		// engine is signed in.
		await(new Done() {
			public boolean done() {
				return BTEngine.singleton().isAuth();
			}
		});
		// The receiver is registered before loadPuzzleRes is called so the reply cannot arrive
		// unheard. It keeps a copy made with Message.obtain rather than the instance the looper
		// hands over.
		BTEngine.singleton().getMessageLooper().registerReceiver("/v2resource", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				mMessages.add(Message.obtain(msg));
			}
		});
		BTEngine.singleton().getCommonMgr().loadPuzzleRes();
		// Any one message on "/v2resource" counts as the served list having arrived; its content
		// is not checked here.
		await(new Done() {
			public boolean done() {
				return !mMessages.isEmpty();
			}
		});
	}

	@After
	public void tearDown() {
		// Each test starts its own server in setUp, so it is stopped here even when the test
		// fails.
		mServer.stop();
	}

	/**
	 * Polling condition for await.
	 */
	interface Done {
		boolean done();
	}

	/**
	 * Polls the condition for up to 30 seconds. Each round idles the main looper, then sleeps 20
	 * ms so worker threads can progress. A condition that is already true returns at once; once
	 * the deadline passes the assertion fails with "timed out".
	 */
	private static void await(Done done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.done()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Writes a 60x80 magenta JPEG (quality 90) under DCIM/Camera on external storage, creating the
	 * folders if needed, and returns its absolute path. A second call with the same name
	 * overwrites the file.
	 */
	private static String jpeg(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(Color.MAGENTA);
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getAbsolutePath();
	}

	/**
	 * Each list row holds three template cells, so index 4 goes to row 1, cell 1. Only rows
	 * currently laid out as children of the ListView can be reached this way.
	 */
	private static void clickTemplate(Activity a, int index) {
		ListView list = (ListView) a.findViewById(R.id.puzzle_template_list);
		ViewGroup row = (ViewGroup) list.getChildAt(index / 3);
		row.getChildAt(index % 3).performClick();
	}

	@Test
	public void chooseATemplateStepThroughThemAndTakeAnotherCategory() throws Exception {
		ArrayList<String> photos = new ArrayList<String>();
		photos.add(jpeg("a.jpg"));
		photos.add(jpeg("b.jpg"));
		Activity a = Robolectric.buildActivity(PuzzleTemplateActivity_.class,
				new Intent().putStringArrayListExtra("puzzle_file_list", photos)).setup().get();
		// Lets the activity's posted work, such as filling the grid, run before the DAO and the
		// grid are compared.
		shadowOf(Looper.getMainLooper()).idle();

		// classic for 2 photos: the two presets and one served template
		List<ThemeDataNew> classic = PuzzleResDao.Instance().queryPuzzleResListByTypeAndWinCount(ThemeDataNew.PUZZLE_TYPE_CLASSIC, 2);
		assertEquals(3, classic.size());
		// Index of the first template the DAO marks as local, in DAO order. The test clicks the
		// grid at this same index.
		int local = -1;
		for (int i = 0; i < classic.size(); i++) {
			if (classic.get(i).isLocal && local < 0) {
				local = i;
			}
		}
		clickTemplate(a, local);
		Intent puzzle = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoPuzzleActivity_.class.getName(), puzzle.getComponent().getClassName());
		assertEquals(photos, puzzle.getStringArrayListExtra("puzzle_file_list"));
		assertEquals(PuzzleContext.PUZZLE_TYPE_CLASSIC, puzzle.getIntExtra("puzzle_type", 0));
		PuzzleTemplateMgr mgr = PuzzleTemplateMgr.getInstance();
		ThemeDataNew chosen = mgr.getCurrData(ThemeDataNew.PUZZLE_TYPE_CLASSIC, true);
		assertEquals(classic.get(local).resId, chosen.resId);
		// the puzzle screen's previous/next step through the local templates of the category and come round
		long next = mgr.getNextData(ThemeDataNew.PUZZLE_TYPE_CLASSIC, true, true).resId;
		assertTrue(next != chosen.resId);
		assertEquals(chosen.resId, mgr.getPreData(ThemeDataNew.PUZZLE_TYPE_CLASSIC, true, true).resId);

		// another category: its 2-photo template is served only, so it is downloaded first
		a.findViewById(R.id.puzzle_pithily).performClick();
		assertTrue(a.findViewById(R.id.puzzle_pithily).isSelected());
		shadowOf(Looper.getMainLooper()).idle();
		clickTemplate(a, 0);
		final Activity activity = a;
		// The clicked template is served only, so the puzzle screen starts only after its download
		// ends; hence a wait instead of an immediate check.
		await(new Done() {
			public boolean done() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		puzzle = shadowOf(a).getNextStartedActivity();
		assertEquals(PuzzleContext.PUZZLE_TYPE_PITHILY, puzzle.getIntExtra("puzzle_type", 0));
		ThemeDataNew served = mgr.getCurrData(ThemeDataNew.PUZZLE_TYPE_PITHILY, true);
		// After the download, the template's theme is parsed, its mvlist file exists on disk, and
		// its DAO row is marked local.
		assertNotNull(served.theme);
		assertTrue(new File(served.mvlist).isFile());
		assertTrue(PuzzleResDao.Instance().queryPuzzleResList("resId", String.valueOf(served.resId)).get(0).isLocal);

		// the puzzle screen hands back the photos (one replaced); back relays them to MediaPicker
		ArrayList<String> changed = new ArrayList<String>(photos);
		changed.set(1, jpeg("c.jpg"));
		// Although the puzzle screen answers RESULT_CANCELED, the picker still takes its list, and
		// back then returns RESULT_OK with exactly that list.
		shadowOf(a).receiveResult(puzzle, Activity.RESULT_CANCELED, new Intent()
				.putStringArrayListExtra("puzzle_file_list", changed).putExtra("puzzle_type", PuzzleContext.PUZZLE_TYPE_PITHILY));
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(changed, shadowOf(a).getResultIntent().getStringArrayListExtra("puzzle_file_list"));

		// 5 and then 9 photos: classic lists a template of that many windows, which opens the puzzle
		for (int n : new int[] {5, 9}) {
			while (photos.size() < n) {
				photos.add(jpeg(photos.size() + ".jpg"));
			}
			a = Robolectric.buildActivity(PuzzleTemplateActivity_.class,
					new Intent().putStringArrayListExtra("puzzle_file_list", photos)).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			clickTemplate(a, 0);
			assertEquals(photos, shadowOf(a).getNextStartedActivity().getStringArrayListExtra("puzzle_file_list"));
			// The chosen classic template's first frame, first aspect, must have exactly n
			// windows, one per photo.
			assertEquals(n, mgr.getCurrData(ThemeDataNew.PUZZLE_TYPE_CLASSIC, true).theme.frameList.get(0).aspectList.get(0).windowList.size());
		}
	}
}
