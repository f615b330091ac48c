/*
 * Runs the app's network jobs end to end under Robolectric against an ApiServer started from a
 * folder of JSON files, with Config's host pointed at it and the token cleared before each test.
 * Tests call BTEngine's sign-in and CommonMgr loaders, then wait for the replies the engine's
 * message looper hands out, checking each reply's arg1 and what the DAOs or the server recorded.
 * listen appends every reply under a key to one shared list, and await polls a condition while
 * running the main looper's queued work. Most tests must sign in first, because calls made without
 * a token are refused. Some tests write a changed server.json or resource file into a temporary
 * folder and restart the server from it.
 */
package com.dw.bcamera.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;

import com.btime.baopai.common.model.FeedbackData;
import com.btime.baopai.common.model.UserContentData;
import com.btime.server.ApiServer;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.engine.dao.FontResDao;
import com.dw.bcamera.engine.dao.HeartResDao;
import com.dw.bcamera.engine.dao.MHResDao;
import com.dw.bcamera.engine.dao.MVResDao;
import com.dw.bcamera.engine.dao.MusicTemplateDao;
import com.dw.bcamera.engine.dao.PuzzleResDao;
import com.dw.bcamera.engine.dao.RemindUpdateDao;
import com.dw.bcamera.engine.dao.SpResDao;
import com.dw.bcamera.engine.dao.TextResDao;
import com.dw.bcamera.template.PresetInstallJobTest;
import com.dw.bcamera.template.TMusicData;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.template.V2ResData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud jobs against the server stand-in, through BTEngine, CommonMgr and DownloadFileThread. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

	/**
	 * Replaced when a test restarts the server, so tearDown stops whichever instance is current.
	 */
	private ApiServer mServer;
	private Config mConfig;
	/**
	 * Holds replies from every listen call of a test in arrival order, so indices and counts in
	 * the tests include earlier replies under other keys.
	 */
	private final List<Message> mMessages = Collections.synchronizedList(new ArrayList<Message>());

	@Before
	public void setUp() throws Exception {
		// The folder is resolved against the test's working directory.
		mServer = ApiServer.start(new File("stubs/server"));
		mConfig = BTEngine.singleton().getConfig();
		mConfig.setHost(mServer.getBaseUrl());
		// Each test starts signed out; callsNeedAToken depends on this.
		mConfig.setToken(null);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Collects the replies the message looper hands out under an API key. */
	private void listen(String api) {
		BTEngine.singleton().getMessageLooper().registerReceiver(api, new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				// Keeps a copy made with Message.obtain, so later reads of arg1 don't depend on
				// the delivered message object after the callback returns.
				mMessages.add(Message.obtain(msg));
			}
		});
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// After 30 seconds the assertion fails with "timed out" instead of the test hanging.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Work posted to the main looper runs only when the test idles it; without this,
			// replies queued there would never be delivered and every wait would time out.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void awaitMessages(final int count) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Uses >= because count is cumulative over every key this test listens to.
				return mMessages.size() >= count;
			}
		});
	}

	/** BTEngine.doAuth, until the /device reply is handled (the engine then takes the next sign-in) */
	private void signIn() throws Exception {
		// Sign-in replies go to this local list, not mMessages, so they never shift the indices
		// the tests assert on.
		final List<Message> device = new ArrayList<>();
		BTEngine.singleton().getMessageLooper().registerReceiver("/device", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				device.add(msg);
			}
		});
		BTEngine.singleton().doAuth(RuntimeEnvironment.getApplication());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits only for the /device reply, the last step of the sign-in.
				return !device.isEmpty();
			}
		});
	}

	@Test
	public void authStoresTheServedTokenThenSendsTheDevice() throws Exception {
		signIn();
		assertTrue(BTEngine.singleton().isAuth());
		// The served token is 32 characters long.
		assertEquals(32, mConfig.getToken().length());
		// Checks the first device record the server received.
		assertTrue(mServer.getDevices().get(0).containsKey("CPUInfo"));
		assertTrue(mServer.getDevices().get(0).containsKey("ScreenSize"));
	}

	@Test
	public void versionCheckOffersANewerVersionOnly() throws Exception {
		signIn();
		listen("/version-update");
		mConfig.setUpdateVersionItem(null);
		// Passes the app's own version code, so the reply decides whether the served version is
		// newer.
		BTEngine.singleton().getCommonMgr().checkAppVersion("baopai.android", mConfig.getVersionCode());
		awaitMessages(1);
		UpdateVersionItem item = mConfig.getUpdateVersionItem();
		assertTrue(item.isHasNewVersion());
		// The stub server offers version code 2, with the APK under /files/app.
		assertEquals(2, item.getLastVersionCode());
		assertEquals(mServer.getBaseUrl() + "/files/app/bcamera-2.apk", item.getDownloadUrl());

		// a server whose latest version is the app's own
		File dir = Files.createTempDirectory("server").toFile();
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/server.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		// The copied server.json now lists the app's own version code as the latest.
		data.getAsJsonObject("version").addProperty("versionCode", mConfig.getVersionCode());
		Files.write(new File(dir, "server.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		mServer.stop();
		mServer = ApiServer.start(dir);
		mConfig.setHost(mServer.getBaseUrl());
		// The new server did not issue the old token, so signInAgain drops it and signs in afresh.
		signInAgain();
		mConfig.setUpdateVersionItem(null);
		BTEngine.singleton().getCommonMgr().checkAppVersion("baopai.android", mConfig.getVersionCode());
		// Two replies in total: the first check's and this one's.
		awaitMessages(2);
		// The second reply, from the same-version server, still succeeds with arg1 0.
		assertEquals(0, mMessages.get(1).arg1);
		assertFalse(mConfig.getUpdateVersionItem().isHasNewVersion());
	}

	private void signInAgain() throws Exception {
		mConfig.setToken(null);
		signIn();
	}

	@Test
	public void remindUpdateThenEachLoaderFillsItsDao() throws Exception {
		signIn();
		listen("/remind-update");
		CommonMgr mgr = BTEngine.singleton().getCommonMgr();
		mgr.remindUpdate();
		awaitMessages(1);
		// The stub lists 9 kinds to update, and before any loader runs all 9 are marked as needing
		// one.
		assertEquals(9, RemindUpdateDao.Instance().queryAllRemindList().size());
		assertEquals(9, RemindUpdateDao.Instance().queryNeedUpdateList().size());

		loadAll(mgr);
		// After every loader has run, no kind is left needing an update, whether the DAO reports
		// that as null or as an empty list.
		assertTrue(RemindUpdateDao.Instance().queryNeedUpdateList() == null
				|| RemindUpdateDao.Instance().queryNeedUpdateList().isEmpty());

		assertEquals(3, MVResDao.Instance().queryMVResList().size());
		assertEquals(5101, MHResDao.Instance().queryMHResList().get(0).resId);
		assertEquals(6001, HeartResDao.Instance().queryHeartResList().get(0).resId);
		assertEquals(5, FilterResDao.Instance().queryFilterImageResList().size());
		assertEquals(4, FilterResDao.Instance().queryFilterVideoResList().size());
		assertEquals(1, FilterResDao.Instance().queryFilterData(5601).isVideoFilter);
		assertEquals("Tick", MusicTemplateDao.Instance().queryMusicList("musicId", "5401").get(0).title);
		assertEquals(2, SpResDao.Instance().querySpResList(601).size());
		List<String> texts = new ArrayList<>();
		for (V2ResData text : TextResDao.Instance().queryTextResList(801)) {
			texts.add(text.userDataText);
		}
		assertTrue(texts.contains("Happy birthday!") && texts.contains("Good morning"));
		assertEquals("Round", FontResDao.Instance().queryFontResList(801).title);
		assertEquals(3, PuzzleResDao.Instance().queryPuzzleResListByTypeAndWinCount(1, 2).size()); // 6101, 807, 843
		ThemeDataNew puzzle = PuzzleResDao.Instance().queryPuzzleResList("resId", "6101").get(0);
		assertEquals(2, puzzle.puzzleWinCount);
		assertEquals(mServer.getBaseUrl() + "/files/puzzle/2000000030002101.zip", puzzle.url);
	}

	/** every loader, until each /v2resource reply (after the one /remind-update reply) is handled */
	private void loadAll(CommonMgr mgr) throws Exception {
		listen("/v2resource");
		mgr.loadMvRes();
		mgr.loadMHRes();
		mgr.loadHeartRes();
		mgr.loadFilterImageRes();
		mgr.loadFilterVideoRes();
		mgr.loadMusicRes();
		mgr.loadStickerRes();
		mgr.loadTextTemplate();
		mgr.loadPuzzleRes();
		mgr.loadFontRes();
		awaitMessages(11);
		for (Message msg : mMessages) {
			assertEquals(0, msg.arg1);
		}
	}

	/** The presets the start page installs are listed by the server too, so a sync keeps them (local, with their files). */
	@Test
	public void presetsInstalledAtStartAreStillListedAfterASync() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The preset install writes into this folder, so it has to exist first.
		new File(Config.TEMPLATE_DIR).mkdirs();
		// Installs the start page presets before sign-in and sync, so the sync merges into
		// existing local rows.
		PresetInstallJobTest.loadLocalTemplate(ctx, ctx.getSharedPreferences("baopai", Context.MODE_PRIVATE));
		signIn();
		listen("/remind-update");
		CommonMgr mgr = BTEngine.singleton().getCommonMgr();
		mgr.remindUpdate();
		awaitMessages(1);
		loadAll(mgr);

		ThemeDataNew candy = MVResDao.Instance().queryMVResList("resId", "41").get(0);
		assertTrue(candy.isLocal && candy.theme != null && new File(candy.thumbPath).isFile());
		assertEquals(19, candy.musicId);
		assertEquals(3, MVResDao.Instance().queryMVResList().size());
		TMusicData spring = MusicTemplateDao.Instance().queryMusicList("musicId", "19").get(0);
		assertTrue(spring.isLocal && new File(spring.localPath).isFile());
		// These three preset filters must stay flagged as both image and video filters after the
		// merge, with their filter file still on disk.
		for (long id : new long[] { 30, 32, 29 }) {
			ThemeDataNew filter = FilterResDao.Instance().queryFilterData(id);
			assertTrue(filter.isImageFilter == 1 && filter.isVideoFilter == 1 && new File(filter.filter).isFile());
		}
		assertEquals(4, FilterResDao.Instance().queryFilterVideoResList().size());
		int local = 0;
		for (ThemeDataNew puzzle : PuzzleResDao.Instance().queryPuzzleResList()) {
			if (ThemeDataNew.isPuzzlePreset(puzzle.resId) && puzzle.isLocal && new File(puzzle.thumbPath).isFile()) {
				local++;
			}
		}
		// Counts puzzle presets that are still local with a thumbnail file on disk.
		assertEquals(11, local);
		assertTrue(FontResDao.Instance().queryFontResList(801).isLocal);
	}

	/** Filters served in two subdirectories are all kept: the second one's merge does not drop the first one's. */
	@Test
	public void resourcesServedInSeveralSubdirectoriesAreAllKept() throws Exception {
		File dir = Files.createTempDirectory("server").toFile();
		Files.copy(new File("stubs/server/server.json").toPath(), new File(dir, "server.json").toPath());
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/resources/5.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject root = data.getAsJsonObject("root");
		// Taking the list off root leaves the filters only under the subdirectories built below.
		JsonArray filters = root.remove("childrenResource").getAsJsonArray();
		JsonArray dirs = new JsonArray();
		// Two subdirectories, dirId 1051 and 1052: i = 0 takes entries 0 to 2, i = 1 takes 3 up to
		// min(size, 6), so with 5 filters they hold 3 and 2.
		for (int i = 0; i < 2; i++) {
			JsonObject sub = new JsonObject();
			sub.addProperty("dirId", 1051 + i);
			JsonArray part = new JsonArray();
			for (int j = i * 3; j < Math.min(filters.size(), i * 3 + 3); j++) {
				part.add(filters.get(j));			// 5501, 5502, 30 | 32, 29
			}
			sub.add("childrenResource", part);
			dirs.add(sub);
		}
		root.add("childrenDirectories", dirs);
		new File(dir, "resources").mkdirs();
		Files.write(new File(dir, "resources/5.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		mServer.stop();
		mServer = ApiServer.start(dir);
		mConfig.setHost(mServer.getBaseUrl());
		signIn();
		listen("/v2resource");
		BTEngine.singleton().getCommonMgr().loadFilterImageRes();
		awaitMessages(1);
		// All 5 filters remain, so the second subdirectory's merge kept the first one's 3.
		assertEquals(5, FilterResDao.Instance().queryFilterImageResList().size());
	}

	@Test
	public void feedbackAndTextReportArriveAsSent() throws Exception {
		signIn();
		listen("/feedback");
		listen("/user/content/create");
		FeedbackData feedback = new FeedbackData();
		feedback.setText("device%11001%me@example.com%the sticker list is empty");
		// Milliseconds are dropped so the equality check on the created time doesn't rely on them
		// surviving the round trip.
		Date created = new Date(System.currentTimeMillis() / 1000 * 1000);
		feedback.setCreatetime(created);
		BTEngine.singleton().getCommonMgr().addFeedback(feedback);
		UserContentData content = new UserContentData();
		content.setWenku("宝宝第一次走路");
		content.setType(8);
		BTEngine.singleton().getCommonMgr().reportTextContent(content);
		// One reply for the feedback and one for the text report.
		awaitMessages(2);

		assertEquals(0, mMessages.get(0).arg1);
		assertEquals(feedback.getText(), mServer.getFeedbacks().get(0).getText());
		assertEquals(created, mServer.getFeedbacks().get(0).getCreatetime());
		assertEquals("宝宝第一次走路", mServer.getUserContents().get(0).getWenku());
		assertEquals(8, (int) mServer.getUserContents().get(0).getType());
	}

	@Test
	public void downloadFileThreadSavesAServedTemplateZip() throws Exception {
		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "2000000030002101.zip");
		// -100 is not a status the listener is expected to report, so await can tell when the
		// callback has run.
		final int[] result = {-100};
		new DownloadFileThread(mServer.getBaseUrl() + "/files/puzzle/2000000030002101.zip", file.getAbsolutePath(), false,
				new DownloadFileThread.OnDownloadListener() {
					@Override
					public void onDownload(int status, Bitmap bitmap, String url, String filename) {
						result[0] = status;
					}

					@Override
					public void onProgress(String url, String filename, int downloaded, int total) {
					}
				}).start();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return result[0] != -100;
			}
		});
		assertEquals(ErrorCode.OK, result[0]);
		try (ZipFile zip = new ZipFile(file)) {
			assertNotNull(zip.getEntry("2000000030002101/mvlist"));
			assertNotNull(zip.getEntry("2000000030002101/2000000030002101.png"));
		}
		// The download leaves no ".tmp" file beside the saved zip.
		assertFalse(new File(file.getPath() + ".tmp").exists());
	}

	@Test
	public void callsNeedAToken() throws Exception {
		// No signIn here, so the token is still the null set in setUp.
		listen("/feedback");
		FeedbackData feedback = new FeedbackData();
		feedback.setText("no token");
		BTEngine.singleton().getCommonMgr().addFeedback(feedback);
		awaitMessages(1);
		assertEquals(1009, mMessages.get(0).arg1);			// TokenException: not sent at all

		listen("cmd_invalid_token");
		mConfig.setToken("not-issued-by-the-server");
		BTEngine.singleton().getCommonMgr().addFeedback(feedback);
		// Three replies so far: the refused one, then two more after the call with the bad token.
		awaitMessages(3);
		assertEquals(1008, mMessages.get(1).arg1);
		assertEquals(1008, mMessages.get(2).arg1);
		// Neither attempt stored a feedback on the server.
		assertTrue(mServer.getFeedbacks().isEmpty());
	}

	@Test
	public void aServerThatIsDownGivesTheNetworkErrorAndLaterCallsStillRun() throws Exception {
		signIn();
		listen("/remind-update");
		// The server is stopped before the call, so the call cannot reach it.
		mServer.stop();
		BTEngine.singleton().getCommonMgr().remindUpdate();
		awaitMessages(1);
		assertEquals(ErrorCode.NETWORK_ERROR, mMessages.get(0).arg1);

		mServer = ApiServer.start(new File("stubs/server"));
		// The restarted server gets its own base URL, so the host is set again before signing in.
		mConfig.setHost(mServer.getBaseUrl());
		signInAgain();
		BTEngine.singleton().getCommonMgr().remindUpdate();
		awaitMessages(2);
		assertEquals(0, mMessages.get(1).arg1);
		assertEquals(9, RemindUpdateDao.Instance().queryAllRemindList().size());
	}

	/** The fonts stored by a sync stay when the next font list can't be fetched. */
	@Test
	public void aFontListThatCannotBeFetchedKeepsTheStoredFonts() throws Exception {
		signIn();
		listen("/v2resource");
		// The first load stores the fonts that must survive the failed fetch below.
		BTEngine.singleton().getCommonMgr().loadFontRes();
		awaitMessages(1);
		mServer.stop();
		BTEngine.singleton().getCommonMgr().loadFontRes();
		awaitMessages(2);
		assertEquals(ErrorCode.NETWORK_ERROR, mMessages.get(1).arg1);
		assertEquals("Round", FontResDao.Instance().queryFontResList(801).title);
	}
}
