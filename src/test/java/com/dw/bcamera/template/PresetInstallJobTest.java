/*
 * Checks that the preset templates install into freshly emptied folders and get rows in their
 * DAOs. Before each test freshDataFolder deletes the template folder and recreates every resource
 * folder. loadLocalTemplate runs the watermark, common and MH checks unconditionally. Then, for
 * filters, music, MVs, fonts and puzzles, it acts only when that kind's check returns true: it
 * enumerates the installed folder through TemplateManager and inserts each entry with its preset
 * flag. The second test shows a repeat run installs nothing again, even after an installed file
 * was removed.
 */
package com.dw.bcamera.template;

import android.content.Context;
import android.content.SharedPreferences;

import com.dw.bcamera.BCameraApplication;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.engine.dao.FontResDao;
import com.dw.bcamera.engine.dao.MVResDao;
import com.dw.bcamera.engine.dao.MusicTemplateDao;
import com.dw.bcamera.engine.dao.PuzzleResDao;
import com.dw.bcamera.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The preset templates install on a fresh data folder (BaoStartPageActivity.loadLocalTemplate's calls). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = BCameraApplication.class)
public class PresetInstallJobTest {

	/**
	 * Application context and the "baopai" preferences, handed to every PresetResourceManager
	 * check.
	 */
	private Context mContext;
	private SharedPreferences mPrefs;

	@Before
	public void freshDataFolder() {
		mContext = RuntimeEnvironment.getApplication();
		mPrefs = mContext.getSharedPreferences("baopai", Context.MODE_PRIVATE);
		// Deleting then recreating each folder makes every test start from empty directories, so
		// the copies land in folders that exist.
		Utils.deleteFolder(new File(Config.TEMPLATE_DIR));
		for (String dir : new String[] { Config.TEMPLATE_DIR, Config.COMMON_DIR, Config.MV_DIR, Config.MUSIC_DIR,
				Config.MH_DIR, Config.FILTER_DIR, Config.STICKER_DIR, Config.HEART_DIR, Config.PUZZLE_DIR }) {
			new File(dir).mkdirs();
		}
	}

	/** the preset part of loadLocalTemplate, for a fresh database (also used by engine.CloudJobsTest) */
	public static void loadLocalTemplate(Context context, SharedPreferences prefs) {
		// These three checks return values that are ignored here; they only put files in place and
		// add no DAO rows.
		PresetResourceManager.checkResWaterMark(prefs, context);
		PresetResourceManager.checkResCommon(prefs, context);
		PresetResourceManager.checkResMH(prefs, context);
		// enumFilters fills TemplateManager's filter list from the folder, and that list is then
		// inserted row by row, so the enumeration must run before getFilterList.
		if (PresetResourceManager.checkResFilter(prefs, context)) {
			TemplateManager.enumFilters(Config.FILTER_DIR);
			for (ThemeDataNew data : TemplateManager.getFilterList()) {
				data.isPreset = ThemeDataNew.isFilterPreset(data.resId);
				FilterResDao.Instance().insert(data);
			}
		}
		if (PresetResourceManager.checkResMusic(prefs, context)) {
			TemplateManager.enumMusic(Config.MUSIC_DIR);
			for (TMusicData data : TemplateManager.getMusicList()) {
				data.isPreset = ThemeDataNew.isMusicPreset(data.musicId);
				MusicTemplateDao.Instance().insert(data);
			}
		}
		if (PresetResourceManager.checkResMV(prefs, context)) {
			TemplateManager.enumMVs(Config.MV_DIR);
			for (ThemeDataNew data : TemplateManager.getMVList()) {
				data.isPreset = ThemeDataNew.isMvPreset(data.resId);
				MVResDao.Instance().insert(data);
			}
		}
		if (PresetResourceManager.checkResFont(prefs, context)) {
			// Fonts are not enumerated from disk: one local, preset row is inserted for each id in
			// presetFontIds.
			for (long id : ThemeDataNew.presetFontIds) {
				TFontData font = new TFontData();
				font.resId = id;
				font.isLocal = true;
				font.isPreset = true;
				FontResDao.Instance().insert(font);
			}
		}
		if (PresetResourceManager.checkResPuzzle(prefs, context)) {
			TemplateManager.enumPuzzles(Config.PUZZLE_DIR);
			for (ThemeDataNew data : TemplateManager.getPuzzleList()) {
				data.isPreset = ThemeDataNew.isPuzzlePreset(data.resId);
				PuzzleResDao.Instance().insert(data);
			}
		}
	}

	@Test
	public void presetsAreCopiedUnzippedAndListed() {
		loadLocalTemplate(mContext, mPrefs);

		assertTrue(new File(PresetResourceManager.WATERMARK_PATH + "mvlist").isFile());
		assertTrue(new File(Config.COMMON_DIR + "/pianwei/mvlist").isFile());
		assertTrue(new File(Config.MUSIC_DIR + "/spring.mp3").length() > 0);
		assertTrue(new File(Config.MV_DIR + "/1000000000120000/mvlist").isFile());
		assertTrue(new File(Config.FILTER_DIR + "/0600000000000003/filter").isFile());
		assertTrue(new File(Config.PUZZLE_DIR + "/2000000030002001/mvlist").isFile());
		// A .zip left in the MV, filter or puzzle folder would mean an archive was not unpacked
		// and removed.
		for (String dir : new String[] { Config.MV_DIR, Config.FILTER_DIR, Config.PUZZLE_DIR }) {
			for (String name : new File(dir).list()) {
				assertFalse("zip left in " + dir, name.endsWith(".zip"));
			}
		}

		ArrayList<ThemeDataNew> filters = FilterResDao.Instance().queryFilterAllResList();
		// Each of the 3 filter rows must be a preset and point at a filter file that exists.
		assertEquals(3, filters.size());
		for (ThemeDataNew f : filters) {
			assertTrue(f.isPreset);
			assertTrue(new File(f.filter).isFile());
		}

		ArrayList<ThemeDataNew> mvs = MVResDao.Instance().queryMVResList();
		assertEquals(1, mvs.size());
		// The single MV must read back with resId 41 and title Candy. Its theme must survive the
		// round trip through the database.
		assertEquals(41, mvs.get(0).resId);
		assertEquals("Candy", mvs.get(0).title);
		assertNotNull("theme stored in the db", mvs.get(0).theme);

		ArrayList<TMusicData> music = MusicTemplateDao.Instance().queryMusicList();
		assertEquals(1, music.size());
		assertEquals(19, music.get(0).musicId);
		assertEquals("Spring", music.get(0).title);

		List<ThemeDataNew> puzzles = PuzzleResDao.Instance().queryPuzzleResList();
		// Of the 11 puzzle rows, exactly 2 are classic puzzles with two windows.
		assertEquals(11, puzzles.size());
		assertEquals(2, PuzzleResDao.Instance().queryPuzzleResListByTypeAndWinCount(
				ThemeDataNew.PUZZLE_TYPE_CLASSIC, 2).size());

		assertNotNull(FontResDao.Instance().queryFontResList(801));
	}

	@Test
	public void secondStartCopiesNothingAgain() {
		loadLocalTemplate(mContext, mPrefs);
		// Removing the installed mp3 after the first run shows that the second check does not look
		// at the files: checkResMusic stays false and the mp3 is not copied back.
		new File(Config.MUSIC_DIR + "/spring.mp3").delete();

		assertFalse(PresetResourceManager.checkResFilter(mPrefs, mContext));
		assertFalse(PresetResourceManager.checkResMusic(mPrefs, mContext));
		assertFalse(new File(Config.MUSIC_DIR + "/spring.mp3").exists());
	}
}
