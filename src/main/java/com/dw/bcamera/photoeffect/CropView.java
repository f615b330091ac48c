/*
 * A view that draws a HighlightView crop rectangle over itself and turns touches into moves or
 * resizes of that rectangle. The owning context must be a BaoPhotoEffectActivity: touches are
 * ignored while it is saving, and it is told on each move that changes the pointer position. A
 * size listener receives every new size before the superclass handles it.
 */
package com.dw.bcamera.photoeffect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ClickableViewAccessibility")
public class CropView extends View {
	private HighlightView mHView;
	private boolean mShowHL;
	private int mMotionEdge;
	private float mLastX;
	private float mLastY;

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HighlightView getHView() {
		return mHView;
	}

	public void setHView(HighlightView hv) {
		mHView = hv;
	}

	/**
	 * Redraws only when the visibility actually changes.
	 */
	public void showHightlightView(boolean show) {
		if (mShowHL != show) {
			mShowHL = show;
			invalidate();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mShowHL && mHView != null) {
			mHView.draw(canvas);
		}
	}

	private OnSizeChangeListener listener;

	public interface OnSizeChangeListener {
		public void onSizeChanged(int w, int h);
	}

	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (listener != null) {
			listener.onSizeChanged(w, h);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean processed = false;
		BaoPhotoEffectActivity cropImage = (BaoPhotoEffectActivity) getContext();
		if (cropImage.mSaving) {
			return processed;
		}

		// Every event is consumed while a HighlightView is set, even a down that hits nothing.
		if (mHView != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// edge 1 means no hit, edge 32 means the whole rect is moved
				mMotionEdge = 1;
				int edge = mHView.getHit(event.getX(), event.getY());
				if (edge != 1) {
					mMotionEdge = edge;
					mLastX = event.getX();
					mLastY = event.getY();
					mHView.setMode((edge == 32) ? HighlightView.ModifyMode.Move
							: HighlightView.ModifyMode.Grow);
				}
				break;
			// Releasing ends any move or grow mode.
			case MotionEvent.ACTION_UP:
				mHView.setMode(HighlightView.ModifyMode.None);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mLastX != event.getX() || mLastY != event.getY()) {
					cropImage.onHightlightMove();
				}
				// Deltas are measured from the previous event point, so each move applies only the
				// step since the last one.
				mHView.handleMotion(mMotionEdge, event.getX() - mLastX,
						event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			}
			processed = true;
		}
		return processed;
	}
}
