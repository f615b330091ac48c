package com.dw.bcamera.photoeffect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.btime.server.ApiServer;
import com.dw.bcamera.SettingsTestSupport;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.CommonMgr;
import com.dw.bcamera.engine.dao.HeartResDao;
import com.dw.bcamera.engine.dao.MHResDao;
import com.dw.bcamera.engine.dao.ResDirDao;
import com.dw.bcamera.engine.dao.SpResDao;
import com.dw.bcamera.engine.dao.TextResDao;
import com.dw.bcamera.template.ResDirData;
import com.sydetor.videoclipper.lmcxm.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test support of the photo editor and sticker tests: the photo, the server stand-in, the editor's start. */
public class PhotoEditorTestSupport {

	/** the colour at the middle of the view as it draws itself */
	public static int middle(View v) {
		// The view must be laid out: createBitmap throws on a zero width or height.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** a 400x300 JPEG: skin-coloured left half, blue right half */
	public static File makePhoto() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
		Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 400; x++) {
				// Right half: green rises down the rows, 0 at y 0, 127 at y 150 and 254 at y 299,
				// so it is no flat colour.
				bm.setPixel(x, y, x < 200 ? Color.rgb(210, 160, 130) : Color.rgb(40, y * 255 / 300, 200));
			}
		}
		FileOutputStream out = new FileOutputStream(photo);
		bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return photo;
	}

	/**
	 * starts the server stand-in, points Config's host at it, signs in and fetches the resource lists the app
	 * fetches at its start (frames, hearts, stickers, heart texts; not yet downloaded)
	 */
	public static ApiServer startServer() throws Exception {
		ApiServer server = SettingsTestSupport.startServer(new File("stubs/server"));
		SettingsTestSupport.signIn();
		CommonMgr mgr = BTEngine.singleton().getCommonMgr();
		mgr.loadMHRes();
		mgr.loadHeartRes();
		mgr.loadStickerRes();
		mgr.loadTextTemplate();
		// The loads are not waited on here; the polling below waits until all four lists are
		// non-empty.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !MHResDao.Instance().queryMHResList().isEmpty() && !HeartResDao.Instance().queryHeartResList().isEmpty()
						&& !SpResDao.Instance().querySpResList(601).isEmpty() && textsLoaded();
			}
		});
		return server;
	}

	/** each category of the heart text library has its texts */
	private static boolean textsLoaded() {
		List<ResDirData> dirs = ResDirDao.Instance().queryTextDirList();
		for (ResDirData dir : dirs) {
			if (TextResDao.Instance().queryTextResList(dir.dirId).isEmpty()) {
				return false;
			}
		}
		// No categories at all counts as not loaded, though the loop above would let them pass.
		return !dirs.isEmpty();
	}

	/** starts the photo editor as its callers do and waits until its view shows the photo and it has its presets */
	public static ActivityController<BaoPhotoEffectActivity_> startEditor(Intent intent) throws Exception {
		final ActivityController<BaoPhotoEffectActivity_> controller = Robolectric.buildActivity(
				BaoPhotoEffectActivity_.class, intent).setup();
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Activity a = controller.get();
				Bitmap b = shown(a);
				// the engine's picture has reached the render view (it is drawn opaque)
				return b != null && Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) == 255
						&& (Boolean) field(a, "isBeautifiedImagePrepared")
						// the preset templates are installed
						&& a.getSharedPreferences("baopai", 0).contains("key_version_code");
			}
		});
		// Lets work posted after the first shown frame run before the test goes on.
		idle(500);
		return controller;
	}

	/** leaves the screen as the user does (back), and the system ends it */
	public static void leave(ActivityController<? extends Activity> controller) {
		Activity a = controller.get();
		// Back is sent only once, not to a screen already finishing; the teardown is then driven
		// by hand after the idle.
		if (!a.isFinishing()) {
			a.onBackPressed();
		}
		idle(200);
		controller.pause().stop().destroy();
	}

	/** what the screen's render view shows, or null while it has no surface */
	public static Bitmap shown(Activity a) {
		return ((TextureView) a.findViewById(R.id.renderView)).getBitmap();
	}

	public static Object field(Object o, String name) throws Exception {
		// Walks up from the object's own class; the class whose superclass is Object is the last
		// one searched, and its NoSuchFieldException is thrown on.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == Object.class) {
					throw e;
				}
			}
		}
	}

	public static void await(Callable<Boolean> done) throws Exception {
		SettingsTestSupport.await(done);
	}

	/** lets the main looper run for the time (animations, posted work) */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** waits until the render view shows a picture other than the given one, and returns it */
	public static Bitmap awaitChange(final Activity a, final Bitmap before) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Bitmap now = shown(a);
				// With no earlier picture, any shown picture counts as a change.
				return now != null && (before == null || !now.sameAs(before));
			}
		});
		return shown(a);
	}

	/** the intent the screen started last, as Robolectric recorded it */
	public static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
