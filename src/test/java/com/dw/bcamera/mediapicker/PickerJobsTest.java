/*
 * Starts MediaPicker with Robolectric under different intent extras and drives it through touch
 * events, back-key events and clicks. It checks the folder list, grid, selection bar, toasts, and
 * the intent the picker starts or returns. Media files are written under DCIM in external storage:
 * JPEGs are drawn by jpeg and videos are copied from src/test/resources by copy. setUp registers
 * MediaProviderStandin for the "media" authority so the picker's queries find these files. tap,
 * scroll, openFolder and start each end by idling the main looper, so posted work runs before the
 * next assertion.
 */
package com.dw.bcamera.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dw.bcamera.engine.Config;
import com.dw.bcamera.photoeffect.BaoPhotoEffectActivity_;
import com.dw.bcamera.photopuzzle.PuzzleTemplateActivity_;
import com.dw.bcamera.videotrim.VideoTrimActivity;
import com.dw.standin.MediaProviderStandin;
import com.sydetor.videoclipper.lmcxm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MediaPicker over the media store stand-in, started as the start page and the puzzle start it. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {

	private File mDcim;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaProviderStandin.class, "media");
		mDcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
	}

	/**
	 * Writes a 64x48 image filled with one colour as a JPEG at quality 90, creating parent
	 * folders. It returns the same file so callers can keep it.
	 */
	static File jpeg(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		OutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/**
	 * resource starts with '/' and is resolved against src/test/resources relative to the working
	 * directory. The bytes are copied in 8 KB chunks until read returns -1.
	 */
	static File copy(String resource, File file) throws Exception {
		file.getParentFile().mkdirs();
		InputStream in = new FileInputStream(new File("src/test/resources" + resource));
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
		return file;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A down and an up at the same point, 50 ms apart, so the view sees a tap rather than a drag.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A finger pressed on the view, moved dy slowly and held still before it lifts: a scroll with no fling. */
	private static void scroll(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		// Starts near the edge opposite to the move, 10 px in, so the whole dy stays inside the
		// view. A negative dy (finger moving up, content scrolling down) starts 10 px above the
		// bottom.
		float y = dy < 0 ? v.getHeight() - 10 : 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten equal steps 50 ms apart. For dy = -200 the finger is at y-20, y-40 and so on,
		// reaching y-200 at t+500.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		// The finger holds still from t+500 to t+800 before lifting at t+850, so the velocity at
		// the up event is near zero and no fling follows.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 850, MotionEvent.ACTION_UP, x, y + dy, 0));
		idle();
	}

	/** Draws the grid as the screen does until the cell's middle is no longer the grey of a thumbnail not yet loaded. */
	private static boolean shows(GridViewSpecial grid, int index) throws Exception {
		// The cell rect is in content coordinates. The canvas is shifted by -scrollY so the bitmap
		// matches the screen, and the pixel row is moved the same way. For scrollY 300 and a cell
		// centre at y 350, row 50 is read.
		Rect cell = grid.getCellRect(index);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Bitmap b = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.translate(0, -grid.getScrollY());
			grid.draw(c);
			// Color.DKGRAY is taken as the colour of a cell whose thumbnail has not been drawn
			// yet.
			if (b.getPixel(cell.centerX(), cell.centerY() - grid.getScrollY()) != Color.DKGRAY) {
				return true;
			}
			idle();
			Thread.sleep(20);
		}
		// Returns false after 10 seconds instead of throwing, so the caller's assertTrue reports
		// the failure.
		return false;
	}

	/** Taps the middle of a grid cell. */
	private static void tapCell(Activity a, int index) {
		GridViewSpecial grid = (GridViewSpecial) a.findViewById(R.id.grid);
		Rect cell = grid.getCellRect(index);
		// Taps a quarter of the way in from the left, away from the top-right preview corner that
		// tapPreviewCorner uses.
		tap(grid, cell.left + cell.width() / 4, cell.centerY());
	}

	/** Taps the preview corner of a grid cell. */
	private static void tapPreviewCorner(Activity a, int index) {
		GridViewSpecial grid = (GridViewSpecial) a.findViewById(R.id.grid);
		Rect cell = grid.getCellRect(index);
		// 2 px in from the cell's top-right corner.
		tap(grid, cell.right - 2, cell.top + 2);
	}

	private static void openFolder(Activity a, String name) {
		FolderListView folders = (FolderListView) a.findViewById(R.id.folder_list);
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			// Matches on the folder's mName. The item click passes a null view and the position as
			// both position and id.
			if (name.equals(((FolderListView.Folder) folders.getAdapter().getItem(i)).mName)) {
				folders.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Fails rather than leaving the picker on the wrong screen.
		throw new AssertionError("no folder " + name);
	}

	private static Activity start(Intent intent) {
		// setup() takes the activity through its start-up lifecycle before the looper is idled.
		Activity a = Robolectric.buildActivity(MediaPicker.class, intent).setup().get();
		idle();
		return a;
	}

	@Test
	public void pickVideoRefusesTooShortAndOpensTrimWithTheLimits() throws Exception {
		// One clip that is too short and one six-second video, each in its own folder, plus a
		// photo folder that video mode must leave out.
		File shortVideo = copy("/com/dw/bcap/clip.mp4", new File(mDcim, "Short/short.mp4"));
		File good = copy("/com/dw/bcamera/videotrim/trim6s.mp4", new File(mDcim, "Camera/good.mp4"));
		jpeg(new File(mDcim, "Photos/p.jpg"), Color.RED);

		Activity a = start(new Intent().putExtra("sel_video", true).putExtra("multi_sel", false));
		FolderListView folders = (FolderListView) a.findViewById(R.id.folder_list);
		// With sel_video set, the Photos folder is not listed.
		assertEquals("only the folders holding videos", 2, folders.getAdapter().getCount());

		openFolder(a, "Short");
		assertEquals(View.VISIBLE, a.findViewById(R.id.gallery).getVisibility());
		tapCell(a, 0);
		// Refusal is a toast, and no activity is started.
		assertEquals(a.getString(R.string.err_video_time_tooshort), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Back from the grid returns to the folder list.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, folders.getVisibility());
		openFolder(a, "Camera");
		tapCell(a, 0);
		Intent trim = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoTrimActivity.class.getName(), trim.getComponent().getClassName());
		assertEquals(good.getAbsolutePath(), trim.getStringExtra("input_file"));
		assertEquals(Config.getCaptureTempPath(), trim.getStringExtra("output_path"));
		// The trim intent carries the picked file, the capture temp path and positive duration and
		// size limits.
		assertTrue(trim.getIntExtra("max_duration", 0) > 0);
		assertTrue(trim.getIntExtra("max_width", 0) > 0 && trim.getIntExtra("max_height", 0) > 0);
		// The refused clip is left on disk.
		assertTrue(shortVideo.exists());
	}

	@Test
	public void thumbnailsScrolledFarPastShowAgainOnTheWayBack() throws Exception {
		for (int i = 0; i < 140; i++) {
			jpeg(new File(mDcim, "Many/p" + i + ".jpg"), Color.RED);
		}
		Activity a = start(new Intent().putExtra("multi_sel", false).putExtra("max_photos", 1)
				.putExtra("min_photos", 1).putExtra("is_puzzle", false));
		GridViewSpecial grid = (GridViewSpecial) a.findViewById(R.id.grid);
		assertTrue(shows(grid, 0));
		// down to the last photo, each screen shown, more of them than the thumbnail cache holds, then back up
		int last = -1;
		// Stops once a scroll no longer changes scrollY, which happens at the end of the list.
		while (grid.getScrollY() != last) {
			last = grid.getScrollY();
			// A negative dy moves the finger up, scrolling the grid down by half a screen.
			scroll(grid, -grid.getHeight() / 2f);
			for (int i = 0; i < 140; i++) {
				Rect cell = grid.getCellRect(i);
				// Only cells lying wholly inside the visible band are checked.
				if (cell.top >= grid.getScrollY() && cell.bottom <= grid.getScrollY() + grid.getHeight()) {
					assertTrue(shows(grid, i));
				}
			}
		}
		// Scrolls back up half a screen at a time until the top is reached.
		while (grid.getScrollY() > 0) {
			scroll(grid, grid.getHeight() / 2f);
		}
		// The first cell must draw its thumbnail again after the long scroll down.
		assertTrue(shows(grid, 0));
	}

	@Test
	public void pickOnePhotoOpensThePhotoEditor() throws Exception {
		File photo = jpeg(new File(mDcim, "Camera/one.jpg"), Color.BLUE);
		Activity a = start(new Intent().putExtra("multi_sel", false).putExtra("max_photos", 1)
				.putExtra("min_photos", 1).putExtra("is_puzzle", false));
		// one folder: the picker shows its grid at once
		assertEquals(View.VISIBLE, a.findViewById(R.id.gallery).getVisibility());
		tapCell(a, 0);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(BaoPhotoEffectActivity_.class.getName(), edit.getComponent().getClassName());
		assertEquals(photo.getAbsolutePath(), edit.getStringExtra("filename"));
		assertTrue(edit.getStringExtra("uri").startsWith("content://media/external/images/media/"));
	}

	@Test
	public void pickPhotosForAPuzzle() throws Exception {
		File[] photos = new File[3];
		for (int i = 0; i < 3; i++) {
			photos[i] = jpeg(new File(mDcim, "Camera/p" + i + ".jpg"), Color.rgb(80 * i, 0, 0));
			// Modified times one second apart fix the order. The grid shows the newest first, so
			// cell 0 is p2, cell 1 is p1 and cell 2 is p0.
			photos[i].setLastModified(1000000000000L + i * 1000);
		}
		Activity a = start(new Intent().putExtra("multi_sel", true).putExtra("max_photos", 9)
				.putExtra("min_photos", 2).putExtra("is_puzzle", true));
		ViewGroup selected = (ViewGroup) a.findViewById(R.id.selected_thumbs);
		TextView tip = (TextView) a.findViewById(R.id.selected_tip);

		tapCell(a, 0); // newest first: p2
		assertEquals(1, selected.getChildCount());
		// The tip shows the count chosen against max_photos, here 1 of 9.
		assertEquals(a.getString(R.string.str_media_picker_selected_tip, 1, 9), tip.getText().toString());

		a.findViewById(R.id.select_ok).performClick();
		// One photo is below min_photos 2, so OK only shows a toast and starts nothing.
		assertEquals(a.getString(R.string.str_media_picker_select_min_tip, 2), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// preview p1 in the pager and add it from there
		tapPreviewCorner(a, 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.largre_view).getVisibility());
		// The pager opens on the same index as the tapped cell, which is p1.
		assertEquals(1, ((android.support.v4.view.ViewPager) a.findViewById(R.id.largre_view)).getCurrentItem());
		a.findViewById(R.id.add_iv).performClick();
		assertEquals(2, selected.getChildCount());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back closes the pager without undoing the add.
		assertEquals(View.GONE, a.findViewById(R.id.largre_view).getVisibility());

		// a tap on a chosen thumb removes it
		selected.getChildAt(0).performClick();
		assertEquals(1, selected.getChildCount());
		// With p2 removed, the selection is p1, and tapping cell 2 adds p0.
		tapCell(a, 2);

		a.findViewById(R.id.select_ok).performClick();
		Intent template = shadowOf(a).getNextStartedActivity();
		assertEquals(PuzzleTemplateActivity_.class.getName(), template.getComponent().getClassName());
		ArrayList<String> files = template.getStringArrayListExtra("puzzle_file_list");
		// Compared as sets, so the order of the list is not asserted.
		assertEquals(new HashSet<String>(Arrays.asList(photos[1].getAbsolutePath(), photos[0].getAbsolutePath())),
				new HashSet<String>(files));

		// the template picker hands back the list with a photo replaced in the puzzle
		File other = jpeg(new File(mDcim, "Camera/other.jpg"), Color.GREEN);
		ArrayList<String> back = new ArrayList<String>(files);
		// The returned list has its first path swapped for a new photo.
		back.set(0, other.getAbsolutePath());
		shadowOf(a).receiveResult(template, Activity.RESULT_OK, new Intent().putStringArrayListExtra("puzzle_file_list", back));
		a.findViewById(R.id.select_ok).performClick();
		// Pressing OK again starts the template picker with exactly the returned list, in the same
		// order.
		assertEquals(back, shadowOf(a).getNextStartedActivity().getStringArrayListExtra("puzzle_file_list"));
	}

	@Test
	public void pickAReplacementPhotoReturnsItsFile() throws Exception {
		File photo = jpeg(new File(mDcim, "Camera/new.jpg"), Color.YELLOW);
		Activity a = start(new Intent().putExtra("multi_sel", false).putExtra("max_photos", 1)
				.putExtra("min_photos", 1).putExtra("is_puzzle_change_image", true));
		tapCell(a, 0);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(photo.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("filename"));
	}
}
