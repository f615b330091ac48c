/*
 * Checks CommonUtils' JPEG saving and box blur against a 40x20 picture whose left half is red and
 * right half blue, so rotation, mirroring and blurring can be read from where red ends up. saveJPG
 * returns a path that decode reads back, and reddish classifies a pixel with room for JPEG error.
 */
package com.dw.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dw.bcamera.engine.OutOfMemoryException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonUtilsRulesTest {

	/** 40x20 JPEG: left half red, right half blue */
	private static byte[] jpeg() {
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				b.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Reads the whole file and decodes it in memory; an I/O error becomes an AssertionError, so
	 * the test fails without declaring a checked exception.
	 */
	private static Bitmap decode(String path) {
		try {
			byte[] data = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean reddish(int c) {
		// Wide thresholds allow for JPEG shifting pure red and blue.
		return Color.red(c) > 150 && Color.blue(c) < 100;
	}

	@Test
	public void saveJpgRotatesTheCameraPicture() {
		// A 90 degree turn swaps the sides, so 40x20 becomes 20x40.
		Bitmap saved = decode(CommonUtils.saveJPG(jpeg(), 90, BitmapUtils.Direction.NONE));
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
		// turned clockwise: the left (red) half is now on top
		assertTrue(reddish(saved.getPixel(10, 5)));

		// the front camera's negative angle turns the same way as its positive remainder
		Bitmap neg = decode(CommonUtils.saveJPG(jpeg(), -270, BitmapUtils.Direction.NONE));
		assertTrue(reddish(neg.getPixel(10, 5)));
	}

	@Test
	public void saveJpgMirrorsTheFrontCameraPicture() {
		Bitmap saved = decode(CommonUtils.saveJPG(jpeg(), 0, BitmapUtils.Direction.HORIZONTAL));
		assertEquals(40, saved.getWidth());
		// Horizontal mirroring moves the red left half to the right, so x 35 is red and x 5 is
		// not.
		assertTrue(reddish(saved.getPixel(35, 10)));
		assertFalse(reddish(saved.getPixel(5, 10)));
	}

	@Test
	public void saveJpgGivesNullForDataThatIsNoPicture() {
		// Three bytes that no decoder accepts give null instead of a path.
		assertNull(CommonUtils.saveJPG(new byte[] { 1, 2, 3 }, 0, BitmapUtils.Direction.NONE));
	}

	@Test
	public void boxBlurSoftensAnEdge() throws OutOfMemoryException {
		Bitmap blurred = CommonUtils.BoxBlurFilter(BitmapFactory.decodeByteArray(jpeg(), 0, jpeg().length));
		assertEquals(40, blurred.getWidth());
		// At the seam x = 20 the blur mixes the halves, so both red and blue exceed 40, while x =
		// 0, far from the seam, stays red.
		int edge = blurred.getPixel(20, 10);
		assertTrue(Color.red(edge) > 40 && Color.blue(edge) > 40);
		assertTrue(reddish(blurred.getPixel(0, 10)));
	}
}
