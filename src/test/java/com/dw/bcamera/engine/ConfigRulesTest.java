/*
 * Checks BTEngine and Config under Robolectric, with BCameraApplication as the application. Two
 * tests write through the shared Config and read the value back through a new Config(ctx). This
 * shows the setting is stored outside the instance that wrote it.
 */
package com.dw.bcamera.engine;

import android.content.Context;

import com.dw.bcamera.BCameraApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = BCameraApplication.class)
public class ConfigRulesTest {

	@Test
	public void startBringsUpTheEngine() {
		BTEngine engine = BTEngine.singleton();
		assertNotNull(engine.getConfig());
		assertNotNull(engine.getCommonMgr());
		assertNotNull(engine.getDatabaseHelper());
		assertFalse(engine.isAuth());
	}

	@Test
	public void updateItemIsNeverNullAndOutlivesTheProcess() {
		Context ctx = RuntimeEnvironment.getApplication();
		Config config = BTEngine.singleton().getConfig();
		// Before anything is stored, the item is present with update time 0 rather than null.
		assertEquals(0, config.getUpdateVersionItem().getUpdateTime());

		UpdateVersionItem item = config.getUpdateVersionItem();
		item.setUpdateTime(1234L);
		item.setLastVersionCode(7);
		item.setHasNewVersion(true);
		item.setDownloadUrl("http://host.example/app.apk");
		config.setUpdateVersionItem(item);

		// A separate Config instance must read back all four fields set above.
		UpdateVersionItem read = new Config(ctx).getUpdateVersionItem();
		assertEquals(1234L, read.getUpdateTime());
		assertEquals(7, read.getLastVersionCode());
		assertTrue(read.isHasNewVersion());
		assertEquals("http://host.example/app.apk", read.getDownloadUrl());
	}

	@Test
	public void hostSettingIsAHostNameUntilSet() {
		Config config = BTEngine.singleton().getConfig();
		assertFalse(config.getHost(false).matches("https?://[0-9.]+(:\\d+)?"));
		config.setHost("http://localhost:8123");
		assertEquals("http://localhost:8123", new Config(RuntimeEnvironment.getApplication()).getHost(false));
	}

	@Test
	public void templateFoldersSitInTheTemplateFolder() {
		for (String dir : new String[] { Config.COMMON_DIR, Config.MV_DIR, Config.MUSIC_DIR, Config.MH_DIR,
				Config.FILTER_DIR, Config.PUZZLE_DIR, Config.STICKER_DIR, Config.HEART_DIR }) {
			// Drops the last path segment and compares what remains, so "X/y" must give
			// TEMPLATE_DIR as X.
			assertEquals(Config.TEMPLATE_DIR, dir.substring(0, dir.lastIndexOf('/')));
		}
	}
}
