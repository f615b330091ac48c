package com.dw.bcamera.widget.multitouch;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows the focus point (the mean of all fingers) of a touch gesture and reports, on each move,
 * how far it went since the last report.
 */
public class MoveGestureDetector {

	public interface OnMoveGestureListener {
		boolean onMove(MoveGestureDetector detector);
	}

	public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
		public boolean onMove(MoveGestureDetector detector) {
			return false;
		}
	}

	private final OnMoveGestureListener mListener;
	private final PointF mFocusDelta = new PointF();
	private final PointF mLastFocus = new PointF();

	public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts at the first finger with no delta.
			setFocus(event, -1);
			mFocusDelta.set(0, 0);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// the focus jumps when a finger comes: start again from the new focus
			setFocus(event, -1);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The lifting finger is still in this event. Skipping it gives the focus of the
			// fingers that stay, so the next move does not jump.
			setFocus(event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			float x = mLastFocus.x;
			float y = mLastFocus.y;
			setFocus(event, -1);
			mFocusDelta.set(mLastFocus.x - x, mLastFocus.y - y);
			if (!mListener.onMove(this)) {
				// the listener did not take this move: keep it in the next delta
				mLastFocus.set(x, y);
			}
			break;
		}
		return true;
	}

	private void setFocus(MotionEvent event, int skipIndex) {
		float sumX = 0;
		float sumY = 0;
		int n = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skipIndex) {
				continue;
			}
			sumX += event.getX(i);
			sumY += event.getY(i);
			n++;
		}
		// n is 0 only when the one finger is skipped; then the focus keeps its value.
		if (n > 0) {
			mLastFocus.set(sumX / n, sumY / n);
		}
	}

	/**
	 * This is the same PointF every time. Read it inside onMove, because the next move overwrites
	 * it.
	 */
	public PointF getFocusDelta() {
		return mFocusDelta;
	}
}
