package com.dw.bcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.btime.server.ApiServer;
import com.dw.bcamera.engine.BTEngine;
import com.sydetor.videoclipper.lmcxm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the server stand-in, points Config's host at it,
 * starts the launcher of the manifest's MAIN/LAUNCHER entry, goes through the first-start guide as a user would,
 * then taps each button of the start page at its place on the screen and follows it to its screen (a photo by the
 * camera's shutter into the editor and a recorded video segment, a photo into the photo editor, a video into the trim
 * screen and a new span by its handle, two photos into the puzzle templates), drags the handle of the clipper that an
 * outside caller starts, saves a PNG of each screen under the build dir and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(new File("stubs/server"));
		Robolectric.setupContentProvider(com.dw.standin.MediaProviderStandin.class, "media");
		// the phone: a back and a front camera with a 480p recorder profile; two photos and a video in its gallery
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			// Back camera id 0 at 90 degrees, front id 1 at 270; preview and photo rotation read
			// these.
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
		// Camera 0 at 480p: MPEG-4 with H.264 at 2,000,000 bit/s, 30 fps, 720x480, and AAC at
		// 96,000 bit/s, 44,100 Hz, one channel.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
				0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		// Two different colours tell the photos apart in the saved screens.
		jpeg(new File(camera, "IMG_1.jpg"), Color.rgb(250, 170, 60));
		jpeg(new File(camera, "IMG_2.jpg"), Color.rgb(60, 150, 230));
		// REPLACE_EXISTING avoids a throw when the file is already there.
		Files.copy(new File("src/test/resources/com/dw/bcamera/videotrim/trim6s.mp4").toPath(),
				new File(camera, "VID_1.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			BTEngine.singleton().getConfig().setHost(server.getBaseUrl());
			System.out.println("server stand-in: " + server.getBaseUrl());
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
			// The first resolved entry is used. With no MAIN/LAUNCHER entry, get(0) throws.
			String name = launchers.get(0).activityInfo.name;
			launch.setClassName(RuntimeEnvironment.getApplication(), name);
			System.out.println("launcher: " + name);
			Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
			// Three seconds for start-up work and server replies before the first screen is saved.
			run(3000);
			show(a, "start-guide");

			View pages = a.findViewById(R.id.welcome);
			// The guide appears only on a first start; without it the start page is already shown.
			if (pages != null) {
				// Three swipes must reach the guide's last page, where page_start is.
				for (int i = 0; i < 3; i++) {
					swipeLeft(pages);
				}
				show(a, "start-guide-last");
				tap(a.findViewById(R.id.page_start));
				run(2500);
			}
			show(a, "start-page");
			System.out.println("signed in: " + BTEngine.singleton().isAuth());

			// each button of the start page, tapped as a user taps it, and the screen it opens
			tap(a.findViewById(R.id.sp_setting_button));
			close(next(a, "settings"));

			tap(a.findViewById(R.id.photo_icon));
			Activity picker = next(a, "photo-picker");
			tapCell(picker, 0);
			Activity editor = next(picker, "photo-editor");
			tap(editor.findViewById(R.id.btn_filter));
			// Child 1, the second filter in the strip, is the one applied.
			tap(((ViewGroup) editor.findViewById(R.id.hlv_filter)).getChildAt(1));
			show(editor, "photo-editor-filter");
			close(editor);
			close(picker);

			tap(a.findViewById(R.id.video_icon));
			picker = next(a, "video-picker");
			tapCell(picker, 0);
			Activity trim = next(picker, "video-trim");
			tap(trim.findViewById(R.id.instruction));
			dragLeftHandle(trim, com.dw.bcamera.videotrim.TrimView.class, "video-trim-dragged");
			close(trim);
			close(picker);

			tap(a.findViewById(R.id.puzzle_icon));
			picker = next(a, "puzzle-picker");
			tapCell(picker, 0);
			tapCell(picker, 1);
			show(picker, "puzzle-picker-chosen");
			tap(picker.findViewById(R.id.select_ok));
			close(next(picker, "puzzle-templates"));
			close(picker);

			// the camera, after the pickers (its photo is a new folder there): a photo by its shutter into the editor,
			// then to video by its label and a recorded segment
			tap(a.findViewById(R.id.camera_icon));
			Activity cam = next(a, "camera");
			tap(cam.findViewById(R.id.bottomCenterIndicator));
			close(next(cam, "camera-photo-editor"));
			tap(cam.findViewById(R.id.left));
			show(cam, "camera-video");
			// Each segment is a press to start, 3 s of recording and a press to stop.
			for (int segment = 0; segment < 2; segment++) {
				tap(cam.findViewById(R.id.bottomCenterIndicator));
				run(3000);
				tap(cam.findViewById(R.id.bottomCenterIndicator));
			}
			show(cam, "camera-recorded");
			// currentPathList is read by reflection to print the recorded segments.
			System.out.println("recorded: " + ReflectionHelpers.getField(cam, "currentPathList"));
			tap(cam.findViewById(R.id.bottomRightIndicator));
			close(next(cam, "camera-mv"));
			close(cam);

			// the clipper, as an outside caller starts it
			File clips = new File(Environment.getExternalStorageDirectory(), "clips");
			clips.mkdirs();
			Activity clipper = Robolectric.buildActivity(com.sydetor.videoclipper.lmcxm.MainActivity.class, new Intent()
					.putExtra("input_file", new File(camera, "VID_1.mp4").getAbsolutePath())
					.putExtra("output_path", clips.getAbsolutePath())).setup().get();
			show(clipper, "clipper");
			dragLeftHandle(clipper, com.sydetor.videoclipper.lmcxm.TrimView.class, "clipper-dragged");
		} finally {
			server.stop();
		}
	}

	/** runs the main looper along with real time, so the background start-up work and the server replies land */
	private static void run(long ms) throws InterruptedException {
		// In 50 ms slices, the looper's clock and real time move together. Work on other threads
		// then lands in step with the posted work.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** a finger's tap in the middle of a view, at its place on the screen */
	private static void tap(View v) throws InterruptedException {
		// Then half a second for what the click posts.
		Touch.tap(v);
		run(500);
	}

	/** taps a picture in the media picker's grid */
	private static void tapCell(Activity picker, int index) throws InterruptedException {
		View grid = picker.findViewById(R.id.grid);
		// getCellRect is called by reflection. A drag of length 0 is a tap, here at a quarter of
		// the cell's width from its left edge, at mid height.
		Rect cell = ReflectionHelpers.callInstanceMethod(grid, "getCellRect", ClassParameter.from(int.class, index));
		Touch.drag(grid, cell.left + cell.width() / 4f, cell.centerY(), 0);
		run(500);
	}

	/** drags the left handle of the screen's trim bar (the TrimView's fifth view) by its lower end to the right */
	private static void dragLeftHandle(Activity a, Class<? extends View> type, String name) throws Exception {
		ViewGroup trim = (ViewGroup) SettingsTestSupport.find(a.getWindow().getDecorView(), type);
		View bar = trim.getChildAt(4);
		// Starts 2 px above the bar's bottom so the touch stays inside it, then moves 240 px
		// right.
		Touch.drag(bar, bar.getWidth() / 2f, bar.getHeight() - 2, 240);
		run(500);
		show(a, name);
	}

	/** starts the screen that the last tap asked for, as the system does, and shows it */
	private static Activity next(Activity from, String name) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Needs an explicit intent; with no component getClassName fails.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		run(2000);
		show(a, name);
		return a;
	}

	/** leaves a screen (its back key) */
	private static void close(Activity a) throws InterruptedException {
		a.onBackPressed();
		run(500);
	}

	private static void jpeg(File file, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static void swipeLeft(View v) throws InterruptedException {
		// On a 720 px wide view this goes from x = 710 to x = 10, at mid height.
		Touch.drag(v, v.getWidth() - 10, v.getHeight() / 2f, -(v.getWidth() - 20));
		run(1500);
	}

	private static void show(Activity a, String name) throws Exception {
		View decor = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Views kept only to draw their exit animation are dropped first. No frame here would
		// remove them.
		clearRemoved(decor);
		// frames, as a device draws them: view animations run only while drawn, and some views ask for their
		// pictures when first drawn (the picker's thumbnails); the last frame is the one saved
		Canvas canvas = new Canvas(bitmap);
		// At least 10 frames, and up to 60 while an animation runs. At 100 ms a frame that is 1 to
		// 6 s.
		for (int frame = 0; frame < 10 || animating(decor) && frame < 60; frame++) {
			frame(decor, canvas, bitmap);
			run(100);
		}
		frame(decor, canvas, bitmap);
		Properties config = new Properties();
		config.load(StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
		// The folder of the resource apk named in the test config is taken as the build dir.
		File dir = new File(config.getProperty("android_resource_apk")).getParentFile(); // the build dir
		File png = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + a.getClass().getSimpleName() + " (" + png + ")");
		print(a, decor);
	}

	/** draws the window as a frame of the device does, at the frame's time (the time view animations read) */
	private static void frame(View decor, Canvas canvas, Bitmap bitmap) {
		// Animations read mDrawingTime while drawing. No device frame sets it here, so it is set
		// to the looper's clock, which run moves forward.
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// Cleared to transparent so that nothing of the previous frame remains.
		bitmap.eraseColor(0);
		decor.draw(canvas);
	}

	private static boolean animating(View v) {
		if (v.getAnimation() != null && !v.getAnimation().hasEnded()) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (animating(((ViewGroup) v).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** views removed at the end of their animation are gone at the next frame; there are no frames here */
	private static void clearRemoved(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Removed views still drawing their exit animation.
			g.clearDisappearingChildren();
			for (int i = 0; i < g.getChildCount(); i++) {
				clearRemoved(g.getChildAt(i));
			}
		}
	}

	private static void print(Activity a, View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id (0 or NO_ID) have no entry name.
		String id = v.getId() > 0 ? a.getResources().getResourceEntryName(v.getId()) : null;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println((v.isClickable() ? "  [button] " : "  text: ") + ((TextView) v).getText()
					+ (id != null ? "  (" + id + ")" : ""));
		} else if (v.isClickable() && id != null) {
			System.out.println("  [button] " + id);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(a, g.getChildAt(i));
			}
		}
	}
}
