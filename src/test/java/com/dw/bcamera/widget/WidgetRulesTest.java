/*
 * Pins the behaviour of shared widgets against a bare Activity: TitleBar tools, ScrollLayout
 * paging, HorizontalListView scrolling and taps, MessageDialog buttons, and BTDatePickerDialog.
 * Each test hangs listeners that append a label to mCalls, drives the widget with clicks,
 * synthetic touches or scroll calls, and advances the main looper with idle. It then compares the
 * list's text, which checks both which callbacks fired and their order. JUnit makes a new instance
 * per test, so mCalls starts empty each time.
 */
package com.dw.bcamera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.sydetor.videoclipper.lmcxm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules the screens rest on in their shared widgets: title bar tools, paging, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	private Activity mActivity;
	/**
	 * Records callback labels in arrival order; asserted as text through toString, for example
	 * "[back, next, cancel]".
	 */
	private final List<String> mCalls = new ArrayList<String>();

	@Before
	public void setUp() {
		// setup takes the Activity to the resumed state, so it has a window for setContentView and
		// for the dialogs.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Moves the paused main looper's clock forward by ms and runs what falls due, which lets
	 * scroll animations, dialog showing and wheel settling complete.
	 */
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void titleBarToolsCallTheirListeners() {
		TitleBar bar = new TitleBar(mActivity);
		bar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {
			@Override
			public void onBackBao(View v) {
				mCalls.add("back");
			}
		});
		bar.setOnNextBaoListener(new TitleBar.OnNextBaoListener() {
			@Override
			public void onNextBao(View v) {
				mCalls.add("next");
			}
		});
		bar.setOnCancelBaoListener(new TitleBar.OnCancelBaoListener() {
			@Override
			public void onCancelBao(View v) {
				mCalls.add("cancel");
			}
		});

		bar.setLeftTool(101);
		// setRightTool returns the view it built, which carries the given label and answers clicks
		// through the next listener.
		View next = bar.setRightTool(100, "Next");
		assertEquals("Next", ((TextView) next).getText().toString());
		bar.findViewById(R.id.btn_back).performClick();
		next.performClick();

		// a new left tool replaces the old one: only the new kind answers
		TextView close = (TextView) bar.setLeftTool(103);
		assertNull(bar.findViewById(R.id.btn_back));
		close.performClick();
		// One call per click, in click order.
		assertEquals("[back, next, cancel]", mCalls.toString());

		// showTool finds the tool by its kind and switches it between GONE and VISIBLE.
		bar.showTool(103, false);
		assertEquals(View.GONE, close.getVisibility());
		bar.showTool(103, true);
		assertEquals(View.VISIBLE, close.getVisibility());
	}

	/**
	 * Builds a touch at x with a fixed y of 100 and down time 0. The spacing of t between events
	 * sets the speed the layout sees.
	 */
	private static MotionEvent touch(int action, float x, long t) {
		return MotionEvent.obtain(0, t, action, x, 100, 0);
	}

	@Test
	public void scrollLayoutSelectsPageByDragAndFling() {
		// Three children in a 300 px wide layout make each page 300 px wide, so page 2 sits at
		// scrollX 600.
		ScrollLayout layout = new ScrollLayout(mActivity);
		for (int i = 0; i < 3; i++) {
			layout.addView(new View(mActivity));
		}
		layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 300, 200);
		layout.setPageSelectListener(new ScrollLayout.OnPageSelectedListener() {
			@Override
			public void onPageSelected(int page) {
				mCalls.add("page" + page);
			}
		});

		layout.setToScreen(2);
		// setToScreen jumps without reporting: mCalls is still empty at the next assertion.
		assertEquals(600, layout.getScrollX());
		layout.setToScreen(0);
		assertEquals(0, layout.getScrollX());

		// a slow drag of less than half a page falls back to the same page
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 250, 0));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 400));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 800));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 1200));
		assertTrue(mCalls.isEmpty());

		// a slow drag past half a page selects the next page
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 280, 2000));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 2400));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 2800));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 3200));
		assertEquals("[page1]", mCalls.toString());

		// a quick fling to the right goes back one page, even when short
		layout.setToScreen(1);
		// Moves only 40 px right, but in 20 ms, about 2000 px/s, so the speed alone moves the
		// layout back to page 0.
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 4000));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 4010));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 4020));
		assertEquals("[page1, page0]", mCalls.toString());

		// not scrollable: touches do nothing
		layout.setScrollable(false);
		layout.setToScreen(0);
		// A 260 px drag with scrolling off leaves scrollX at 0 and adds no callback.
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 280, 5000));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 5010));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 5020));
		assertEquals(0, layout.getScrollX());
		assertEquals("[page1, page0]", mCalls.toString());
	}

	@Test
	public void horizontalListScrollsToOffsetAndReportsTaps() {
		HorizontalListView list = new HorizontalListView(mActivity);
		// 30 items, each 100x80, in a 480 px wide list: items 0..4 cover 0..500, so item 4 is
		// partly visible.
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return 30;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
				tv.setLayoutParams(new ViewGroup.LayoutParams(100, 80));
				tv.setText("item" + position);
				return tv;
			}
		});
		list.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {
			@Override
			public void onScrollStateChanged(ScrollState scrollState) {
				mCalls.add(scrollState.name());
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCalls.add("tap" + position + ":" + ((TextView) view).getText());
			}
		});
		FrameLayout root = new FrameLayout(mActivity);
		root.addView(list, new FrameLayout.LayoutParams(480, 80));
		mActivity.setContentView(root);
		idle(100);
		assertEquals(0, list.getFirstVisiblePosition());
		assertEquals(4, list.getLastVisiblePosition());

		// as the sticker list does: scroll to a pixel offset, then hear that the list is idle again
		list.scrollTo(1000);
		idle(2000);
		assertEquals(10, list.getFirstVisiblePosition());
		assertEquals("item10", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("[SCROLL_STATE_FLING, SCROLL_STATE_IDLE]", mCalls.toString());

		// past the end it stops with the last item at the right edge
		list.scrollTo(100000);
		idle(2000);
		assertEquals(29, list.getLastVisiblePosition());
		assertEquals(480, list.getChildAt(list.getChildCount() - 1).getRight());

		mCalls.clear();
		View second = list.getChildAt(1);
		int[] loc = new int[2];
		second.getLocationOnScreen(loc);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point, 10 px inside the second visible child,
		// count as a tap. The reported position is the first visible position plus 1, and the
		// reported view is that child.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, loc[0] + 10, loc[1] + 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, loc[0] + 10, loc[1] + 10, 0));
		idle(1000);
		int position = list.getFirstVisiblePosition() + 1;
		assertEquals("[tap" + position + ":item" + position + "]", mCalls.toString());
	}

	/**
	 * Labels positive calls with the content given, so a null content shows as "positive:null".
	 */
	private MessageDialog.MessageListener recorder() {
		return new MessageDialog.MessageListener() {
			@Override
			public void onPositive(String content) {
				mCalls.add("positive:" + content);
			}

			@Override
			public void onNegative() {
				mCalls.add("negative");
			}

			@Override
			public void onCancel() {
				mCalls.add("cancel");
			}
		};
	}

	@Test
	public void messageDialogButtonsAnswerAndClose() {
		MessageDialog dlg = new MessageDialog(mActivity, MessageDialog.STYLE_DIALOG_HOR);
		dlg.setTitle("Update");
		dlg.setMessage("New version");
		dlg.setPositive("Now");
		dlg.setOnBtnListener(recorder());
		dlg.show();
		assertEquals("New version", ((TextView) dlg.findViewById(R.id.tv_des)).getText().toString());
		assertEquals("Now", ((TextView) dlg.findViewById(R.id.btn_ok)).getText().toString());
		// Cancel reports onNegative and closes the dialog.
		dlg.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dlg.isShowing());

		MessageDialog vert = new MessageDialog(mActivity, MessageDialog.STYLE_DIALOG_VER);
		vert.setOnBtnListener(recorder());
		vert.show();
		// The vertical style was given no message, and its OK hands back null content.
		vert.findViewById(R.id.btn_ok).performClick();
		assertFalse(vert.isShowing());

		// the sticker text dialog hands back what was typed
		MessageDialog input = new MessageDialog(mActivity, MessageDialog.STYLE_STICKER_INPUT);
		input.setMessage("old");
		input.setOnBtnListener(recorder());
		input.show();
		EditText et = (EditText) input.findViewById(R.id.et_input);
		assertEquals("old", et.getText().toString());
		et.setText("baby");
		input.findViewById(R.id.btn_ok).performClick();
		assertEquals("[negative, positive:null, positive:baby]", mCalls.toString());
	}

	/**
	 * Records each date as year-month-day, exactly as passed to the callback.
	 */
	private BTDatePickerDialog.OnBTDateSetListener dateRecorder() {
		return new BTDatePickerDialog.OnBTDateSetListener() {
			@Override
			public void onBTDateSet(int year, int month, int day) {
				mCalls.add(year + "-" + month + "-" + day);
			}

			@Override
			public void onBTDateCancel() {
				mCalls.add("cancel");
			}
		};
	}

	@Test
	public void datePickerGivesTheChosenDate() {
		// as the puzzle screen uses it: no earliest date, today the latest; months are 1-based in, 0-based out
		BTDatePickerDialog dlg = new BTDatePickerDialog(mActivity, true, 0, System.currentTimeMillis());
		dlg.setDate(2020, 2, 29);
		dlg.setOnBTDateSetListener(dateRecorder());
		dlg.show();
		idle(1000);
		// mConfirmTv and mDialog are fields reached directly from this package.
		dlg.mConfirmTv.performClick();
		assertEquals("[2020-1-29]", mCalls.toString());

		// turning the year wheel one year on moves the date into 2021, and 29 February becomes the 28th
		dlg.setDate(2020, 2, 29);
		dlg.show();
		idle(1000);
		BTWheelView yearWheel = (BTWheelView) dlg.mDialog.findViewById(R.id.year);
		// The wheel scrolls by the selected-item dimension, so one step moves it one year.
		// startScrollerTask lets it settle on that item.
		int itemH = mActivity.getResources().getDimensionPixelSize(R.dimen.wheel_item_selected_width);
		yearWheel.scrollTo(0, yearWheel.getScrollY() + itemH);
		yearWheel.startScrollerTask();
		idle(1000);
		// 2021 has no 29 February, so the day is clamped to 28 and the callback gives 2021-1-28.
		dlg.mConfirmTv.performClick();

		dlg.show();
		idle(1000);
		// The same dialog can be shown again. Cancel reports onBTDateCancel, not a date.
		dlg.mCancelTv.performClick();
		assertEquals("[2020-1-29, 2021-1-28, cancel]", mCalls.toString());
	}
}
