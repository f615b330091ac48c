/*
 * Drives the start page activity under Robolectric against a local ApiServer that setUp starts on
 * the stubs/server folder and that the engine's host points at, stopped again in tearDown. Tests
 * preset or read the app's "baopai" preferences to skip or check the first-start guide, advance
 * the main looper by hand so posted work and animations run, and use await for results that come
 * from background threads and the server. Each test covers one job: paging through the guide, the
 * start-up installs and sign-in, the intents of the buttons, the update dialog and the back key.
 */
package com.dw.bcamera;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.btime.server.ApiServer;
import com.dw.bcamera.camera.SimpleCameraActivity1_;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.dao.MVResDao;
import com.dw.bcamera.mediapicker.MediaPicker;
import com.dw.bcamera.setting.SettingActivity_;
import com.dw.bcamera.template.ThemeDataNew;
import com.sydetor.videoclipper.lmcxm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.dw.bcamera.SettingsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start page from the launcher, its first-start guide, the start-up work and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartPageJobsTest {

	/**
	 * Started before and stopped after each test, so the device count checked in a test comes from
	 * that test's start-up.
	 */
	private ApiServer mServer;
	/**
	 * Opened by the app's own file name, so tests can preset key_hide_welcome and read what
	 * start-up wrote.
	 */
	private SharedPreferences mPrefs;

	@Before
	public void setUp() throws Exception {
		// startServer also clears the engine's token, so every test begins signed out.
		mServer = SettingsTestSupport.startServer(new File("stubs/server"));
		mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("baopai", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Moves the main looper's clock forward by ms and runs what falls due, without sleeping; work
	 * that finishes on other threads needs await instead.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Only direct children of R.id.main are searched; null means the guide is no longer in the
	 * layout, which is how the tests see that it was removed.
	 */
	private static Welcome findWelcome(Activity a) {
		ViewGroup main = (ViewGroup) a.findViewById(R.id.main);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof Welcome) {
				return (Welcome) main.getChildAt(i);
			}
		}
		return null;
	}

	/** a fast right-to-left swipe over the view */
	private static void swipeLeft(View v) {
		// Events go straight to the view in its own coordinates, not through the window as Touch
		// sends them.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		float x = v.getWidth() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves of a fifth of (width - 20) each take the finger from width - 10 to 10; a 480
		// px wide view gives 92 px steps 10 ms apart, fast enough to count as a fling.
		for (int i = 1; i <= 5; i++) {
			x -= (v.getWidth() - 20) / 5f;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
		// A full second of looper time lets the pages settle before the next swipe or check.
		idle(1000);
	}

	@Test
	public void firstStartPagesThroughTheGuideToTheStartPageAndLaterStartsSkipIt() {
		Activity a = Robolectric.buildActivity(BaoStartPageActivity_.class).setup().get();
		idle(100);
		Welcome welcome = findWelcome(a);
		View pages = welcome.findViewById(R.id.welcome);
		View start = welcome.findViewById(R.id.page_start);
		for (int i = 0; i < 3; i++) {
			// The start button must stay hidden on every page before the last, so it may only
			// appear after the third swipe.
			assertFalse(start.getVisibility() == View.VISIBLE);
			swipeLeft(pages);
		}
		assertEquals(View.VISIBLE, start.getVisibility());
		// Clicked directly rather than by Touch, since only its handler is under test here.
		start.performClick();
		idle(3000);
		assertNull(findWelcome(a));
		// The stored flag is what lets the second launch below skip the guide.
		assertTrue(mPrefs.getBoolean("key_hide_welcome", false));
		assertEquals(View.VISIBLE, a.findViewById(R.id.sp_button).getVisibility());

		Activity later = Robolectric.buildActivity(BaoStartPageActivity_.class).setup().get();
		idle(3000);
		assertNull(findWelcome(later));
		assertEquals(View.VISIBLE, later.findViewById(R.id.sp_button).getVisibility());
	}

	@Test
	public void startInstallsThePresetsSignsInAndFetchesTheAnnouncedModules() throws Exception {
		// Presetting the flag skips the guide, so setup goes straight to the start-up work.
		mPrefs.edit().putBoolean("key_hide_welcome", true).commit();
		Robolectric.buildActivity(BaoStartPageActivity_.class).setup();
		// Both sign-in and the asset copy of the current version must finish; await fails the test
		// after 30 s.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BTEngine.singleton().isAuth()
						&& mPrefs.getInt("key_assets_copied_version", 0) == Config.COPY_ASSET_VERSION;
			}
		});
		assertTrue(mPrefs.getInt("key_version_code", 0) > 0);
		boolean preset = false;
		// At least one installed MV resource must be a preset one; |= keeps true once any is
		// found.
		for (ThemeDataNew mv : MVResDao.Instance().queryMVResList()) {
			preset |= mv.isPreset;
		}
		assertTrue(preset);
		// Exactly one device registration reached the server during this start.
		assertEquals(1, mServer.getDevices().size());
		// The announced module (resId 5001) is fetched after sign-in, so it gets its own wait.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !MVResDao.Instance().queryMVResList("resId", "5001").isEmpty();
			}
		});
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so each call returns only what its
	 * own tap started, or null when it started nothing.
	 */
	private Intent click(Activity a, int id) {
		Touch.tap(a.findViewById(id));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theButtonsStartTheirScreensOnceTheyHaveRisen() {
		mPrefs.edit().putBoolean("key_hide_welcome", true).commit();
		Activity a = Robolectric.buildActivity(BaoStartPageActivity_.class).setup().get();
		idle(100);
		// At 100 ms after setup the tap starts nothing; after 3 s of looper time the same button
		// works.
		assertNull(click(a, R.id.camera_icon));
		idle(3000);

		// The getBooleanExtra and getIntExtra defaults are the opposite of the expected values, so
		// a missing extra fails the check.
		Intent photo = click(a, R.id.photo_icon);
		assertEquals(MediaPicker.class.getName(), photo.getComponent().getClassName());
		assertFalse(photo.getBooleanExtra("multi_sel", true));
		assertEquals(1, photo.getIntExtra("max_photos", 0));
		assertEquals(1, photo.getIntExtra("min_photos", 0));
		assertFalse(photo.getBooleanExtra("is_puzzle", true));

		Intent video = click(a, R.id.video_icon);
		assertEquals(MediaPicker.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getBooleanExtra("sel_video", false));
		assertFalse(video.getBooleanExtra("multi_sel", true));

		Intent puzzle = click(a, R.id.puzzle_icon);
		assertEquals(MediaPicker.class.getName(), puzzle.getComponent().getClassName());
		assertTrue(puzzle.getBooleanExtra("multi_sel", false));
		// The puzzle picker asks for 2 to 9 photos, several at once.
		assertEquals(9, puzzle.getIntExtra("max_photos", 0));
		assertEquals(2, puzzle.getIntExtra("min_photos", 0));
		assertTrue(puzzle.getBooleanExtra("is_puzzle", false));

		assertEquals(SimpleCameraActivity1_.class.getName(), click(a, R.id.camera_icon).getComponent().getClassName());
		assertEquals(SettingActivity_.class.getName(), click(a, R.id.sp_setting_button).getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void aNewerServerVersionIsOfferedOnce() throws Exception {
		mPrefs.edit().putBoolean("key_hide_welcome", true).commit();
		// Signs in and waits for isAuth before the activity exists.
		SettingsTestSupport.signIn();
		ActivityController<BaoStartPageActivity_> c = Robolectric.buildActivity(BaoStartPageActivity_.class).setup();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A non-zero update time means the update info has arrived from the server.
				return BTEngine.singleton().getConfig().getUpdateVersionItem().getUpdateTime() > 0;
			}
		});
		// The dialog is checked after a pause and resume.
		c.pause().resume();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		SettingsTestSupport.collectTexts(dialog.getWindow().getDecorView(), texts);
		assertTrue(texts.toString(), texts.contains("BCamera 1.1"));
		// each label fits the width its button is given
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] {R.id.btn_cancel, R.id.btn_ok}) {
			TextView b = (TextView) dialog.findViewById(id);
			// The text's laid-out height must fit the button height less its top and bottom
			// padding, i.e. the label is not clipped.
			assertTrue(b.getText().toString(), b.getLayout().getHeight() <= b.getHeight() - b.getTotalPaddingTop() - b.getTotalPaddingBottom());
		}
		// "update now", tapped at its place, asks the server (HEAD) where the download is, then hands it to the DownloadManager
		Touch.tap(dialog.findViewById(R.id.btn_ok));
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		// The download request's URI is the address the server named, under its base URL.
		assertEquals(mServer.getBaseUrl() + "/files/app/bcamera-2.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		// Another pause and resume must not show the dialog a second time.
		c.pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backLeavesTheAppAndRemovesTheTemporaryPhoto() throws Exception {
		mPrefs.edit().putBoolean("key_hide_welcome", true).commit();
		// An empty temporary photo where the photo editor keeps one.
		File temp = new File(Config.PHOTO_EDIT_DIR, "edit_temp.jpg");
		temp.getParentFile().mkdirs();
		new FileOutputStream(temp).close();
		Activity a = Robolectric.buildActivity(BaoStartPageActivity_.class).setup().get();
		// Both the down and the up event are sent, as a key press gives them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(temp.exists());
		assertTrue(a.isFinishing());
	}
}
