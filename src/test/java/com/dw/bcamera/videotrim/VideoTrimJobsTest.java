/*
 * Drives VideoTrimActivity along two launch paths. In the first, a local file comes in the extras:
 * the preview plays the whole file, dragging the trim bar sets a 5 s span, the play/pause button
 * toggles, and OK starts MVActivity_ with the video list, trim start, duration and rect. In the
 * second, a url_list comes with launch_type 2: a local ApiServer serves files from a temporary
 * folder, and the activity must download into VIDEO_EDIT_DIR and play the copy, or hide its
 * loading view when the download fails. copy places resource files where each path expects them.
 */
package com.dw.bcamera.videotrim;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.btime.server.ApiServer;
import com.dw.bcamera.SettingsTestSupport;
import com.dw.bcamera.Touch;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.mv.MVActivity_;
import com.sydetor.videoclipper.lmcxm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VideoTrimActivity as MediaPicker starts it, and as an outside caller starts it with a url. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoTrimJobsTest {

	/**
	 * Copies a file from the test resources to the target, creating parent folders first. It
	 * copies in 8 KB chunks until read reports end of stream, then returns the target.
	 */
	static File copy(String resource, File file) throws Exception {
		file.getParentFile().mkdirs();
		InputStream in = new FileInputStream(new File("src/test/resources" + resource));
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
		return file;
	}

	@Test
	public void trimBarSetsTheSpanThePreviewPlaysAndMvGetsTheTrim() throws Exception {
		// The video is put in the camera folder of external storage, where a picked video would
		// come from.
		File video = copy("/com/dw/bcamera/videotrim/trim6s.mp4",
				new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/v.mp4"));
		Intent intent = new Intent().putExtra("input_file", video.getAbsolutePath())
				.putExtra("output_path", Config.getCaptureTempPath()).putExtra("max_duration", 60000)
				.putExtra("max_width", 640).putExtra("max_height", 480);
		Activity a = Robolectric.buildActivity(VideoTrimActivity.class, intent).setup().get();
		// Runs the start-up work posted to the main looper, so the player is already running when
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		VideoView video_ = (VideoView) a.findViewById(R.id.surface_view);
		assertTrue(video_.isPlaying());
		assertEquals(6000, video_.getDuration(), 200); // the file's own length

		TrimView trim = SettingsTestSupport.find(a.getWindow().getDecorView(), TrimView.class);
		// Before any drag the span covers the whole file, 0 to about 6000 ms.
		assertEquals(0, trim.getTrimStartTime(), 200);
		assertEquals(6000, trim.getTrimEndTime(), 200);
		// the first-time tip goes at a tap; the left bar, dragged far right by its lower end, stops 5 s before the end
		Touch.tap(a.findViewById(R.id.instruction));
		// The drag holds the bar 2 px above its bottom edge at its horizontal centre.
		View bar = trim.getChildAt(4);
		Touch.drag(bar, bar.getWidth() / 2f, bar.getHeight() - 2, 2000);
		int start = trim.getTrimStartTime();
		int end = trim.getTrimEndTime();
		assertTrue("start " + start, start >= 700);
		// With the end still near 6000 ms, a 5000 ms span puts the start near 1000, above the 700
		// floor.
		assertEquals(5000, end - start, 200);

		// Two clicks on one button must pause and then resume the preview.
		a.findViewById(R.id.trim_play_pause).performClick();
		assertFalse(video_.isPlaying());
		a.findViewById(R.id.trim_play_pause).performClick();
		assertTrue(video_.isPlaying());

		a.findViewById(R.id.trim_ok).performClick();
		Intent mv = shadowOf(a).getNextStartedActivity();
		assertEquals(MVActivity_.class.getName(), mv.getComponent().getClassName());
		assertEquals(new ArrayList<String>(Arrays.asList(video.getAbsolutePath())),
				mv.getStringArrayListExtra("key_video_list"));
		int trimStart = mv.getIntExtra("key_trim_start", -1);
		int trimDuration = mv.getIntExtra("key_trim_duration", -1);
		// The handed-over trim must last at least 5000 ms and end no later than the bar's end,
		// with its start within 200 ms of the bar's.
		assertTrue(trimDuration >= 5000 && trimStart + trimDuration <= end);
		assertEquals(start, trimStart, 200);
		assertEquals(new Rect(0, 0, 64, 48), mv.getParcelableExtra("key_trim_rect"));
	}

	@Test
	public void anOutsideCallerWithARemoteUrlDownloadsFirst() throws Exception {
		// The server reads server.json from this folder and serves files under it, so the video
		// copied to files/video answers at the base URL plus /files/video/remote.mp4.
		File data = Files.createTempDirectory("server").toFile();
		Files.copy(new File("stubs/server/server.json").toPath(), new File(data, "server.json").toPath());
		copy("/com/dw/bcamera/videotrim/trim6s.mp4", new File(data, "files/video/remote.mp4"));
		ApiServer server = ApiServer.start(data);
		try {
			Intent intent = new Intent().putExtra("launch_type", 2).putStringArrayListExtra("url_list",
					new ArrayList<String>(Arrays.asList(server.getBaseUrl() + "/files/video/remote.mp4")));
			Activity a = Robolectric.buildActivity(VideoTrimActivity.class, intent).setup().get();
			VideoView view = (VideoView) a.findViewById(R.id.surface_view);
			// Polls for up to 30 s, idling the main looper every 20 ms. Callbacks posted by the
			// download then run, and the sleep leaves time for work off the main thread.
			long end = System.currentTimeMillis() + 30000;
			while (!view.isPlaying() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			File local = new File(Config.VIDEO_EDIT_DIR, "remote.mp4");
			assertTrue(view.isPlaying()); // the downloaded file: the player reads only local files
			// The local copy must be as long as the served file, which shows the download
			// finished.
			assertEquals(new File(data, "files/video/remote.mp4").length(), local.length());
			assertEquals(View.GONE, a.findViewById(R.id.loadAnimView).getVisibility());
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void aFailedDownloadHidesItsLoading() throws Exception {
		// No video is placed under files/video, so the request for missing.mp4 fails.
		File data = Files.createTempDirectory("server").toFile();
		Files.copy(new File("stubs/server/server.json").toPath(), new File(data, "server.json").toPath());
		ApiServer server = ApiServer.start(data);
		try {
			Intent intent = new Intent().putExtra("launch_type", 2).putStringArrayListExtra("url_list",
					new ArrayList<String>(Arrays.asList(server.getBaseUrl() + "/files/video/missing.mp4")));
			Activity a = Robolectric.buildActivity(VideoTrimActivity.class, intent).setup().get();
			View loading = a.findViewById(R.id.loadAnimView);
			// Waits up to 10 s for the loading view to leave VISIBLE, idling the main looper so
			// the failure callback can run.
			long end = System.currentTimeMillis() + 10000;
			while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertEquals(View.GONE, loading.getVisibility());
		} finally {
			server.stop();
		}
	}
}
