package com.dw.bcamera;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

/**
 * A finger on the screen: its touches go to the window at a view's place, as the device delivers them, and what
 * they post to the main thread (a click) runs.
 */
public class Touch {

	/** presses at (x, y) of the view, moves dx sideways in six steps and lifts */
	public static void drag(View v, float x, float y, float dx) {
		// The view's place in the window, so the touches go through the root view and land
		// wherever the view is drawn.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 6; i++) {
			// Seven events: down at step 0, up at step 6, moves between; x advances dx*i/6 and
			// reaches the full dx at the lift.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, at[0] + x + dx * i / 6, at[1] + y, 0));
		}
		// Runs the click the touches posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a tap in the middle of the view */
	public static void tap(View v) {
		drag(v, v.getWidth() / 2f, v.getHeight() / 2f, 0);
	}
}
