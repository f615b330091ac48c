/*
 * Robolectric tests start MVActivity_ with intents shaped like those of the camera, the trim
 * screen and the media picker, then check the player, the timeline and the saved export. setUp
 * makes background tasks run inline, and tearDown undoes that. await polls a condition while
 * advancing the main looper, so work posted to the UI thread runs between checks. Engine state is
 * read by reflection through BVideoEngine.getInstance(launchType); tests pass -1 when the intent
 * carries -1 or no launch_type, and 2 when it carries 2. Tests that need served themes or music
 * call signInAndLoad first.
 */
package com.dw.bcamera.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.btime.server.ApiServer;
import com.dw.bcamera.SaveResultActivity_;
import com.dw.bcamera.Touch;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.QbbMgr;
import com.dw.bcamera.engine.dao.MVResDao;
import com.dw.bcamera.engine.dao.MusicTemplateDao;
import com.dw.bcamera.template.BVideoEngine;
import com.dw.bcamera.template.TMusicData;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcap.videoengine.TAssembler;
import com.dw.bcap.videoengine.TMediaKit;
import com.dw.bcap.videoengine.TPlayer;
import com.dw.bcap.videoengine.TProducer;
import com.dw.bcap.videoengine.TTimeline;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The MV screen's jobs, started as the camera, VideoTrimActivity and MediaPicker start it. */
@RunWith(RobolectricTestRunner.class)
public class MVJobsTest {
    /**
     * Set only by signInAndLoad, so it stays null in tests that never call it; tearDown checks for
     * that.
     */
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // Used as an Executor, Runnable::run runs each AndroidAnnotations background task on the
        // submitting thread, so its result exists as soon as the call returns.
        BackgroundExecutor.setExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
        // Restores the default pool so later test classes do not inherit inline execution.
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
    }

    /**
     * Checks the condition before anything else, so an already true condition returns at once.
     * Otherwise each round advances the main looper's clock by 50 ms, running the tasks due in
     * that span. It then sleeps 20 ms of real time so the engine's own threads can progress. The
     * test fails once 30 s have passed.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Recorded clips (3 s, 640x480), as the camera leaves them in its cache folder. */
    private static ArrayList<String> clips(int n) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        // All n entries are copies of one resource file under names VID_test0_90.mp4,
        // VID_test1_90.mp4 and so on. REPLACE_EXISTING lets a rerun overwrite the copies a
        // previous run left behind.
        File dir = new File(com.dw.bcamera.engine.Config.BCAMERA_CACHE_DIR);
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            File f = new File(dir, "VID_test" + i + "_90.mp4");
            Files.copy(new File("src/test/resources/com/dw/bcamera/mv/clip.mp4").toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            list.add(f.getPath());
        }
        return list;
    }

    private static Intent fromCamera() throws Exception {
        Intent it = new Intent();
        // Two clips, each with a 90 in the orientation list and a 0 in the front camera list. The
        // declared 6000 ms equals the two clips together and matches the duration check in
        // recordedClipsPlayAndTapPausesAndPlays.
        it.putExtra("key_from_camera", true);
        it.putStringArrayListExtra("key_video_list", clips(2));
        it.putIntegerArrayListExtra("key_video_orientation_list", new ArrayList<>(Arrays.asList(90, 90)));
        it.putIntegerArrayListExtra("key_front_camera", new ArrayList<>(Arrays.asList(0, 0)));
        it.putExtra("key_record_duration", 6000);
        it.putExtra("launch_type", -1);
        return it;
    }

    private static MVActivity_ startReady(Intent intent, final int launchType) throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible before
        // the wait begins.
        final MVActivity_ a = Robolectric.buildActivity(MVActivity_.class, intent).setup().get();
        // Ready means loading has ended, the engine has a player, and playback has moved past
        // position 0. The && stops before getPosition while player() is still null.
        await(() -> !a.isLoading && player(launchType) != null && player(launchType).getPosition() > 0);
        return a;
    }

    private static TPlayer player(int launchType) {
        // Reads the engine's private mPlayer field, which is null until the engine creates it.
        return ReflectionHelpers.getField(BVideoEngine.getInstance(launchType), "mPlayer");
    }

    private static TTimeline timeline(int launchType) {
        TAssembler as = ReflectionHelpers.getField(BVideoEngine.getInstance(launchType), "mVideoAssembler");
        return TTimeline.of(as);
    }

    /**
     * Compares each adapter item's title exactly; a missing title fails the test with that title
     * in the message.
     */
    private static int indexOf(HorizontalListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((ThemeDataNew) list.getAdapter().getItem(i)).title)) {
                return i;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private static void pick(final MVActivity_ a, int listId, int position) throws Exception {
        HorizontalListView list = (HorizontalListView) a.findViewById(listId);
        // The item view is passed as null and the id equals the position.
        list.performItemClick(null, position, position);
        // Runs the click handler's posted work first, so isLoading is already set when the wait
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !a.isLoading);
    }

    /** Starts the server stand-in and loads one kind of served resources, as the start page does. */
    private void signInAndLoad(Runnable load, Callable<Boolean> loaded) throws Exception {
        // The host must be set before doAuth, and clearing the token makes doAuth sign in afresh.
        // The load starts only after authentication succeeds.
        mServer = ApiServer.start(new File("stubs/server"));
        BTEngine.singleton().getConfig().setHost(mServer.getBaseUrl());
        BTEngine.singleton().getConfig().setToken(null);
        BTEngine.singleton().doAuth(RuntimeEnvironment.getApplication());
        await(() -> BTEngine.singleton().isAuth());
        load.run();
        await(loaded);
    }

    @Test
    public void noClipsShowsTheErrorAndCloses() {
        // An empty clip list is expected to toast "error = 0" and close the screen.
        Intent it = new Intent().putStringArrayListExtra("key_video_list", new ArrayList<String>());
        MVActivity_ a = Robolectric.buildActivity(MVActivity_.class, it).setup().get();
        // Runs the posted toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error = 0", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void recordedClipsPlayAndTapPausesAndPlays() throws Exception {
        MVActivity_ a = startReady(fromCamera(), -1);
        // Allows 300 ms of drift around the two 3 s clips.
        assertTrue(Math.abs(timeline(-1).getDuration() - 6000) < 300);

        // The first tap pauses playback: the play icon shows and the position stays fixed over 200
        // ms.
        a.findViewById(R.id.renderView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.playIcon).getVisibility());
        Thread.sleep(200);
        int paused = player(-1).getPosition();
        Thread.sleep(200);
        assertEquals(paused, player(-1).getPosition());

        // The second tap resumes playback: the icon hides and the position moves again.
        a.findViewById(R.id.renderView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.playIcon).getVisibility());
        Thread.sleep(200);
        assertTrue(player(-1).getPosition() != paused);
    }

    @Test
    public void mvThemeBringsItsMusicNoneClearsAndServedThemeDownloadsFirst() throws Exception {
        signInAndLoad(() -> BTEngine.singleton().getCommonMgr().loadMvRes(),
                () -> MVResDao.Instance().queryMVResList().size() >= 2);
        final MVActivity_ a = startReady(fromCamera(), -1);
        final HorizontalListView mvs = (HorizontalListView) a.findViewById(R.id.hlv_mv);

        // picked by a tap on its title, at its place
        int candy = indexOf(mvs, "Candy");
        // getChildAt counts only laid-out children, so the adapter index is shifted by the first
        // visible position. For example, item 7 with first visible 3 is child 4.
        Touch.tap(mvs.getChildAt(candy - mvs.getFirstVisiblePosition()).findViewById(R.id.text_list_item));
        // Gives the tap's delayed handling 400 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        await(() -> !a.isLoading);
        assertNotNull(timeline(-1).getFilter(0)); // the theme's own filter
        // The Candy theme preselects its music: Spring is first in the list and marked, and the
        // mix slider stands at 50.
        a.findViewById(R.id.iv_music).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView mine = (ListView) a.findViewById(R.id.music_lv);
        assertEquals("Spring", ((TMusicData) mine.getAdapter().getItem(0)).title);
        assertEquals(View.VISIBLE, mine.getAdapter().getView(0, null, mine).findViewById(R.id.select_iv).getVisibility());
        assertEquals(50, ((SeekBar) a.findViewById(R.id.music_adjust_sb)).getProgress());
        a.findViewById(R.id.music_select_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Position 0 is the entry with no theme, so the theme's filter is removed.
        pick(a, R.id.hlv_mv, 0);
        assertNull(timeline(-1).getFilter(0));

        final int sunny = indexOf(mvs, "Sunny");
        // Sunny is served and not yet on the device, so picking it first downloads it. The theme
        // is applied only after isLocal turns true.
        assertFalse(((ThemeDataNew) mvs.getAdapter().getItem(sunny)).isLocal);
        pick(a, R.id.hlv_mv, sunny);
        await(() -> ((ThemeDataNew) mvs.getAdapter().getItem(sunny)).isLocal);
        await(() -> !a.isLoading && timeline(-1).getFilter(0) != null); // and applied once downloaded
        // The download leaves an unpacked folder under MV_DIR and marks the DAO row with resId
        // 5001 as local.
        assertTrue(new File(com.dw.bcamera.engine.Config.MV_DIR, "1000000000125001").isDirectory());
        assertTrue(MVResDao.Instance().queryMVResList("resId", "5001").get(0).isLocal);
    }

    @Test
    public void aTapOnMoreMusicOpensTheServedList() throws Exception {
        MVActivity_ a = startReady(fromCamera(), -1);
        // Touch.tap is followed by no idle, so the More panel must become visible within the tap
        // itself.
        Touch.tap(a.findViewById(R.id.iv_music));
        Touch.tap(a.findViewById(R.id.music_more));
        assertEquals(View.VISIBLE, a.findViewById(R.id.music_more_full_view).getVisibility());
    }

    @Test
    public void videoFilterIsApplied() throws Exception {
        MVActivity_ a = startReady(fromCamera(), -1);
        a.findViewById(R.id.btn_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.hlv_filter).getVisibility());
        // No filter is set before the first pick; item 1 is the first real filter.
        assertNull(timeline(-1).getFilter(0));
        pick(a, R.id.hlv_filter, 1);
        assertNotNull(timeline(-1).getFilter(0));
    }

    @Test
    public void musicFromMineOrDownloadedFromMoreAndMixSlider() throws Exception {
        signInAndLoad(() -> {
            BTEngine.singleton().getCommonMgr().loadMvRes();
            BTEngine.singleton().getCommonMgr().loadMusicRes();
        }, () -> MVResDao.Instance().queryMVResList().size() >= 2
                && !MusicTemplateDao.Instance().queryMusicList("isPreset", "0").isEmpty());
        final MVActivity_ a = startReady(fromCamera(), -1);
        Touch.tap(a.findViewById(R.id.iv_music));
        assertEquals(View.VISIBLE, a.findViewById(R.id.music_view).getVisibility());

        ListView mine = (ListView) a.findViewById(R.id.music_lv);
        // No music frame exists until the first item of Mine is picked.
        assertNull(timeline(-1).getMusicFrame());
        mine.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !a.isLoading && timeline(-1).getMusicFrame() != null);

        a.findViewById(R.id.music_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.music_more_full_view).getVisibility());
        ListView more = (ListView) a.findViewById(R.id.music_full_lv);
        final TMusicData served = (TMusicData) more.getAdapter().getItem(0);
        assertFalse(served.isLocal);
        // The download button on the first served row writes the file and marks its DAO row as
        // local.
        more.getAdapter().getView(0, null, more).findViewById(R.id.download_tv).performClick();
        await(() -> MusicTemplateDao.Instance().queryMusicList("musicId", String.valueOf(served.musicId)).get(0).isLocal);
        assertTrue(new File(served.localPath).length() > 0);

        // the downloaded music, chosen from Mine, and the mix go into the export
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        int i = 0;
        while (!served.localPath.equals(((TMusicData) mine.getAdapter().getItem(i)).localPath)) {
            i++;
        }
        mine.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        ((SeekBar) a.findViewById(R.id.music_adjust_sb)).setProgress(30);
        await(() -> !a.isLoading && timeline(-1).getMainMixPercent() == 70);
        a.findViewById(R.id.music_select_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The music volume is expected to be 30 / 100 = 0.3.
        saveAndCheckMusic(a, served.localPath, 0.3f);
    }

    /** Saves, and checks that the export has the music file as a track of its length at the volume, the rest the clips'. */
    private static void saveAndCheckMusic(final MVActivity_ a, String mp3, float volume) throws Exception {
        Touch.tap(a.findViewById(R.id.btn_save));
        // The save is complete once the next activity is started; its filename extra is the
        // export.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        List<Track> tracks = MovieCreator.build(shadowOf(a).getNextStartedActivity().getStringExtra("filename")).getTracks();
        // Track 2 is the music and track 1 the clips' audio.
        Track music = tracks.get(2);
        // The duration in ms is units × 1000 / timescale. For example, 132300 units at 44100 give
        // 3000 ms, which must be within 50 ms of the timeline.
        assertEquals(timeline(-1).getDuration(), music.getDuration() * 1000 / music.getTrackMetaData().getTimescale(), 50);
        assertEquals(volume, music.getTrackMetaData().getVolume(), 0.01f);
        // The two volumes add up to 1, for example 0.3 for the music and 0.7 for the clips.
        assertEquals(1 - volume, tracks.get(1).getTrackMetaData().getVolume(), 0.01f);
        byte[] sample = new byte[(int) music.getSamples().get(10).getSize()];
        music.getSamples().get(10).asByteBuffer().get(sample);
        // ISO-8859-1 maps each byte to exactly one char. The substring search therefore proves
        // that sample 10's bytes occur unchanged in the mp3 file.
        String file = new String(Files.readAllBytes(new File(mp3).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(file.contains(new String(sample, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void chosenThemesMusicGoesIntoTheExportAtTheSlidersMix() throws Exception {
        final MVActivity_ a = startReady(fromCamera(), -1);
        pick(a, R.id.hlv_mv, indexOf((HorizontalListView) a.findViewById(R.id.hlv_mv), "Candy"));
        Touch.tap(a.findViewById(R.id.iv_music));
        SeekBar mix = (SeekBar) a.findViewById(R.id.music_adjust_sb);
        // Drags to 20% of the track width past the left padding, which should give a progress of
        // about 20, within 2.
        Touch.drag(mix, mix.getPaddingLeft() + (mix.getWidth() - mix.getPaddingLeft() - mix.getPaddingRight()) * 0.2f, mix.getHeight() / 2f, 0);
        assertEquals(20, mix.getProgress(), 2);
        await(() -> !a.isLoading);
        Touch.tap(a.findViewById(R.id.music_select_ok));
        // The expected file is the one the Candy theme keeps in its folder under MV_DIR, and the
        // expected volume is the slider's progress / 100.
        saveAndCheckMusic(a, com.dw.bcamera.engine.Config.MV_DIR + "/1000000000120000/spring.mp3", mix.getProgress() / 100f);
    }

    @Test
    public void saveWritesMp4BroadcastsAndOpensSaveResult() throws Exception {
        final MVActivity_ a = startReady(fromCamera(), -1);
        a.findViewById(R.id.btn_save).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);

        Intent next = shadowOf(a).getNextStartedActivity();
        // A camera export opens SaveResultActivity_ with the video flag set, a non-empty .mp4
        // file, and a uri extra equal to that file's file: Uri.
        assertEquals(SaveResultActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("key_is_video", false));
        File saved = new File(next.getStringExtra("filename"));
        assertTrue(saved.getName().endsWith(".mp4") && saved.length() > 0);
        assertEquals(Uri.fromFile(saved).toString(), next.getStringExtra("uri"));
        boolean broadcast = false;
        // Any one broadcast with action_video_saved satisfies the check.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcast |= "action_video_saved".equals(i.getAction());
        }
        assertTrue(broadcast);
    }

    @Test
    public void trimmedClipForOutsideCallerReturnsSavedFileFacts() throws Exception {
        Intent it = new Intent();
        it.putStringArrayListExtra("key_video_list", clips(1));
        // Launch type 2 with a trim of 2000 ms starting at 500 ms. The rect spans 480 × 480
        // pixels, from x = 80 to 560 and y = 0 to 480.
        it.putExtra("launch_type", 2);
        it.putExtra("key_trim_start", 500);
        it.putExtra("key_trim_duration", 2000);
        it.putExtra("key_trim_rect", new Rect(80, 0, 560, 480));
        final MVActivity_ a = startReady(it, 2);
        assertEquals(2000, timeline(2).getDuration());

        a.findViewById(R.id.btn_save).performClick();
        // Saving in this mode finishes with RESULT_OK instead of opening another screen. The file
        // facts go into QbbMgr's parallel lists at index 0.
        await(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        QbbMgr q = QbbMgr.getInstance();
        assertTrue(new File(q.mSavedPathList.get(0)).length() > 0);
        // The recorded duration must be within 100 ms of what TMediaKit measures in the saved
        // file.
        assertEquals(TMediaKit.getMediaInfo(q.mSavedPathList.get(0)).mDuration, q.mDurationList.get(0), 100);
        assertEquals(Integer.valueOf(640), q.mWidthList.get(0));
        assertEquals(Integer.valueOf(480), q.mHeightList.get(0));
        assertTrue(q.mCreateTimeList.get(0) > 0);
    }

    @Test
    public void startedAsMediaPickerStartsItWithoutTrimRect() throws Exception {
        Intent it = new Intent();
        ArrayList<String> one = clips(1);
        it.putStringArrayListExtra("key_video_list", one);
        // The picker's intent has a uri extra but no trim extras, so the whole 3 s clip is used,
        // within 150 ms.
        it.putExtra("uri", Uri.fromFile(new File(one.get(0))).toString());
        startReady(it, -1);
        assertTrue(Math.abs(timeline(-1).getDuration() - 3000) < 150);
    }

    @Test
    public void aFileThatIsNotAnMp4IsAnsweredAsUnreadableAndItsSaveFails() throws Exception {
        File text = new File(com.dw.bcamera.engine.Config.BCAMERA_CACHE_DIR, "notes.mp4");
        text.getParentFile().mkdirs();
        // Plain text saved under an .mp4 name.
        Files.write(text.toPath(), "milk, bread, eggs\n".getBytes(StandardCharsets.UTF_8));
        Intent it = new Intent().putStringArrayListExtra("key_video_list", new ArrayList<>(Arrays.asList(text.getPath())));
        it.putExtra("uri", Uri.fromFile(text).toString());
        final MVActivity_ a = Robolectric.buildActivity(MVActivity_.class, it).setup().get();
        // Only the player's existence is awaited, because position never moves for a file with
        // duration 0.
        await(() -> !a.isLoading && player(-1) != null);
        assertEquals(0, timeline(-1).getDuration());
        Touch.tap(a.findViewById(R.id.btn_save));
        // the engine's thread lives on and its export reports the error
        await(() -> BVideoEngine.getInstance(-1).vpp != null && BVideoEngine.getInstance(-1).vpp.status == TProducer.STATUS_ERROR);
        // A failed export starts no next screen.
        assertNull(shadowOf(a).peekNextStartedActivity());
    }
}
