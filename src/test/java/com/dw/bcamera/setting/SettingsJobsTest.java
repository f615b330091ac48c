/*
 * Robolectric tests of the settings screen, feedback, the about page with its update check and
 * policy link, and the H5 page. Each test starts a stub server through SettingsTestSupport and
 * stops it afterwards. Tests that talk to the server sign in first. mConfig is the engine
 * singleton's Config, so values the screens store can be read back from it directly. Toast text is
 * read with SettingsTestSupport.latestToast and compared with resolved resource strings.
 */
package com.dw.bcamera.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.btime.server.ApiServer;
import com.dw.bcamera.SettingsTestSupport;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sydetor.videoclipper.lmcxm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** Settings, feedback, about with the update check and the policy page, the H5 page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Deleted after each test; it holds the altered server data of the no-newer-version test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private ApiServer mServer;
	private Config mConfig;

	@Before
	public void setUp() throws Exception {
		mServer = SettingsTestSupport.startServer(new File("stubs/server"));
		mConfig = BTEngine.singleton().getConfig();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Resolves a string resource, filling in format arguments, as the screens do.
	 */
	private static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/**
	 * Advances the main looper's clock by ms, so messages posted with a delay of up to ms also
	 * run, not just those already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void beautyVoiceTogglePersistsInConfig() {
		Activity a = Robolectric.buildActivity(SettingActivity_.class).setup().get();
		// Two clicks must first flip and then restore the value, so the test holds whatever the
		// starting value is.
		boolean before = mConfig.isBeautyVoiceShow();
		a.findViewById(R.id.tg_beauty).performClick();
		assertEquals(!before, mConfig.isBeautyVoiceShow());
		a.findViewById(R.id.tg_beauty).performClick();
		assertEquals(before, mConfig.isBeautyVoiceShow());
	}

	@Test
	public void recommendOpensTheShareSheetAndEachTargetReachesAgencySNS() {
		Activity a = Robolectric.buildActivity(SettingActivity_.class).setup().get();
		View sheet = a.findViewById(R.id.st_sharepage);
		assertEquals(View.GONE, sheet.getVisibility());
		// targets and answers are parallel: the answer at index i is the toast expected after
		// tapping targets[i]. Both WeChat targets expect the same not-installed message.
		int[] targets = { R.id.share_wechat, R.id.share_wechat_timeline, R.id.share_qq, R.id.share_sina };
		String[] answers = { str(R.string.str_sns_wx_not_installed), str(R.string.str_sns_wx_not_installed),
				"QQ is not installed", str(R.string.str_sns_auth_canceled) };
		for (int i = 0; i < targets.length; i++) {
			// The sheet is reopened each round because every target tap must hide it again, as
			// checked at the end of the round.
			a.findViewById(R.id.st_recommend).performClick();
			// A full second lets delayed work, such as the sheet's show and hide, finish before
			// visibility is read.
			idle(1000);
			assertEquals(View.VISIBLE, sheet.getVisibility());
			a.findViewById(targets[i]).performClick();
			idle(1000);
			assertEquals(answers[i], SettingsTestSupport.latestToast());
			assertEquals(View.GONE, sheet.getVisibility());
		}
	}

	@Test
	public void feedbackAndAboutOpen() {
		Activity a = Robolectric.buildActivity(SettingActivity_.class).setup().get();
		a.findViewById(R.id.st_feedback).performClick();
		assertEquals(FeedbackActivity_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.st_about).performClick();
		assertEquals(AboutActivity_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackSendsTextAndContactToTheServerAndCloses() throws Exception {
		SettingsTestSupport.signIn();
		final Activity a = Robolectric.buildActivity(FeedbackActivity_.class).setup().get();
		((EditText) a.findViewById(R.id.et_contact)).setText("mum@example.com");
		((EditText) a.findViewById(R.id.et_feedback)).setText("Love the stickers");
		// Sending is asynchronous, and the activity finishes only after the reply, so the wait is
		// on isFinishing.
		a.findViewById(R.id.btn_send).performClick();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		});
		// Exactly one feedback must reach the server. Its text must end with the contact and the
		// message, each preceded by a percent sign; anything before that is not checked.
		assertEquals(1, mServer.getFeedbacks().size());
		assertTrue(mServer.getFeedbacks().get(0).getText().endsWith("%mum@example.com%Love the stickers"));
		assertEquals(str(R.string.str_feedback_succeed), SettingsTestSupport.latestToast());
		// A successful send also stores the contact in Config.
		assertEquals("mum@example.com", mConfig.getFeedbackContact());
	}

	@Test
	public void feedbackWithoutTextShowsTheTipAndSendsNothing() throws Exception {
		SettingsTestSupport.signIn();
		Activity a = Robolectric.buildActivity(FeedbackActivity_.class).setup().get();
		((EditText) a.findViewById(R.id.et_feedback)).setText("   ");
		a.findViewById(R.id.btn_send).performClick();
		// The sleep gives any background send time to happen before the looper runs, so the empty
		// feedback list shows that nothing was sent, not that nothing had arrived yet.
		Thread.sleep(300);
		idle(100);
		assertEquals(str(R.string.error_add_new_no_des), SettingsTestSupport.latestToast());
		assertTrue(mServer.getFeedbacks().isEmpty());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndOffersTheNewerServerVersion() throws Exception {
		SettingsTestSupport.signIn();
		Activity a = Robolectric.buildActivity(AboutActivity_.class).setup().get();
		// The current version is shown as the app's version name prefixed with "V" in the version
		// format string.
		assertEquals(str(R.string.str_cur_version, "V" + mConfig.getVersionName()),
				((android.widget.TextView) a.findViewById(R.id.tv_current_version)).getText().toString());
		a.findViewById(R.id.view_update).performClick();
		// This toast appears at once on the click, before the server answers.
		assertEquals(str(R.string.str_settings_update_info_1), SettingsTestSupport.latestToast());
		// The update dialog comes only after the server's answer, so the test waits for it to be
		// showing.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		List<String> texts = new ArrayList<>();
		// Gathers every text in the dialog's view tree. The version title comes from the stub
		// server's data, and the update-now label must be among the texts.
		SettingsTestSupport.collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
		assertTrue(texts.toString(), texts.contains("BCamera 1.1"));
		assertTrue(texts.contains(str(R.string.str_settings_update_now)));
		// A newer version also shows the update badge on the about page.
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_update_icon).getVisibility());
	}

	@Test
	public void aboutSaysSoWhenTheServerHasNoNewerVersion() throws Exception {
		// The default server is replaced by one whose data copy sets version.versionCode equal to
		// the app's own, so the server offers nothing newer.
		mServer.stop();
		File dir = mTmp.newFolder("server");
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/server.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		data.getAsJsonObject("version").addProperty("versionCode", mConfig.getVersionCode());
		Files.write(new File(dir, "server.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		mServer = SettingsTestSupport.startServer(dir);
		SettingsTestSupport.signIn();
		Activity a = Robolectric.buildActivity(AboutActivity_.class).setup().get();
		a.findViewById(R.id.view_update).performClick();
		// With nothing newer, the only answer is this toast, and no dialog is created at all.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return str(R.string.str_settings_update_info_2).equals(SettingsTestSupport.latestToast());
			}
		});
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void disclaimerOpensThePolicyPageInWebViewEx() {
		Activity a = Robolectric.buildActivity(AboutActivity_.class).setup().get();
		a.findViewById(R.id.tv_disclaimer).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(PolicyActivity.class.getName(), started.getComponent().getClassName());
		// The policy page is built from the exact intent the about page sent, so its extras decide
		// which page the WebView loads.
		Activity policy = Robolectric.buildActivity(PolicyActivity.class, started).setup().get();
		WebView web = (WebView) policy.findViewById(R.id.webview);
		assertEquals("http://static.example/baopai/cnt0/html/0/0/policy.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void h5PageLoadsItsUrlWhenTheNetworkIsUp() {
		// With the network state Robolectric provides by default, the page loads the URL given in
		// the "webview_url" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5PageActivity_.class);
		intent.putExtra("webview_url", Config.QBB6_DOWNLOAD_PAGE);
		Activity a = Robolectric.buildActivity(H5PageActivity_.class, intent).setup().get();
		assertEquals(Config.QBB6_DOWNLOAD_PAGE, shadowOf((WebView) a.findViewById(R.id.h5page)).getLastLoadedUrl());
	}

	@Test
	public void h5PageOfflineShowsTheNetworkError() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the page count as offline: it loads nothing and shows the
		// network error toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5PageActivity_.class);
		intent.putExtra("webview_url", Config.QBB6_DOWNLOAD_PAGE);
		Activity a = Robolectric.buildActivity(H5PageActivity_.class, intent).setup().get();
		assertNull(shadowOf((WebView) a.findViewById(R.id.h5page)).getLastLoadedUrl());
		assertEquals(str(R.string.err_network), SettingsTestSupport.latestToast());
	}
}
