/*
 * Robolectric tests, drawing with native graphics, of the sticker page reached from the photo
 * editor. setUp makes a photo, starts the stub server and turns the first-use cover off. open then
 * starts BaoPhotoEffectActivity_, taps next, and builds StickerAddActivity_ from the intent the
 * editor sends. add taps a cell of the bottom strip and waits until the sticker is downloaded and
 * shown as the newest StickerPage on the page. The tests move, zoom, flip, delete and edit
 * stickers, then compare saved JPEGs with what the screen shows. tearDown closes the sticker page,
 * then the editor, then the server.
 */
package com.dw.bcamera.sticker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.btime.server.ApiServer;
import com.dw.bcamera.SaveResultActivity_;
import com.dw.bcamera.SettingsTestSupport;
import com.dw.bcamera.Touch;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.dao.SpResDao;
import com.dw.bcamera.photoeffect.BaoPhotoEffectActivity_;
import com.dw.bcamera.photoeffect.PhotoEditorTestSupport;
import com.dw.bcamera.template.ThemeDataNew;
import com.sydetor.videoclipper.lmcxm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.dw.bcamera.photoeffect.PhotoEditorTestSupport.await;
import static com.dw.bcamera.photoeffect.PhotoEditorTestSupport.field;
import static com.dw.bcamera.photoeffect.PhotoEditorTestSupport.idle;
import static com.dw.bcamera.photoeffect.PhotoEditorTestSupport.middle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sticker page, started as the photo editor starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerJobsTest {

	private File mPhoto;
	private ApiServer mServer;
	private ActivityController<BaoPhotoEffectActivity_> mEditor;
	private ActivityController<StickerAddActivity_> mController;
	private StickerAddActivity_ mActivity;

	@Before
	public void setUp() throws Exception {
		mPhoto = PhotoEditorTestSupport.makePhoto();
		mServer = PhotoEditorTestSupport.startServer();
		// With the cover off, taps reach the stickers directly; only the text-sticker test turns
		// it on.
		BTEngine.singleton().getConfig().setStickerCoverShow(false);
	}

	@After
	public void tearDown() {
		// Controllers stay null when a test fails before open. The sticker page is torn down
		// before the editor, which started it.
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		if (mEditor != null) {
			PhotoEditorTestSupport.leave(mEditor);
		}
		mServer.stop();
	}

	/** opens the editor as the media picker does (or a partner app), and goes on with "next" */
	private void open(int launchType) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaoPhotoEffectActivity_.class);
		intent.putExtra("filename", mPhoto.getAbsolutePath());
		intent.putExtra("launch_type", launchType);
		mEditor = PhotoEditorTestSupport.startEditor(intent);
		// Next works asynchronously, so the test waits until the editor has started the sticker
		// page.
		final Activity editor = mEditor.get();
		assertTrue(editor.findViewById(R.id.btn_next).performClick());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(editor).peekNextStartedActivity() != null;
			}
		});
		mController = Robolectric.buildActivity(StickerAddActivity_.class, shadowOf(editor).getNextStartedActivity()).setup();
		mActivity = mController.get();
		// The strip is filled from data loaded after setup, so the test waits for at least one
		// item before any tap.
		await(new Callable<Boolean>() {
			public Boolean call() {
				AdapterView<?> list = (AdapterView<?>) view(R.id.hlv_sticker);
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		idle(500);
	}

	private View view(int id) {
		return mActivity.findViewById(id);
	}

	private ViewGroup page() {
		return (ViewGroup) view(R.id.sticker_add_page);
	}

	/** taps sticker i of the bottom strip and waits until it stands on the photo, downloaded */
	private StickerPage add(final int position) throws Exception {
		// The item is fetched before the click so its isLocal flag, set once the download ends,
		// can be polled. Stickers are appended to the page, so its last child is the one just
		// added.
		final ThemeDataNew data = (ThemeDataNew) ((AdapterView<?>) view(R.id.hlv_sticker)).getAdapter().getItem(position);
		((AdapterView<?>) view(R.id.hlv_sticker)).performItemClick(null, position, position);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return data.isLocal && page().getChildCount() > 0
						&& ((StickerPage) page().getChildAt(page().getChildCount() - 1)).stickerImg.getDrawable() != null;
			}
		});
		idle(500);
		return (StickerPage) page().getChildAt(page().getChildCount() - 1);
	}

	/**
	 * performClick returns true only when a listener handled the click, so a tab without one fails
	 * here.
	 */
	private void tab(int i) {
		assertTrue(((ViewGroup) view(R.id.ll_bottom_btn)).getChildAt(i).performClick());
		idle(500);
	}

	/** a finger put on the view's centre (screen coordinates) and drawn by dx, dy */
	private static void drag(View v, float dx, float dy) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle(300);
	}

	@Test
	public void stickerIsDownloadedAddedMovedZoomedFlippedAndDeleted() throws Exception {
		open(-1);
		ViewGroup tabs = (ViewGroup) view(R.id.ll_bottom_btn);
		// The stub data gives two category tabs, and the second holds two stickers.
		assertEquals(2, tabs.getChildCount());
		assertEquals("Words", ((Button) tabs.getChildAt(0).findViewById(R.id.item_btn)).getText().toString());
		assertEquals("Cute", ((Button) tabs.getChildAt(1).findViewById(R.id.item_btn)).getText().toString());
		tab(1);
		assertEquals(2, ((AdapterView<?>) view(R.id.hlv_sticker)).getAdapter().getCount());

		StickerPage sticker = add(0);
		// After the download, at least one of the first two rows the DAO returns for 601 must be
		// marked local.
		assertTrue(SpResDao.Instance().querySpResList(601).get(0).isLocal
				|| SpResDao.Instance().querySpResList(601).get(1).isLocal);

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sticker.stickerLayout.getLayoutParams();
		int left = lp.leftMargin;
		// Dragging the sticker body moves it, which changes its left margin.
		drag(sticker.stickerLayout, 40, 20);
		assertNotEquals(left, ((FrameLayout.LayoutParams) sticker.stickerLayout.getLayoutParams()).leftMargin);

		int width = sticker.displayLayout.getLayoutParams().width;
		// Dragging the zoom tag sideways must both resize and rotate the sticker.
		drag(sticker.zoomTag, 40, 0);
		assertNotEquals(width, sticker.displayLayout.getLayoutParams().width);
		assertNotEquals(0f, sticker.stickerLayout.getRotation());

		// the flip tag shows where the finger must find it
		assertEquals(255, Color.alpha(middle(sticker.flipTagH)));
		assertTrue(sticker.flipTagH.performClick());
		assertTrue(sticker.horiFlipped);
		// Deleting the only sticker leaves the page empty.
		assertTrue(sticker.deleteTag.performClick());
		idle(300);
		assertEquals(0, page().getChildCount());
	}

	@Test
	public void textAndDateStickersTakeTextAndDate() throws Exception {
		open(-1);
		assertEquals(2, ((AdapterView<?>) view(R.id.hlv_sticker)).getAdapter().getCount());
		// the first text sticker comes on the first-use cover, whose OK (tapped at its place) takes it away
		BTEngine.singleton().getConfig().setStickerCoverShow(true);
		((AdapterView<?>) view(R.id.hlv_sticker)).performItemClick(null, 0, 0);
		// The page is not read through add here, since the cover shows over it; the wait is on the
		// sticker container instead.
		await(() -> ((ViewGroup) view(R.id.sticker_container)).getChildCount() > 0);
		idle(500);
		Touch.tap(view(R.id.iv_confirm));
		assertEquals(View.GONE, view(R.id.layout_sticker_cover).getVisibility());
		StickerPage text = (StickerPage) page().getChildAt(0);
		// Opens the text input dialog. Its EditText is found in the dialog's view tree, and the OK
		// label is tapped through clickText.
		text.doTextClick();
		idle(300);
		Dialog input = ShadowDialog.getLatestDialog();
		EditText edit = SettingsTestSupport.find(input.getWindow().getDecorView(), EditText.class);
		edit.setText("Happy day");
		clickText(input.getWindow().getDecorView(), mActivity.getString(R.string.str_ok));
		assertEquals("Happy day", text.getStickerText());

		// The second sticker is a date sticker. Confirming the picker stores the chosen time in
		// Config, and the sticker then shows it as yyyy.MM.dd in the default time zone.
		StickerPage date = add(1);
		date.doTextClick();
		idle(300);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		picker.findViewById(R.id.confirm_tv).performClick();
		idle(300);
		long picked = BTEngine.singleton().getConfig().getPickDate();
		assertTrue(picked > 0);
		assertEquals(new java.text.SimpleDateFormat("yyyy.MM.dd").format(new java.util.Date(picked)), date.getStickerText());
	}

	/**
	 * Depth-first search of the view tree for a TextView, buttons included, whose text equals the
	 * given one. The first match is clicked, 300 ms are idled and true is returned; if nothing
	 * matches, false is returned and nothing is clicked.
	 */
	private static boolean clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
			idle(300);
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void moreShowsTheSubDirectoriesAndTheirStickers() throws Exception {
		open(-1);
		// The more panel's adapter has four rows, and only those that are SubDirectoryTitleLayout
		// give titles. Each row is built fresh with a null convertView.
		assertTrue(view(R.id.gridMoreLayout).performClick());
		idle(1000);
		assertEquals(View.VISIBLE, view(R.id.moreLayout).getVisibility());
		AdapterView<?> list = (AdapterView<?>) view(R.id.listMore);
		assertEquals(4, list.getAdapter().getCount());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof SubDirectoryTitleLayout) {
				titles.add(((SubDirectoryTitleLayout) row).subTitle.getText().toString());
			}
		}
		assertEquals("[Text, Pictures]", titles.toString());
	}

	@Test
	public void saveWritesTheJpegAndOpensTheResultPage() throws Exception {
		open(-1);
		add(0);
		// Saving works in the background, so the test waits until the result page is started.
		assertTrue(view(R.id.btn_save).performClick());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mActivity).peekNextStartedActivity() != null;
			}
		});
		Intent result = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(SaveResultActivity_.class.getName(), result.getComponent().getClassName());
		File saved = new File(result.getStringExtra("filename"));
		assertTrue(saved.length() > 0 && saved.getName().endsWith(".jpg"));
		assertEquals(android.net.Uri.fromFile(saved).toString(), result.getStringExtra("uri"));
		// launch_type comes through unchanged from open, and the watermark extra must be present.
		assertEquals(-1, result.getIntExtra("launch_type", 0));
		assertTrue(result.hasExtra("file_with_water_mark"));
		// the (green) sticker is drawn into the photo (skin-coloured there); the file is scanned and broadcast
		Bitmap out = BitmapFactory.decodeFile(saved.getPath());
		// The pixel is sampled at two fifths of the width and half the height; for a 600x800
		// output that is (240,400). Its green must exceed its red by more than 100.
		int p = out.getPixel(out.getWidth() * 2 / 5, out.getHeight() / 2);
		assertTrue(Color.green(p) > Color.red(p) + 100);
		// The last two broadcasts must be the media scan of the file followed by
		// "action_photo_saved", in that order.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 2).getAction());
		assertEquals("action_photo_saved", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void savedPhotoStacksTheStickersAsTheScreenShowsThem() throws Exception {
		open(-1);
		tab(1);
		add(0);
		// a tap beside the sticker lets it go, so that the next one is added over it, not in its place
		Touch.drag(page(), 4, 4, 0);
		StickerPage top = add(1);
		// the screen at the stickers' centre shows the one added last
		View window = mActivity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		int[] sticker = new int[2];
		int[] photo = new int[2];
		top.stickerImg.getLocationInWindow(sticker);
		view(R.id.renderView).getLocationInWindow(photo);
		float x = sticker[0] + top.stickerImg.getWidth() / 2f, y = sticker[1] + top.stickerImg.getHeight() / 2f;
		int shown = screen.getPixel((int) x, (int) y);

		Touch.tap(view(R.id.btn_save));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mActivity).peekNextStartedActivity() != null;
			}
		});
		Bitmap out = BitmapFactory.decodeFile(shadowOf(mActivity).getNextStartedActivity().getStringExtra("filename"));
		// The window point is mapped into the saved image by subtracting the render view's origin
		// and scaling by output size over view size. For x=300, an origin at 50, a view width of
		// 500 and an output width of 1000, the column is 250*1000/500=500.
		int saved = out.getPixel((int) ((x - photo[0]) * out.getWidth() / view(R.id.renderView).getWidth()),
				(int) ((y - photo[1]) * out.getHeight() / view(R.id.renderView).getHeight()));
		// Each channel may differ by up to 30, which allows for JPEG loss and scaling.
		assertEquals(Color.red(shown), Color.red(saved), 30);
		assertEquals(Color.green(shown), Color.green(saved), 30);
		assertEquals(Color.blue(shown), Color.blue(saved), 30);
	}

	@Test
	public void partnerSaveReturnsTheSavedPath() throws Exception {
		// Launch type 1 makes save finish with RESULT_OK instead of opening the result page. The
		// first entry of "saved_path" must name a non-empty file, with no sticker added.
		open(1);
		assertTrue(view(R.id.btn_save).performClick());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return mActivity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		String path = shadowOf(mActivity).getResultIntent().getStringArrayListExtra("saved_path").get(0);
		assertTrue(new File(path).length() > 0);
	}
}
