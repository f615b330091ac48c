/*
 * Drives the puzzle screen under Robolectric with native graphics, from setup to the result it
 * hands back. Each test writes solid-colour JPEGs and local puzzle templates, where each template
 * is a folder holding an mvlist JSON plus a PuzzleResDao row. It then primes PuzzleTemplateMgr the
 * way the template picker does, starts the activity and checks the cells, template stepping,
 * gestures, photo replacement, filters, saving and decorations. Colours are compared through
 * near() because JPEG compression shifts them. The private await pumps the main looper until a
 * condition holds, and ready() is the condition used after each template switch.
 */
package com.dw.bcamera.photopuzzle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.dw.bcamera.SaveResultActivity_;
import com.dw.bcamera.Touch;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.engine.dao.PuzzleResDao;
import com.dw.bcamera.mediapicker.MediaPicker;
import com.dw.bcamera.template.PresetResourceManager;
import com.dw.bcamera.template.TemplateManager;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.TextContainer;
import com.dw.bcap.videoengine.TTheme;
import com.sydetor.videoclipper.lmcxm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The puzzle screen (PhotoPuzzleActivity_) as the template picker starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPuzzleJobsTest {

	/**
	 * Photo paths sent in every start() intent; setUp fills it with red then blue, and the save
	 * test replaces them with nine.
	 */
	private ArrayList<String> mPhotos = new ArrayList<>();

	/**
	 * Runs before each test, so every test begins with the two photos and the three templates
	 * 9001, 9002 (classic, type 1) and 9011 (pithily, type 2).
	 */
	@Before
	public void setUp() throws Exception {
		// mkdirs returns false without failing when the folder already exists, so repeating it per
		// test is harmless.
		new File(com.dw.bcamera.engine.Config.BAOPAI_DIR).mkdirs();		// as the start page makes the app's folders
		mPhotos.add(photo("red", Color.RED));
		mPhotos.add(photo("blue", Color.BLUE));
		// classic: two 2-photo templates (top/bottom, left/right); pithily: one
		template(9001, 1, 2, "{\"left\":0,\"top\":0,\"right\":1,\"bottom\":0.5}", "{\"left\":0,\"top\":0.5,\"right\":1,\"bottom\":1}");
		// The tests expect 9001 to be the first classic template and 9002 its next, whatever order
		// the manager derives from these orderId values.
		template(9002, 1, 1, "{\"left\":0,\"top\":0,\"right\":0.5,\"bottom\":1}", "{\"left\":0.5,\"top\":0,\"right\":1,\"bottom\":1}");
		// The windows leave a 0.1 margin at the sides and a gap from 0.45 to 0.55 between the two
		// cells.
		template(9011, 2, 1, "{\"left\":0.1,\"top\":0.1,\"right\":0.9,\"bottom\":0.45}", "{\"left\":0.1,\"top\":0.55,\"right\":0.9,\"bottom\":0.9}");
	}

	/**
	 * A solid colour makes the centre pixel of any crop, pan or rotation name the photo; the same
	 * name overwrites the earlier file.
	 */
	private static String photo(String name, int color) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getAbsolutePath();
	}

	/** a local puzzle template (as the picker leaves it after download): folder with mvlist, row in PuzzleResDao */
	private static File template(long resId, int type, int order, String rect0, String rect1) throws Exception {
		// An empty frames string leaves only the type-6 window frame in the mvlist.
		return template(resId, type, order, rect0, rect1, "");
	}

	/**
	 * resId 9001 gives the folder "200000003009001", which is also stored as the identification;
	 * puzzleWinCount is always 2, matching the two windows written.
	 */
	private static File template(long resId, int type, int order, String rect0, String rect1, String frames) throws Exception {
		File dir = new File(com.dw.bcamera.engine.Config.PUZZLE_DIR, "20000000300" + resId);
		dir.mkdirs();
		File mvlist = new File(dir, "mvlist");
		// The frames text is spliced after the first frame's closing brace and inside the
		// frameList array, so a non-empty value must start with a comma.
		String json = "{\"frameList\":[{\"type\":6,\"aspectList\":[{\"aspectWidth\":3,\"aspectHeight\":4,\"windowList\":["
				+ "{\"index\":0,\"rect\":" + rect0 + "},{\"index\":1,\"rect\":" + rect1 + "}]}]}" + frames + "]}";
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
		// createTheme reads the mvlist from disk, so the file write above has to come first.
		data.theme = TTheme.createTheme(mvlist.getAbsolutePath());
		data.isLocal = true;
		PuzzleResDao.Instance().insert(data);
		return dir;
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
		// A visible left-step button is taken as the sign that the screen has laid out its first
		// template.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.findViewById(R.id.puzzle_left).getVisibility() == View.VISIBLE;
			}
		});
		return a;
	}

	/**
	 * Polls every 20 ms, idling the main looper between polls, and fails with "timed out" after 30
	 * seconds. One final idle lets work posted by the last step run before the test goes on.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Finds a cell by its "tag_window_" + index tag inside the puzzle view; returns null when no
	 * cell has that tag.
	 */
	private static PuzzleWindowView window(Activity a, int index) {
		PuzzleView view = (PuzzleView) a.findViewById(R.id.puzzle_view);
		return (PuzzleWindowView) view.findViewWithTag("tag_window_" + index);
	}

	/** the colour in the middle of a cell's photo */
	private static int centre(Activity a, int index) {
		Bitmap bmp = window(a, index).getSrcBitmap();
		return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}

	/** a JPEG colour rounded to the nearest of red, blue, green, grey */
	private static int near(int c) {
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		return r > 180 && g < 70 && b < 70 ? Color.RED : b > 180 && r < 70 && g < 70 ? Color.BLUE
				: g > 180 && r < 70 && b < 70 ? Color.GREEN : Math.abs(r - g) < 12 && Math.abs(g - b) < 12 ? Color.GRAY : c;
	}

	/**
	 * The result intent carries the chosen template, type and photo list; it is null if the screen
	 * set none.
	 */
	private static Intent back(Activity a) {
		a.onBackPressed();
		return shadowOf(a).getResultIntent();
	}

	/**
	 * A single-pointer event with zero down and event times; it is recycled right after dispatch,
	 * so a view must not keep it.
	 */
	private static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void photosFillTheTemplateWindows() throws Exception {
		// Type 1 with list 1 opens 9001, top cell 0 over bottom cell 1.
		PhotoPuzzleActivity a = start(1, 1);
		PuzzleView view = (PuzzleView) a.findViewById(R.id.puzzle_view);
		assertTrue(view.ready());
		// PuzzleContext lays the photos into the windows from the highest index down
		assertEquals(Color.RED, near(centre(a, 1)));
		assertEquals(Color.BLUE, near(centre(a, 0)));
	}

	@Test
	public void stepsToTheNextAndPreviousTemplateAndAnotherCategory() throws Exception {
		PhotoPuzzleActivity a = start(1, 1);
		// The right button steps to the next template; ready() then waits for the new layout with
		// the shadow hidden.
		a.findViewById(R.id.puzzle_right).performClick();
		await(ready(a));
		assertEquals(9002, back(a).getLongExtra("puzzle_template_resid", 0));

		// Each block starts a fresh screen, and start() primes the manager again, so every block
		// begins at 9001.
		a = start(1, 1);
		a.findViewById(R.id.puzzle_right).performClick();
		await(ready(a));
		a.findViewById(R.id.puzzle_left).performClick();
		await(ready(a));
		assertEquals(9001, back(a).getLongExtra("puzzle_template_resid", 0));

		a = start(1, 1);
		// Switching category reports type 2 and that category's only template, 9011.
		a.findViewById(R.id.puzzle_pithily).performClick();
		await(ready(a));
		Intent result = back(a);
		assertEquals(2, result.getIntExtra("puzzle_type", 0));
		assertEquals(9011, result.getLongExtra("puzzle_template_resid", 0));
	}

	/**
	 * The first pointer goes down at cx - from, the second joins at cx + from, and a move spreads
	 * both to cx ± to. With from 10 and to 40 the fingers go from 20 to 80 apart, four times the
	 * span. The final ACTION_UP lifts the first pointer at its last place.
	 */
	private static void pinch(View v, float cx, float cy, float from, float to) {
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[1].id = 1;
		touch(v, MotionEvent.ACTION_DOWN, cx - from, cy);
		for (float d : new float[] {from, to}) {
			MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			pc[0].x = cx - d;
			pc[0].y = cy;
			pc[1].x = cx + d;
			pc[1].y = cy;
			// The pointer index shifted into the action marks the second pointer (index 1) as the
			// one going down.
			int action = d == from ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			// Two pointers, no meta or button state, precision 1 on both axes, and zero device,
			// edge flags, source and flags.
			MotionEvent e = MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		touch(v, MotionEvent.ACTION_UP, cx - to, cy);
	}

	@Test
	public void restartedWithNoTemplateChosenItCloses() throws Exception {
		// as when the system starts the screen again in a new process: the templates are not chosen yet
		PuzzleTemplateMgr.getInstance().release();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPuzzleActivity_.class);
		intent.putStringArrayListExtra("puzzle_file_list", mPhotos);
		intent.putExtra("puzzle_type", 1);
		// setup() runs the create-to-resume sequence; the screen is expected to finish itself
		// within it.
		assertTrue(Robolectric.buildActivity(PhotoPuzzleActivity_.class, intent).setup().get().isFinishing());
	}

	@Test
	public void rotatePanZoomInACellAndDragOneCellOntoAnother() throws Exception {
		PhotoPuzzleActivity a = start(1, 1);				// cell 0 on top, cell 1 below
		PuzzleView view = (PuzzleView) a.findViewById(R.id.puzzle_view);
		PuzzleWindowView w0 = window(a, 0);
		// Selecting the cell shows its tool bar, and each rotate click turns it by 90 degrees.
		w0.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.puzzle_tool_bar).getVisibility());
		a.findViewById(R.id.puzzle_rotate).performClick();
		assertEquals(90, view.getWindowRotationByIndex(0));

		float x = w0.getWidth() / 2f, y = w0.getHeight() / 2f;
		// Snapshots the rect so the comparison after the pinch uses the values from this moment.
		RectF before = new RectF(view.getWindowBindBmpRectByIndex(0));
		pinch(w0, x, y, 10, 40);
		RectF zoomed = new RectF(view.getWindowBindBmpRectByIndex(0));
		// After spreading the fingers the test expects the rect's width to drop by more than 1.
		assertTrue(zoomed.width() < before.width() - 1);
		touch(w0, MotionEvent.ACTION_DOWN, x, y);
		touch(w0, MotionEvent.ACTION_MOVE, x + 20, y + 20);
		touch(w0, MotionEvent.ACTION_UP, x + 20, y + 20);
		RectF panned = view.getWindowBindBmpRectByIndex(0);
		// A 20, 20 drag must move the rect while its width stays within 0.01, so a pan does not
		// zoom.
		assertTrue(!panned.equals(zoomed) && Math.abs(panned.width() - zoomed.width()) < 0.01f);

		assertEquals(Color.BLUE, near(centre(a, 0)));
		// Dragging down by a full cell height ends over cell 1 below, so the two photos swap: red
		// moves up and blue moves down.
		touch(w0, MotionEvent.ACTION_DOWN, x, y);
		touch(w0, MotionEvent.ACTION_MOVE, x, y + 20);
		touch(w0, MotionEvent.ACTION_MOVE, x, y + w0.getHeight());
		touch(w0, MotionEvent.ACTION_UP, x, y + w0.getHeight());
		assertEquals(Color.RED, near(centre(a, 0)));
		assertEquals(Color.BLUE, near(centre(a, 1)));
	}

	@Test
	public void replacesACellPhotoThroughTheMediaPicker() throws Exception {
		PhotoPuzzleActivity a = start(1, 1);
		a.findViewById(R.id.puzzle_right).performClick();		// cell 0 on the left, cell 1 on the right
		await(ready(a));
		// the right-hand cell's bar stands whole on the screen at its first show; its buttons tapped at their places
		Touch.tap(window(a, 1));
		View bar = a.findViewById(R.id.puzzle_tool_bar);
		// The bar's right edge must fit within its parent's width.
		assertTrue(bar.getRight() <= ((View) bar.getParent()).getWidth());
		Touch.tap(a.findViewById(R.id.puzzle_rotate));
		assertEquals(90, ((PuzzleView) a.findViewById(R.id.puzzle_view)).getWindowRotationByIndex(1));
		Touch.tap(a.findViewById(R.id.puzzle_change_photo));
		// Change photo must open the MediaPicker for a single photo in puzzle-change mode.
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaPicker.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("is_puzzle_change_image", false));
		assertEquals(1, pick.getIntExtra("max_photos", 0));

		final String green = photo("green", Color.GREEN);
		// Feeds the picker's answer back to the screen as if the user had chosen the green file.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filename", green));
		final PhotoPuzzleActivity p = a;
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return near(centre(p, 1)) == Color.GREEN;
			}
		});
		// Cell 1 held the first photo of the list, so green replaces index 0 and the second photo
		// stays.
		assertEquals(Arrays.asList(green, mPhotos.get(1)), back(a).getStringArrayListExtra("puzzle_file_list"));
	}

	@Test
	public void beautifiesACellAndFiltersItWithAnIntensity() throws Exception {
		// Folder name for resId 9100; saturation -100 is what should turn the cell grey.
		File filterDir = new File(com.dw.bcamera.engine.Config.FILTER_DIR, "0600000000009100");
		filterDir.mkdirs();
		File filterFile = new File(filterDir, "filter");
		Files.write(filterFile.toPath(), "{\"saturation\":-100}".getBytes(StandardCharsets.UTF_8));
		ThemeDataNew grey = new ThemeDataNew();
		grey.resId = 9100;
		grey.type = 5;
		grey.title = "grey";
		grey.isImageFilter = 1;
		grey.isLocal = true;
		grey.filter = filterFile.getAbsolutePath();
		FilterResDao.Instance().insert(grey);

		final PhotoPuzzleActivity a = start(1, 1);
		// The beautify step must change the centre pixel, which the await below detects.
		final int original = centre(a, 1);
		window(a, 1).performClick();
		a.findViewById(R.id.puzzle_auto_beauty).performClick();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return centre(a, 1) != original;
			}
		});
		final int beautified = centre(a, 1);

		a.findViewById(R.id.puzzle_effect).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.puzzle_effect_bar).getVisibility());
		HorizontalListView list = (HorizontalListView) a.findViewById(R.id.puzzle_effect_list);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The test expects two entries in the effect list and takes position 1 for this
				// filter.
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
		list.performItemClick(null, 1, 1);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return near(centre(a, 1)) == Color.GRAY;
			}
		});
		SeekBar intensity = (SeekBar) a.findViewById(R.id.effect_progress_bar);
		assertTrue(intensity.isEnabled());
		// At intensity 0 the cell must return exactly to the beautified pixel, so the filter then
		// leaves no trace.
		intensity.setProgress(0);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return centre(a, 1) == beautified;
			}
		});
	}

	@Test
	public void saveWritesTheJpegBroadcastsAndOpensTheSaveResult() throws Exception {
		// nine photos in the shipped 3x3 classic template, the presets installed as the start page does
		Context ctx = RuntimeEnvironment.getApplication();
		// Installs the shipped presets and enumerates the puzzle folder into the database, as the
		// start page does, so a 3x3 classic template exists.
		PresetResourceManager.checkResPuzzle(ctx.getSharedPreferences("baopai", 0), ctx);
		TemplateManager.enumPuzzles(com.dw.bcamera.engine.Config.PUZZLE_DIR);
		for (ThemeDataNew data : TemplateManager.getPuzzleList()) {
			PuzzleResDao.Instance().insert(data);
		}
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW,
				Color.rgb(255, 128, 0), Color.rgb(128, 0, 255), Color.rgb(0, 128, 128)};
		mPhotos.clear();
		for (int i = 0; i < 9; i++) {
			mPhotos.add(photo("p" + i, colors[i]));
		}
		PhotoPuzzleActivity a = start(1, 1);
		a.findViewById(R.id.btn_save).performClick();
		final ShadowActivity sa = shadowOf(a);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sa.peekNextStartedActivity() != null;
			}
		});
		Intent saved = sa.getNextStartedActivity();
		assertEquals(SaveResultActivity_.class.getName(), saved.getComponent().getClassName());
		File jpeg = new File(saved.getStringExtra("filename"));
		assertEquals(Uri.fromFile(jpeg).toString(), saved.getStringExtra("uri"));
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		Bitmap out = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// 3 * height == 4 * width means width to height is 3:4, e.g. 900 by 1200, checked exactly.
		assertEquals(3 * out.getHeight(), 4 * out.getWidth());
		for (int k = 0; k < 9; k++) {		// cell k holds photo 8 - k
			// Samples the centre of each third: k = 5 gives x = 5w/6 and y = h/2. The summed
			// channel difference from colors[8 - k] must stay below 60.
			int c = out.getPixel(out.getWidth() * (k % 3 * 2 + 1) / 6, out.getHeight() * (k / 3 * 2 + 1) / 6), e = colors[8 - k];
			assertTrue(Math.abs(Color.red(c) - Color.red(e)) + Math.abs(Color.green(c) - Color.green(e))
					+ Math.abs(Color.blue(c) - Color.blue(e)) < 60);
		}
		boolean broadcast = false;
		// Passes if any broadcast sent by the app has this action.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			broadcast |= "action_photo_saved".equals(i.getAction());
		}
		assertTrue(broadcast);
	}

	/**
	 * Searches one level into each child of the text container, whose children must all be
	 * ViewGroups or the cast throws. Returns the first TextContainer of the type, or null.
	 */
	private static TextContainer text(Activity a, int type) {
		ViewGroup texts = (ViewGroup) a.findViewById(R.id.puzzle_text);
		for (int i = 0; i < texts.getChildCount(); i++) {
			ViewGroup layout = (ViewGroup) texts.getChildAt(i);
			for (int j = 0; j < layout.getChildCount(); j++) {
				if (layout.getChildAt(j) instanceof TextContainer && ((TextContainer) layout.getChildAt(j)).getType() == type) {
					return (TextContainer) layout.getChildAt(j);
				}
			}
		}
		return null;
	}

	@Test
	public void decorationsMoveZoomAndDeleteAndTextDateAgeFieldsTakeInput() throws Exception {
		// Template 9021 adds a type-5 frame with two deco.svg decorations and a type-3 frame with
		// three text lines. The lines are types 0, 1 and 2 (text, date, age), each filling a third
		// of the window's height.
		String rect = "\"rect\":{\"left\":0.1,\"top\":0.1,\"right\":0.3,\"bottom\":0.25}";
		String text = "{\"text\":\"%s\",\"type\":%d,\"lineCount\":1,\"rtLocation\":{\"left\":0,\"top\":%s,\"right\":1,\"bottom\":%s}}";
		File dir = template(9021, 3, 1, "{\"left\":0,\"top\":0.3,\"right\":0.5,\"bottom\":0.7}",
				"{\"left\":0.5,\"top\":0.3,\"right\":1,\"bottom\":0.7}",
				",{\"type\":5,\"aspectList\":[{\"aspectWidth\":3,\"aspectHeight\":4,\"windowList\":["
				+ "{\"index\":0," + rect + ",\"imageList\":[{\"filePath\":\"deco.svg\"}]},"
				+ "{\"index\":1," + rect.replace("0.1", "0.6") + ",\"imageList\":[{\"filePath\":\"deco.svg\"}]}]}]}"
				+ ",{\"type\":3,\"aspectList\":[{\"aspectWidth\":3,\"aspectHeight\":4,\"windowList\":["
				+ "{\"index\":0,\"rect\":{\"left\":0.1,\"top\":0.75,\"right\":0.9,\"bottom\":0.95},\"textList\":["
				+ String.format(text, "Hello", 0, "0", "0.33") + "," + String.format(text, "yyyy.MM.dd", 1, "0.33", "0.66") + ","
				+ String.format(text, "1 year", 2, "0.66", "1") + "]}]}]}");
		Files.write(new File(dir, "deco.svg").toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 40 40\">"
				+ "<circle cx=\"20\" cy=\"20\" r=\"18\" fill=\"#FFCC00\"/></svg>").getBytes(StandardCharsets.UTF_8));
		// Puzzle type 4 goes to the screen and list 3 to the manager, so 9021 opens.
		PhotoPuzzleActivity a = start(4, 3);

		PuzzleDecorLayout decors = (PuzzleDecorLayout) a.findViewById(R.id.puzzle_decorator);
		assertEquals(2, decors.getChildCount());
		PuzzleDecor d = (PuzzleDecor) decors.findViewWithTag("decor_tag_0");
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) d.getLayoutParams();
		int left = lp.leftMargin, width = lp.width;
		// A 30 px drag must shift leftMargin by exactly 30.
		touch(d, MotionEvent.ACTION_DOWN, 10, 10);
		touch(d, MotionEvent.ACTION_MOVE, 40, 10);
		touch(d, MotionEvent.ACTION_UP, 40, 10);
		assertEquals(left + 30, lp.leftMargin);
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		decors.getLocationOnScreen(at);
		// Child 3 is the zoom handle and child 2 the delete button; the handle's events carry
		// screen positions, the layout's screen origin plus the decoration's right-bottom corner.
		View zoom = d.getChildAt(3);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		touch(zoom, MotionEvent.ACTION_DOWN, at[0] + d.getRight(), at[1] + d.getBottom());
		touch(zoom, MotionEvent.ACTION_MOVE, at[0] + d.getRight() + 20, at[1] + d.getBottom() + 20);
		touch(zoom, MotionEvent.ACTION_UP, at[0] + d.getRight() + 20, at[1] + d.getBottom() + 20);
		assertTrue(lp.width > width);
		d.getChildAt(2).performClick();
		assertEquals(1, decors.getChildCount());

		// The text dialog writes its input into the first line.
		text(a, 0).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.et_input)).setText("Hi baby");
		input.findViewById(R.id.btn_ok).performClick();
		assertEquals("Hi baby", text(a, 0).getContent());

		// Confirming the date picker stores a pick date in the engine config, shown in the line's
		// yyyy.MM.dd pattern.
		text(a, 1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_tv).performClick();
		long picked = com.dw.bcamera.engine.BTEngine.singleton().getConfig().getPickDate();
		assertTrue(picked > 0);
		assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date(picked)), text(a, 1).getContent());
		// Confirming the birthday picker must replace the "1 year" placeholder with a non-empty
		// age.
		text(a, 2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_tv).performClick();
		assertTrue(com.dw.bcamera.engine.BTEngine.singleton().getConfig().getBirthday() > 0);
		assertFalse(TextUtils.isEmpty(text(a, 2).getContent()) || "1 year".equals(text(a, 2).getContent()));
	}

	/**
	 * Used after template switches: the view must report ready and the shadow overlay must be
	 * gone.
	 */
	private static Callable<Boolean> ready(final Activity a) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((PuzzleView) a.findViewById(R.id.puzzle_view)).ready()
						&& a.findViewById(R.id.puzzle_shadow).getVisibility() != View.VISIBLE;
			}
		};
	}
}
