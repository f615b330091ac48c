/*
 * Runs the clipper's MainActivity as another app would start it, with input_file and output_path
 * extras, over a sample copied onto emulated external storage. One test drags the trim bar's left
 * handle, presses OK, and checks the result intent and the clip written into output_path. Another
 * points output_path at a plain file and expects a cancelled result, and a third starts with no
 * extras and expects the activity to finish at once. clipAndAwaitExit installs a SecurityManager
 * that turns the clipper's System.exit into an exception, then pumps the main looper until it
 * appears.
 */
package com.sydetor.videoclipper.lmcxm;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.dw.bcamera.SettingsTestSupport;
import com.dw.bcamera.Touch;
import com.dw.bcap.videoengine.TMediaKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The clipper screen an outside caller starts with input_file and output_path. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClipperJobsTest {

	/** Holds the clipper's System.exit (it runs in its own process) so the test can read its result. */
	private static class NoExit extends SecurityManager {
		/**
		 * Every other permission check passes, so only exit is intercepted.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			// Throwing keeps the JVM alive and stops the clipper at its exit; the loop below only
			// needs to see that exit was reached.
			throw new SecurityException("exit " + status);
		}
	}

	/** clicks the button and runs the main thread until the clipper exits */
	private static void clipAndAwaitExit(View ok) throws Exception {
		System.setSecurityManager(new NoExit());
		try {
			ok.performClick();
			// Each idle runs what the clipper has posted; the SecurityException from exit surfaces
			// from idle and ends the loop, and giving up after 30 s turns a hang into a failure.
			long until = System.currentTimeMillis() + 30000;
			boolean exited = false;
			while (!exited && System.currentTimeMillis() < until) {
				try {
					shadowOf(Looper.getMainLooper()).idle();
				} catch (SecurityException e) {
					exited = true;
				}
				Thread.sleep(20);
			}
			assertTrue("the clipper exits when done", exited);
		} finally {
			// Removed in finally, so later tests run without it even when this one fails.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void clipsTheChosenSpanIntoOutputPathAndReturnsIt() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/v.mp4");
		video.getParentFile().mkdirs();
		InputStream in = new FileInputStream("src/test/resources/com/dw/bcamera/videotrim/trim6s.mp4");
		OutputStream out = new FileOutputStream(video);
		byte[] buf = new byte[8192];
		// Copies the sample in 8 KB chunks; read returns -1 at the end, which stops the loop.
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		out.close();
		File outDir = new File(Environment.getExternalStorageDirectory(), "clips");
		outDir.mkdirs();

		Activity a = Robolectric.buildActivity(MainActivity.class, new Intent()
				.putExtra("input_file", video.getAbsolutePath()).putExtra("output_path", outDir.getAbsolutePath()))
				.setup().get();
		// Setup alone must start playing the input in the VideoView.
		assertTrue(((VideoView) a.findViewById(R.id.surface_view)).isPlaying());
		assertTrue("another app may start it", a.getPackageManager().getActivityInfo(a.getComponentName(), 0).exported);

		// drag the left handle right, a finger at its lower end
		TrimView trim = SettingsTestSupport.find(a.getWindow().getDecorView(), TrimView.class);
		View bar = trim.getChildAt(4);
		Touch.drag(bar, bar.getWidth() / 2f, bar.getHeight() - 2, 180);
		int start = trim.getTrimStartTime();
		int end = trim.getTrimEndTime();
		// The drag must move the start past 500, so the clip is shorter than the input.
		assertTrue("start " + start, start > 500);

		clipAndAwaitExit(a.findViewById(com.sydetor.videoclipper.lmcxm.R.id.trim_ok));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		// The clip is named after the input with a qbb6_ prefix and lands inside output_path.
		File clip = new File(outDir, "qbb6_v.mp4");
		assertEquals(clip.getAbsolutePath(), result.getStringExtra("output_file"));
		// duration reports the chosen span, end minus start.
		assertEquals(end - start, result.getIntExtra("duration", 0));
		TMediaKit.TMediaInfo info = TMediaKit.getMediaInfo(clip.getAbsolutePath());
		// the re-encode (-c:v mpeg4) starts at the asked time: the file is as long as the span it reports
		assertEquals(end - start, info.mDuration, 70);
	}

	@Test
	public void aClipThatCannotBeWrittenIsCancelled() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/w.mp4");
		video.getParentFile().mkdirs();
		Files.copy(new File("src/test/resources/com/dw/bcamera/videotrim/trim6s.mp4").toPath(), video.toPath());
		// output_path names an existing one-byte file, so no clip can be created beneath it.
		File notADir = new File(Environment.getExternalStorageDirectory(), "clips.txt");
		Files.write(notADir.toPath(), new byte[] { 1 });
		Activity a = Robolectric.buildActivity(MainActivity.class, new Intent()
				.putExtra("input_file", video.getAbsolutePath()).putExtra("output_path", notADir.getAbsolutePath()))
				.setup().get();
		clipAndAwaitExit(a.findViewById(R.id.trim_ok));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void withoutInputAndOutputItCloses() {
		Activity a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		// With neither extra the activity finishes during setup, with no button needed.
		assertTrue(a.isFinishing());
	}
}
