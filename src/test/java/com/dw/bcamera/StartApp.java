package com.dw.bcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the server stand-in, points Config's host at it,
 * starts the launcher of the manifest's MAIN/LAUNCHER entry, goes through the first-start guide as a user would,
 * saves a PNG of each screen under the build dir and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(new File("stubs/server"));
		Robolectric.setupContentProvider(com.dw.standin.MediaProviderStandin.class, "media");
		try {
			BTEngine.singleton().getConfig().setHost(server.getBaseUrl());
			System.out.println("server stand-in: " + server.getBaseUrl());
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
			String name = launchers.get(0).activityInfo.name;
			launch.setClassName(RuntimeEnvironment.getApplication(), name);
			System.out.println("launcher: " + name);
			Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
			run(3000);
			show(a, "start-guide");

			View pages = a.findViewById(R.id.welcome);
			if (pages != null) {
				for (int i = 0; i < 3; i++) {
					swipeLeft(pages);
				}
				show(a, "start-guide-last");
				a.findViewById(R.id.page_start).performClick();
				run(3000);
			}
			show(a, "start-page");
			System.out.println("signed in: " + BTEngine.singleton().isAuth());
		} finally {
			server.stop();
		}
	}

	/** runs the main looper along with real time, so the background start-up work and the server replies land */
	private static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private static void swipeLeft(View v) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		float x = v.getWidth() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			x -= (v.getWidth() - 20) / 5f;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
		run(1500);
	}

	private static void show(Activity a, String name) throws Exception {
		View decor = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		clearRemoved(decor);
		decor.draw(new Canvas(bitmap));
		Properties config = new Properties();
		config.load(StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
		File dir = new File(config.getProperty("android_resource_apk")).getParentFile(); // the build dir
		File png = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + a.getClass().getSimpleName() + " (" + png + ")");
		print(a, decor);
	}

	/** views removed at the end of their animation are gone at the next frame; there are no frames here */
	private static void clearRemoved(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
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
