/*
 * Pins three rules in Utils: fitting a size into a box, restoring a zip's folder tree, and the age
 * text between two dates.
 */
package com.dw.bcamera.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fitInSizeKeepsAspectAndFillsOneSide() {
		// 3x4 into 600x400 is height-bound, scale 100 gives 300x400; 4000x2000 is width-bound,
		// scale 0.15 gives 600x300; a zero width yields 0x0 instead of a division error.
		assertArrayEquals(new int[] { 300, 400 }, Utils.getFitInSize(3, 4, 600, 400));
		assertArrayEquals(new int[] { 600, 300 }, Utils.getFitInSize(4000, 2000, 600, 400));
		assertArrayEquals(new int[] { 0, 0 }, Utils.getFitInSize(0, 4, 600, 400));
	}

	@Test
	public void unZipFileRestoresTheFolderTree() throws Exception {
		File zip = tmp.newFile("t.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// Entries sit in nested folders with no separate directory entries, so unZipFile must
		// create the parent folders itself. The destination is passed with a trailing slash.
		zos.putNextEntry(new ZipEntry("1000000000120000/mvlist"));
		zos.write("{}".getBytes("UTF-8"));
		zos.putNextEntry(new ZipEntry("1000000000120000/sub/a.png"));
		zos.write(new byte[] { 1, 2, 3 });
		zos.close();

		File dest = tmp.newFolder("mv");
		Utils.unZipFile(zip, dest.getPath() + "/");

		assertEquals("{}", new String(java.nio.file.Files.readAllBytes(new File(dest, "1000000000120000/mvlist").toPath()), "UTF-8"));
		assertEquals(3, new File(dest, "1000000000120000/sub/a.png").length());
	}

	@Test
	public void ageTextCountsYearsMonthsAndDays() {
		Calendar birth = Calendar.getInstance();
		// From 31 January 2024 to 2 March 2025: one year reaches 31 January 2025, one month
		// reaches the end of February, and 2 days remain. Equal dates give the birth text instead
		// of a zero age.
		birth.set(2024, Calendar.JANUARY, 31, 0, 0, 0);
		Calendar now = Calendar.getInstance();
		now.set(2025, Calendar.MARCH, 2, 12, 0, 0);
		android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		assertEquals("1岁1个月2天", Utils.formatInfo(ctx, birth.getTime(), now.getTime()));
		assertEquals("出生", Utils.formatInfo(ctx, now.getTime(), now.getTime()));
	}
}
