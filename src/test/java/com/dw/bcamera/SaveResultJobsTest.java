/*
 * Robolectric tests of the save-result screen, each started with an intent naming a saved file.
 * Photos are written as solid-colour JPEGs, videos copied from a test clip. The tests check which
 * views show for each kind, the text contrast of the labels, the toast each share button leaves,
 * the view intent for a video, the update dialog of the family-app share, and the home button.
 * start builds the intent and brings the screen up to resumed, luminance feeds the contrast check.
 */
package com.dw.bcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.btime.server.ApiServer;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.sydetor.videoclipper.lmcxm.R;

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
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The save-result page for a saved photo or video, its share buttons and its home button. */
@RunWith(RobolectricTestRunner.class)
public class SaveResultJobsTest {

	/**
	 * Expected toasts are read from the app's resources, so they follow its own strings.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static File savedPhoto(String dir) throws Exception {
		// nanoTime in the name gives each call its own file, so the two photos of the home test do
		// not collide.
		File file = new File(dir, "saved_" + System.nanoTime() + ".jpg");
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// A bright fill makes the screen's background light, so the contrast check is tested
		// against a light backdrop.
		bitmap.eraseColor(Color.rgb(255, 240, 0));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/**
	 * filename and uri both point at the file; KEY_IS_VIDEO is only put for videos, so photo
	 * screens run without it.
	 */
	private static ActivityController<SaveResultActivity_> start(File file, boolean video) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveResultActivity_.class);
		intent.putExtra("filename", file.getAbsolutePath());
		intent.putExtra("uri", Uri.fromFile(file).toString());
		if (video) {
			intent.putExtra(SaveResultActivity.KEY_IS_VIDEO, true);
		}
		return Robolectric.buildActivity(SaveResultActivity_.class, intent).setup();
	}

	/** relative luminance of a colour, as WCAG defines it */
	private static double luminance(int color) {
		double[] weights = { 0.2126, 0.7152, 0.0722 };
		int[] channels = { Color.red(color), Color.green(color), Color.blue(color) };
		double l = 0;
		for (int i = 0; i < 3; i++) {
			double v = channels[i] / 255.0;
			// Each channel is linearised first. Example for the test photo's yellow rgb(255, 240,
			// 0): red gives 1.0, green 240/255 ≈ 0.941 gives ≈ 0.871, blue 0, so l ≈ 0.2126 +
			// 0.7152 × 0.871 ≈ 0.836.
			l += weights[i] * (v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savedPhotoIsShownAndEachShareButtonReachesAgencySNS() throws Exception {
		ActivityController<SaveResultActivity_> c = start(savedPhoto(Config.BAOPAI_DIR), false);
		Activity a = c.get();
		assertNotNull(((ImageView) a.findViewById(R.id.iv_thumb)).getDrawable());
		assertEquals(View.VISIBLE, a.findViewById(R.id.share_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.videoplay).getVisibility());
		int[] buttons = { R.id.tv_share_wchat, R.id.tv_share_wchat_timeline, R.id.tv_share_qq, R.id.tv_share_sina };
		// the labels and the title bar's texts read on the bright photo's blur: their colour against what is drawn at
		// their corner
		View window = a.getWindow().getDecorView();
		// The whole window is drawn once so every label's background can be sampled from the same
		// bitmap.
		Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(drawn));
		int[] labels = { R.id.share_to, buttons[0], buttons[1], buttons[2], buttons[3], R.id.titlebar_title, R.id.btn_back,
				R.id.btn_home, R.id.tv_save_done };
		for (int id : labels) {
			TextView label = (TextView) a.findViewById(id);
			int[] at = new int[2];
			label.getLocationInWindow(at);
			double text = luminance(label.getCurrentTextColor());
			// The pixel one in from the label's top-left corner stands for the background behind
			// its text.
			double back = luminance(drawn.getPixel(at[0] + 1, at[1] + 1));
			// Contrast ratio with a floor of 4.5. Example against the yellow (0.836): white text
			// gives 1.05 / 0.886 ≈ 1.19 and fails; black text gives 0.886 / 0.05 ≈ 17.7 and
			// passes.
			assertTrue((Math.max(text, back) + 0.05) / (Math.min(text, back) + 0.05) >= 4.5);
		}
		// The toast each button must leave, in button order: the first two share one resource, the
		// third is compared as literal text.
		String[] answers = { str(R.string.str_sns_wx_not_installed), str(R.string.str_sns_wx_not_installed),
				"QQ is not installed", str(R.string.str_sns_auth_canceled) };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(answers[i], SettingsTestSupport.latestToast());
			// Pausing and resuming between clicks brings the screen back to resumed before the
			// next button is tried.
			c.pause().resume();
		}
	}

	@Test
	public void savedVideoShowsItsFrameAndPlaysOnTap() throws Exception {
		File video = new File(Config.BAOPAI_DIR, "saved.mp4");
		video.getParentFile().mkdirs();
		Files.copy(new File("src/test/resources/com/dw/bcamera/mv/clip.mp4").toPath(), video.toPath());
		Activity a = start(video, true).get();
		assertEquals(View.GONE, a.findViewById(R.id.share_layout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.videoplay).getVisibility());
		assertNotNull(((ImageView) a.findViewById(R.id.iv_thumb)).getDrawable());
		// The zoom view holds the frame at the clip's full size, unlike the thumbnail.
		Bitmap frame = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.zoomIv)).getDrawable()).getBitmap();
		assertEquals(640, frame.getWidth()); // the clip's own size
		assertEquals(480, frame.getHeight());
		a.findViewById(R.id.iv_thumb).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(video), play.getData());
		assertEquals("video/*", play.getType());
	}

	@Test
	public void cancellingTheFamilyAppUpdateLeavesTheShareButtonsWorking() throws Exception {
		// the server turns the share to the family app on, and the phone has an old version of that app
		File data = Files.createTempDirectory("server").toFile();
		String json = new String(Files.readAllBytes(new File("stubs/server/server.json").toPath()), "UTF-8");
		// Only the qbb.share flag of the stub server's config is switched from 0 to 1 before it is
		// served from a temporary folder.
		Files.write(new File(data, "server.json").toPath(), json.replace("\"qbb.share\": 0", "\"qbb.share\": 1").getBytes("UTF-8"));
		ApiServer server = SettingsTestSupport.startServer(data);
		try {
			final Config config = BTEngine.singleton().getConfig();
			SettingsTestSupport.signIn();
			// await polls until the fetched config turns the share on, so the flag is in Config
			// before the finally block stops the server.
			BTEngine.singleton().getCommonMgr().remindUpdate();
			SettingsTestSupport.await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return config.isShare2QbbOpened();
				}
			});
		} finally {
			server.stop();
		}
		PackageInfo old = new PackageInfo();
		old.packageName = "com.dw.btime";
		// Installed into Robolectric's package manager, so the screen finds the family app present
		// but too old.
		old.versionCode = 100; // older than the share to it needs
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		File video = new File(Config.BAOPAI_DIR, "shared.mp4");
		video.getParentFile().mkdirs();
		Files.copy(new File("src/test/resources/com/dw/bcamera/mv/clip.mp4").toPath(), video.toPath());
		Activity a = start(video, true).get();
		// With the too-old version installed, the video share opens an update dialog instead of
		// sharing.
		Touch.tap(a.findViewById(R.id.tv_share_qbb6_video));
		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		Touch.tap(update.findViewById(R.id.btn_cancel));
		assertFalse(update.isShowing());
		Touch.tap(a.findViewById(R.id.tv_share_qbb6_video));
		// A new dialog on the second tap shows that cancelling left the share button working.
		assertNotSame(update, ShadowDialog.getLatestDialog()); // asked again
	}

	@Test
	public void homeReturnsToTheStartPageAndDropsTheTemporaryImages() throws Exception {
		// A photo in the cache folder stands for a temporary image that going home must delete.
		File temp = savedPhoto(Config.BCAMERA_CACHE_DIR);
		Activity a = start(savedPhoto(Config.BAOPAI_DIR), false).get();
		a.findViewById(R.id.btn_home).performClick();
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(BaoStartPageActivity_.class.getName(), home.getComponent().getClassName());
		// The start page is told, through the frome_save extra, that it is reached from the save
		// screen.
		assertTrue(home.getBooleanExtra("frome_save", false));
		// CLEAR_TOP brings back the existing start page and closes the screens above it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(a.isFinishing());
		// The temporary image must be deleted once home is tapped.
		assertFalse(temp.exists());
	}
}
