package com.dw.bcamera.photoeffect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.btime.server.ApiServer;
import com.dw.bcamera.Touch;
import com.dw.bcamera.engine.QbbMgr;
import com.dw.bcamera.sticker.StickerAddActivity_;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.widget.TextContainer;
import com.dw.bcamera.widget.TextContentListView;
import com.sydetor.videoclipper.lmcxm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static com.dw.bcamera.photoeffect.PhotoEditorTestSupport.await;
import static com.dw.bcamera.photoeffect.PhotoEditorTestSupport.awaitChange;
import static com.dw.bcamera.photoeffect.PhotoEditorTestSupport.field;
import static com.dw.bcamera.photoeffect.PhotoEditorTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo editor, started as the camera, the media picker and a partner app start it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorJobsTest {

	private File mPhoto;
	private ApiServer mServer;
	private ActivityController<BaoPhotoEffectActivity_> mController;
	private BaoPhotoEffectActivity_ mActivity;

	@Before
	public void setUp() throws Exception {
		mPhoto = PhotoEditorTestSupport.makePhoto();
		mServer = PhotoEditorTestSupport.startServer();
	}

	/**
	 * The editor is left before the server stops.
	 */
	@After
	public void tearDown() {
		if (mController != null) {
			PhotoEditorTestSupport.leave(mController);
		}
		mServer.stop();
	}

	private void start(Intent intent) throws Exception {
		mController = PhotoEditorTestSupport.startEditor(intent);
		mActivity = mController.get();
	}

	/** as the media picker starts it */
	private Intent pickerIntent() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaoPhotoEffectActivity_.class);
		intent.putExtra("filename", mPhoto.getAbsolutePath());
		return intent;
	}

	private Bitmap shown() throws Exception {
		return PhotoEditorTestSupport.shown(mActivity);
	}

	/**
	 * The 500 ms idle lets the UI settle after the new picture before the next step.
	 */
	private Bitmap awaitShownChange(Bitmap before) throws Exception {
		Bitmap now = awaitChange(mActivity, before);
		idle(500);
		return now;
	}

	private View view(int id) {
		return mActivity.findViewById(id);
	}

	private void click(int id) {
		assertTrue(view(id).performClick());
		idle(500);
	}

	/** a finger's tap at the view's place on the screen */
	private void tap(int id) {
		Touch.tap(view(id));
		idle(500);
	}

	private void clickItem(int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) view(listId);
		list.performItemClick(null, position, position);
		idle(500);
	}

	private void slide(int progress) {
		((SeekBar) view(R.id.sb_progress)).setProgress(progress);
		idle(200);
	}

	private void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * fx and fy are fractions of width and height, truncated to pixels; 1.0 would read past the
	 * last pixel.
	 */
	private static int red(Bitmap b, float fx, float fy) {
		return Color.red(b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * fy)));
	}

	@Test
	public void loadsAndShowsThePhoto() throws Exception {
		start(pickerIntent());
		Bitmap screen = shown();
		// The shown photo is 4:3, within 2 px.
		assertEquals(4 * screen.getHeight() / 3, screen.getWidth(), 2);
		// The photo's left half is bright red (skin) and its right half low in red (blue).
		assertTrue(red(screen, 0.25f, 0.5f) > 150 && red(screen, 0.75f, 0.5f) < 100);
		assertEquals(View.VISIBLE, view(R.id.renderView).getVisibility());

		// The whole window is drawn and written out as PNG, after the checks at the render view's
		// place.
		File png = new File("/tmp/b-photoeditor/photo_editor.png");
		png.getParentFile().mkdirs();
		View decor = mActivity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(shot);
		decor.draw(canvas);
		// the window shows the engine's picture where the render view lies
		int[] at = new int[2];
		view(R.id.renderView).getLocationInWindow(at);
		View render = view(R.id.renderView);
		assertTrue(Color.red(shot.getPixel(at[0] + render.getWidth() / 4, at[1] + render.getHeight() / 2)) > 150);
		assertTrue(Color.red(shot.getPixel(at[0] + render.getWidth() * 3 / 4, at[1] + render.getHeight() / 2)) < 100);
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void cameraPhotoIsBeautifiedAndSaved() throws Exception {
		Intent intent = pickerIntent();
		intent.putExtra("is_from_camera", true);
		start(intent);
		// A start from the camera turns one-key beauty on by itself.
		assertTrue((Boolean) field(mActivity, "oneKeyBeautyClicked"));
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The test passes once the engine has written a non-empty beautified file.
				Object path = field(com.dw.bcamera.template.BPhotoEngine.getInstance(-1), "beautifiedImagePath");
				return path != null && new File((String) path).length() > 0;
			}
		});
	}

	@Test
	public void partnerPhotoIsDownloadedAndBackReturnsItsInfo() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaoPhotoEffectActivity_.class);
		intent.putExtra("launch_type", 1);
		intent.putExtra("ext_info", "order-7");
		ArrayList<String> urls = new ArrayList<>();
		// The partner's photo is served by the test server.
		urls.add(mServer.getBaseUrl() + "/files/sticker/0500000000005701/0500000000005701.png");
		intent.putStringArrayListExtra("url_list", urls);
		start(intent);
		// The partner's ext_info is kept in QbbMgr.
		assertEquals("order-7", QbbMgr.getInstance().extraInfo);

		mActivity.onBackPressed();
		idle(500);
		// Back hands ext_info back to the partner with RESULT_CANCELED and closes the editor.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
		assertEquals("order-7", shadowOf(mActivity).getResultIntent().getStringExtra("ext_info"));
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void oneKeyBeautyAndSkinSlidersChangeThePhoto() throws Exception {
		start(pickerIntent());
		Bitmap plain = shown();
		click(R.id.onekey_beauty_layout);
		Bitmap beautified = awaitShownChange(plain);

		int[] sliders = {R.id.whitening_tv, R.id.smooth_tv, R.id.rosy_tv, R.id.jaundice_tv};
		Bitmap last = beautified;
		for (int id : sliders) {
			click(id);
			assertEquals(View.VISIBLE, view(R.id.rl_seekbar).getVisibility());
			// The slider jumps to the far side of 50, so every step changes the photo whatever its
			// start value.
			slide(((SeekBar) view(R.id.sb_progress)).getProgress() > 50 ? 5 : 95);
			last = awaitShownChange(last);
			click(R.id.iv_confirm);
			assertEquals(View.VISIBLE, view(R.id.beauty_item_view).getVisibility());
		}

		// last is reassigned in the loop, so the Callable below reads it through this array.
		finalLast[0] = last;
		click(R.id.smooth_tv);
		slide(((SeekBar) view(R.id.sb_progress)).getProgress() > 50 ? 5 : 95);
		awaitShownChange(last);
		click(R.id.iv_cancel);
		// Cancel, and later back, must bring back the photo as it was after the loop's last
		// confirm.
		Callable<Boolean> restored = new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return shown().sameAs(finalLast[0]);
			}
		};
		await(restored);
		// back while the jaundice slider is open restores it too
		click(R.id.jaundice_tv);
		slide(((SeekBar) view(R.id.sb_progress)).getProgress() > 50 ? 5 : 95);
		// Waits until the jaundice change shows before back is pressed.
		awaitShownChange(last);
		mActivity.onBackPressed();
		await(restored);
	}

	private final Bitmap[] finalLast = new Bitmap[1];

	@Test
	public void filterWithItsIntensity() throws Exception {
		start(pickerIntent());
		Bitmap plain = shown();
		click(R.id.btn_filter);
		assertEquals(View.VISIBLE, view(R.id.hlv_filter).getVisibility());
		AdapterView<?> list = (AdapterView<?>) view(R.id.hlv_filter);
		assertTrue(list.getAdapter().getCount() > 1);

		clickItem(R.id.hlv_filter, 1);
		Bitmap filtered = awaitShownChange(plain);
		// A second click on the selected filter opens its intensity slider.
		clickItem(R.id.hlv_filter, 1);
		assertEquals(View.VISIBLE, view(R.id.rl_seekbar).getVisibility());
		slide(20);
		awaitShownChange(filtered);
		click(R.id.iv_confirm);
		// Confirm stores the slider's value on the filter's item.
		assertEquals(20, ((java.util.List<com.dw.bcamera.template.ThemeDataNew>) field(mActivity, "filterList")).get(1).filterIntensity);
	}

	@Test
	public void downloadsAFilterFromTheServerAndAppliesIt() throws Exception {
		// Waits until the server's filter list is stored locally, so the list offers the
		// downloadable filter.
		BTEngine.singleton().getCommonMgr().loadFilterImageRes();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return FilterResDao.Instance().queryFilterData(5501) != null;
			}
		});
		start(pickerIntent());
		Bitmap plain = shown();
		Touch.tap(view(R.id.btn_filter));
		AdapterView<?> list = (AdapterView<?>) view(R.id.hlv_filter);
		int warm = 0;
		// Searches the list for the "Warm" filter; without one the search runs past the end and
		// throws.
		while (!"Warm".equals(((ThemeDataNew) list.getAdapter().getItem(warm)).title)) {
			warm++;
		}
		ThemeDataNew filter = (ThemeDataNew) list.getAdapter().getItem(warm);
		assertFalse(filter.isLocal);
		// Children are only the visible rows, so the index is shifted by the first visible
		// position.
		Touch.tap(list.getChildAt(warm - list.getFirstVisiblePosition()));
		awaitShownChange(plain);
		// Applying a filter that is not local downloads it first.
		assertTrue(filter.isLocal);
	}

	@Test
	public void downloadsAFrameFromTheServerAndAppliesIt() throws Exception {
		start(pickerIntent());
		Bitmap plain = shown();
		click(R.id.btn_frame);
		assertEquals(View.VISIBLE, view(R.id.hlv_frame).getVisibility());
		com.dw.bcamera.template.ThemeDataNew frame = (com.dw.bcamera.template.ThemeDataNew) ((AdapterView<?>) view(R.id.hlv_frame)).getAdapter().getItem(1);
		assertFalse(frame.isLocal);

		clickItem(R.id.hlv_frame, 1);
		Bitmap framed = awaitShownChange(plain);
		// the frame's white border shows round the photo
		assertEquals(Color.WHITE, framed.getPixel(4, framed.getHeight() / 2));
		assertTrue(frame.isLocal);
		// The framed photo stays 4:3, within 8.
		assertEquals(framed.getWidth() * 3, framed.getHeight() * 4, 8);
	}

	@Test
	public void heartFrameTextIsEditedAndItsDatePicked() throws Exception {
		start(pickerIntent());
		Bitmap plain = shown();
		click(R.id.btn_heart);
		clickItem(R.id.hlv_heart, 1);
		awaitShownChange(plain);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) view(R.id.layout_text_frame)).getChildCount() > 0;
			}
		});
		ArrayList<TextContainer> texts = new ArrayList<>();
		collect(view(R.id.layout_text_frame), texts);
		// Type 0 is the text box; the other container is the date.
		TextContainer text = texts.get(0).getType() == 0 ? texts.get(0) : texts.get(1);
		TextContainer date = texts.get(0).getType() == 0 ? texts.get(1) : texts.get(0);

		text.performClick();
		idle(500);
		Intent edit = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(TextEditActivity_.class.getName(), edit.getComponent().getClassName());
		assertEquals("I love you", edit.getStringExtra("heart_text"));
		// Pause, start the editor, then stop the photo editor: the order in which a new activity
		// covers an old one.
		mController.pause();
		ActivityController<TextEditActivity_> editor = Robolectric.buildActivity(TextEditActivity_.class, edit).setup();
		mController.stop();
		idle(500);
		EditText input = (EditText) editor.get().findViewById(R.id.et_heart);
		assertEquals("I love you", input.getText().toString());
		// the library's tabs and texts are on screen: a category's tab, then its first text, tapped at their places,
		// fill the box; the clear button at the box's corner empties it
		frames(editor.get(), 500);
		// The third tab of the indicator's strip, which must turn the pager to page 2.
		Touch.tap(((ViewGroup) ((ViewGroup) editor.get().findViewById(R.id.indicator)).getChildAt(0)).getChildAt(2));
		frames(editor.get(), 1000);
		ViewPager pager = (ViewPager) editor.get().findViewById(R.id.viewpager);
		assertEquals(2, pager.getCurrentItem());
		// The pager holds neighbouring pages too; the list is taken from the page whose tab is 2.
		ListView presets = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextContentListView page = (TextContentListView) pager.getChildAt(i);
			if (page.getCurTab() == 2) {
				presets = (ListView) page.findViewById(R.id.lv_heart_desc);
			}
		}
		Touch.tap(presets.getChildAt(0));
		idle(500);
		assertEquals(presets.getItemAtPosition(0), input.getText().toString());
		Touch.tap(editor.get().findViewById(R.id.iv_clear));
		assertEquals("", input.getText().toString());
		input.setText("Hello baby");
		assertTrue(editor.get().findViewById(R.id.btn_confirm).performClick());
		assertTrue(editor.get().isFinishing());
		// The return path in device order: the editor pauses, the photo editor restarts, gets the
		// result and resumes, then the editor is destroyed.
		editor.pause();
		mController.restart();
		shadowOf(mActivity).receiveResult(edit, shadowOf(editor.get()).getResultCode(), shadowOf(editor.get()).getResultIntent());
		mController.resume();
		editor.stop().destroy();
		idle(500);
		assertEquals("Hello baby", text.getContent());
		// back on the photo, the new text is seen on it
		assertTrue(seen(text));

		date.performClick();
		idle(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String before = date.getContent();
		dialog.findViewById(R.id.confirm_tv).performClick();
		idle(500);
		// Confirm stores the picked date in the engine's config, and the date box shows it in its
		// own format.
		assertTrue(BTEngine.singleton().getConfig().getPickDate() > 0);
		assertEquals(date.getDateFormat().format(new java.util.Date(BTEngine.singleton().getConfig().getPickDate())), date.getContent());
	}

	/** the view's window as the device draws its frame now, view animations at the frame's time */
	private static Bitmap window(View v) throws Exception {
		View window = v.getRootView();
		// The drawing time is set to now by reflection, so running animations are drawn at their
		// current step.
		Object info = field(window, "mAttachInfo");
		Field time = info.getClass().getDeclaredField("mDrawingTime");
		time.setAccessible(true);
		time.setLong(info, SystemClock.uptimeMillis());
		Bitmap all = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(all));
		return all;
	}

	/** draws the window's frames for the time, as the device does: scrolls that go on from frame to frame end */
	private static void frames(Activity a, long ms) throws Exception {
		// Draws every 50 ms, letting scrolls advance frame by frame.
		for (long t = 0; t < ms; t += 50) {
			window(a.getWindow().getDecorView());
			idle(50);
		}
	}

	/** where the view draws opaque pixels, the window shows them: nothing covers it */
	private static boolean seen(View v) throws Exception {
		Bitmap own = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(own));
		Bitmap all = window(v);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		int opaque = 0;
		int same = 0;
		for (int y = 0; y < own.getHeight(); y++) {
			for (int x = 0; x < own.getWidth(); x++) {
				if (Color.alpha(own.getPixel(x, y)) == 255) {
					opaque++;
					// Only the view's opaque pixels are compared; translucent ones blend with what
					// lies below.
					same += all.getPixel(at[0] + x, at[1] + y) == own.getPixel(x, y) ? 1 : 0;
				}
			}
		}
		// A view that draws nothing opaque does not count as seen.
		return opaque > 0 && same == opaque;
	}

	/**
	 * Collects TextContainers depth first, without looking inside a TextContainer.
	 */
	private static void collect(View v, ArrayList<TextContainer> out) {
		if (v instanceof TextContainer) {
			out.add((TextContainer) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void cropRotateAndFlipApplyOnConfirm() throws Exception {
		start(pickerIntent());
		click(R.id.btn_edit);
		clickItem(R.id.hlv_edit_item, 0);
		tap(R.id.iv_cancel_crop);
		assertEquals(View.VISIBLE, view(R.id.hlv_edit_item).getVisibility());
		assertTrue(seen(view(R.id.renderView)));
		clickItem(R.id.hlv_edit_item, 0);
		click(R.id.tv_rotate_choice);
		// The degree before the tap; settle waits until it has changed.
		int degree = (Integer) field(mActivity, "mCurRotateDegree");
		click(R.id.rotate_degree);
		settle("isRotating", "mCurRotateDegree", degree);
		// the turned preview is seen alone, on black: the photo under it shows nowhere beside it
		assertTrue(previewAlone());
		tap(R.id.iv_confirm_crop);
		// the view turns to 3:4 and the photo's skin-coloured left half is now on top
		awaitShown(b -> Math.abs(b.getWidth() * 4 - b.getHeight() * 3) <= 8 && red(b, 0.5f, 0.1f) > 150
				&& red(b, 0.5f, 0.9f) < 100);
		idle(500);

		clickItem(R.id.hlv_edit_item, 0);
		click(R.id.tv_rotate_choice);
		int flip = (Integer) field(mActivity, "mCurFlipType");
		click(R.id.rotate_flip_left_right);
		settle("isFliping", "mCurFlipType", flip);
		assertTrue(previewAlone());
		tap(R.id.iv_confirm_crop);
		// mirrored left to right as previewed: the skin stays on top, the blue half's gradient turns round
		awaitShown(b -> red(b, 0.5f, 0.1f) > 150 && red(b, 0.5f, 0.9f) < 100 && mirrored(b));
		idle(500);

		// a mosaic stroke on the turned and mirrored photo shows under the finger (the blue half's gradient)
		tapItem(5);
		Bitmap before = shown();
		View render = view(R.id.renderView);
		Touch.drag(render, render.getWidth() * 0.55f, render.getHeight() * 0.75f, render.getWidth() * 0.4f);
		Bitmap drawn = awaitShownChange(before);
		// Only the row's right half is compared, where the blue gradient is.
		assertFalse(row(drawn, 0.75f).equals(row(before, 0.75f)));
		tap(R.id.iv_cancel);

		tapItem(0);
		click(R.id.crop_ratio_1v1);
		// the 1:1 box shows the photo under it
		assertTrue(red(screen(), 0.5f, 0.25f) > 150);
		// the OK at the bottom right is the crop bar's, over the sliders' one: it crops
		tap(R.id.iv_confirm);
		awaitShown(b -> Math.abs(b.getWidth() - b.getHeight()) <= 2);
		Bitmap saved = save();
		assertEquals(saved.getWidth(), saved.getHeight(), 2);
		assertTrue(red(saved, 0.5f, 0.1f) > 150 && red(saved, 0.5f, 0.9f) < 100 && mirrored(saved));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void savedCropIsThePartInTheMovedBox() throws Exception {
		start(pickerIntent());
		click(R.id.btn_edit);
		tapItem(0);
		click(R.id.crop_ratio_1v1);
		// the square box dragged to the photo's right end keeps its right 300 of 400: a third skin, then blue
		View crop = view(R.id.crop_view);
		// Drags from the box's centre across half its width.
		Touch.drag(crop, crop.getWidth() / 2f, crop.getHeight() / 2f, crop.getWidth() / 2f);
		tap(R.id.iv_confirm);
		awaitShown(b -> Math.abs(b.getWidth() - b.getHeight()) <= 2);
		Bitmap saved = save();
		assertTrue(red(saved, 0.2f, 0.5f) > 150 && red(saved, 0.45f, 0.5f) < 100);
	}

	/** the photo area of the window as the device draws its frame now */
	private Bitmap screen() throws Exception {
		Bitmap all = window(view(R.id.displayContainer));
		View box = view(R.id.crop_image_bg);
		int[] at = new int[2];
		view(R.id.displayContainer).getLocationInWindow(at);
		// crop_image_bg's left and top are relative to displayContainer, so the container's window
		// place is added.
		return Bitmap.createBitmap(all, at[0] + box.getLeft(), at[1] + box.getTop(), box.getWidth(), box.getHeight());
	}

	/** the crop and rotate preview: the turned photo, skin on top, and black at the photo area's sides */
	private boolean previewAlone() throws Exception {
		Bitmap b = screen();
		int y = b.getHeight() / 2;
		// 4 px in from each side at mid-height must be pure black.
		return red(b, 0.5f, 0.25f) > 150 && b.getPixel(4, y) == Color.BLACK && b.getPixel(b.getWidth() - 5, y) == Color.BLACK;
	}

	/** the photo turned 90 and mirrored: the blue half below, its green rising to the right */
	private static boolean mirrored(Bitmap b) {
		// Compares green at 10% and 90% across, 90% down; the right must exceed the left by over
		// 100.
		int left = Color.green(b.getPixel(b.getWidth() / 10, b.getHeight() * 9 / 10));
		return Color.green(b.getPixel(b.getWidth() * 9 / 10, b.getHeight() * 9 / 10)) > left + 100;
	}

	/** the colour at the middle of the mark over an edit's name */
	private int mark(int position) {
		ViewGroup list = (ViewGroup) view(R.id.hlv_edit_item);
		// Index 1 of the compound drawables is the one above the text.
		Drawable d = ((TextView) list.getChildAt(position).findViewById(R.id.tv_title)).getCompoundDrawables()[1];
		Bitmap b = Bitmap.createBitmap(d.getBounds().width(), d.getBounds().height(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** a finger's tap on the edit list's item at its place */
	private void tapItem(int position) {
		AdapterView<?> list = (AdapterView<?>) view(R.id.hlv_edit_item);
		// Adjusted by the first visible position, as the list may be scrolled.
		Touch.tap(list.getChildAt(position - list.getFirstVisiblePosition()));
		idle(500);
	}

	/** waits until the photo on screen passes the check; a crop's new size has none drawn while the engine remakes it */
	private void awaitShown(final Predicate<Bitmap> check) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Bitmap b = shown();
				// shown() returns null while the engine remakes the picture; that counts as not
				// yet.
				return b != null && check.test(b);
			}
		});
	}

	/** waits until the edit task of the last tap has run, as a user's next tap comes after it */
	private void settle(final String busy, final String state, final int before) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both must hold: the busy flag is off and the state has moved from its value
				// before the tap.
				return !(Boolean) field(mActivity, busy) && (Integer) field(mActivity, state) != before;
			}
		});
	}

	@Test
	public void adjustSliderAppliesOnConfirmAndCancelRestores() throws Exception {
		start(pickerIntent());
		Bitmap plain = shown();
		plainRef[0] = plain;
		click(R.id.btn_edit);
		// the edits side by side show marks that tell them apart
		assertFalse(mark(0) == mark(1));
		clickItem(R.id.hlv_edit_item, 1);
		assertEquals(View.VISIBLE, view(R.id.rl_seekbar).getVisibility());
		slide(90);
		Bitmap bright = awaitShownChange(plain);
		// Raising the slider to 90 adds red to the blue half.
		assertTrue(red(bright, 0.75f, 0.5f) > red(plain, 0.75f, 0.5f));
		tap(R.id.iv_cancel);
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return shown().sameAs(plainRef[0]);
			}
		});
	}

	private final Bitmap[] plainRef = new Bitmap[1];

	/** confirms the open mosaic or focus tool by a tap on its OK and waits until the photo is drawn with it */
	private Bitmap confirmEffect() throws Exception {
		tap(R.id.iv_confirm);
		assertEquals(View.VISIBLE, view(R.id.hlv_edit_item).getVisibility());
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The tool's work is done once isPhotoEditorUsing is false.
				return !(Boolean) field(mActivity, "isPhotoEditorUsing");
			}
		});
		idle(500);
		return shown();
	}

	/** goes on to the sticker page, saves there and returns the saved photo */
	private Bitmap save() throws Exception {
		assertTrue(view(R.id.btn_next).performClick());
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Next starts the sticker page asynchronously, so the test waits for the start.
				return shadowOf(mActivity).peekNextStartedActivity() != null;
			}
		});
		ActivityController<StickerAddActivity_> page = Robolectric.buildActivity(StickerAddActivity_.class,
				shadowOf(mActivity).getNextStartedActivity()).setup();
		idle(500);
		assertTrue(page.get().findViewById(R.id.btn_save).performClick());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(page.get()).peekNextStartedActivity() != null;
			}
		});
		// The sticker page hands the saved file's path on as "filename" to the page it starts.
		Bitmap saved = BitmapFactory.decodeFile(shadowOf(page.get()).getNextStartedActivity().getStringExtra("filename"));
		page.pause().stop().destroy();
		return saved;
	}

	@Test
	public void mosaicAndFocusBlurApplyOnConfirm() throws Exception {
		start(pickerIntent());
		Bitmap plain = shown();
		click(R.id.btn_edit);
		clickItem(R.id.hlv_edit_item, 1);
		slide(90);
		awaitShownChange(plain);
		click(R.id.iv_confirm);
		// thin mosaic strokes across the skin/blue edge: above the middle kept by OK, below it dropped by cancel
		View render = view(R.id.renderView);
		Bitmap mosaic = null;
		// The first stroke, at 43% down, is confirmed; the second, at 57%, is cancelled.
		for (float y : new float[] {0.43f, 0.57f}) {
			// the mosaic item, tapped at its place, opens its tool: after the sliders' OK, then after a stroke's OK
			tapItem(5);
			assertEquals(View.GONE, view(R.id.hlv_edit_item).getVisibility());
			assertEquals(View.VISIBLE, view(R.id.rl_mosaic).getVisibility());
			tap(R.id.iv_circle1);
			assertTrue(view(R.id.iv_circle1).isSelected());
			Touch.drag(render, render.getWidth() * 0.3f, render.getHeight() * y, render.getWidth() * 0.4f);
			if (mosaic == null) {
				mosaic = confirmEffect();
			} else {
				tap(R.id.iv_cancel);
				assertEquals(View.VISIBLE, view(R.id.hlv_edit_item).getVisibility());
			}
			// the edit list is seen whole, nothing of the mosaic's bar over it
			assertTrue(seen(view(R.id.hlv_edit_item)));
		}

		// Item 6 is the focus blur, set by the slider.
		tapItem(6);
		assertEquals(View.VISIBLE, view(R.id.rl_seekbar).getVisibility());
		slide(90);
		assertFalse(confirmEffect().sameAs(mosaic));

		// the sticker page saves it: focus at the centre blurs the top of the skin/blue edge; the skin stays brighter
		Bitmap saved = save();
		// The left of the skin half stays bright; at 3% down the focus blur keeps red above 130.
		assertTrue(red(saved, 0.1f, 0.5f) > 240);
		assertTrue(red(saved, 0.5f, 0.03f) > 130);
		// the kept stroke's blocks mix skin and blue at the edge; where the dropped one went the skin stays
		assertTrue(red(saved, 0.49f, 0.43f) < 200 && red(saved, 0.49f, 0.57f) > 240);
	}

	@Test
	public void mosaicShowsUnderTheFingerAsItIsDrawn() throws Exception {
		start(pickerIntent());
		Touch.tap(view(R.id.btn_edit));
		clickItem(R.id.hlv_edit_item, 5);
		Bitmap before = shown();
		View render = view(R.id.renderView);
		Touch.drag(render, render.getWidth() * 0.55f, render.getHeight() / 2f, render.getWidth() * 0.4f);
		Bitmap drawn = awaitShownChange(before);
		// the blue half's gradient turns to blocks along the finger's way, and stays as it was away from it
		assertFalse(row(drawn, 0.5f).equals(row(before, 0.5f)));
		// The row 10% down lies off the stroke and must not change.
		assertEquals(row(before, 0.1f), row(drawn, 0.1f));
		// back closes the tool: the photo is as it was
		mActivity.onBackPressed();
		awaitShown(b -> b.sameAs(before));
	}

	/**
	 * The pixels of the right half of the row at fraction fy of the height.
	 */
	private static java.util.List<Integer> row(Bitmap b, float fy) {
		java.util.List<Integer> row = new ArrayList<>();
		for (int x = b.getWidth() / 2; x < b.getWidth(); x++) {
			row.add(b.getPixel(x, (int) (b.getHeight() * fy)));
		}
		return row;
	}

	@Test
	public void comparesWithTheOriginalWhileHeld() throws Exception {
		start(pickerIntent());
		click(R.id.onekey_beauty_layout);
		awaitShownChange(null);
		View compare = view(R.id.effect_compare);
		assertTrue(compare.isEnabled());
		// The original shows only while the compare button is held down.
		touch(compare, MotionEvent.ACTION_DOWN, 5, 5);
		idle(100);
		assertEquals(View.VISIBLE, view(R.id.compare_image_bg).getVisibility());
		touch(compare, MotionEvent.ACTION_UP, 5, 5);
		idle(100);
		assertEquals(View.GONE, view(R.id.compare_image_bg).getVisibility());
	}

	@Test
	public void nextGoesToTheStickerPageAndItsResultComesBack() throws Exception {
		Intent intent = pickerIntent();
		intent.putExtra("launch_type", 1);
		intent.putExtra("ext_info", "order-8");
		start(intent);
		click(R.id.btn_next);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mActivity).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(StickerAddActivity_.class.getName(), next.getComponent().getClassName());
		// The sticker page gets the photo's own path and the launch type.
		assertEquals(mPhoto.getAbsolutePath(), next.getStringExtra("filename"));
		assertEquals(1, next.getIntExtra("launch_type", -1));
		assertTrue(next.hasExtra("filedate"));

		// The sticker page's saved paths come back to the caller as "saved_path", with RESULT_OK.
		QbbMgr.getInstance().mSavedPathList = new ArrayList<>();
		QbbMgr.getInstance().mSavedPathList.add("/saved.jpg");
		shadowOf(mActivity).receiveResult(next, Activity.RESULT_OK, new Intent());
		idle(500);
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		assertEquals("/saved.jpg", shadowOf(mActivity).getResultIntent().getStringArrayListExtra("saved_path").get(0));
		assertTrue(mActivity.isFinishing());
	}
}
