/*
 * Shows its drawable through a matrix built from two parts: mBaseMatrix fits the picture centred
 * inside the view, and mSuppMatrix gathers the user's pinch zooms and one-finger drags. fitBase
 * rebuilds the base part whenever the drawable or the view size changes. applyMatrix multiplies
 * base then supplementary into mDisplayMatrix and hands it to ImageView, so both paths end there.
 * A press shorter than 200 ms still counts as a click.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView showing its picture fitted in the view; two fingers zoom it (1x..4x), one finger moves it.
 */
public class ZoomImageView extends ImageView {
	/**
	 * Upper bound on the user's zoom; the pinch handler keeps the lower bound at 1, so pinching
	 * never shrinks the picture below its fitted size.
	 */
	private static final float MAX_SCALE = 4f;

	private Matrix mBaseMatrix = new Matrix();
	private Matrix mSuppMatrix = new Matrix();
	private Matrix mDisplayMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private float mLastX;
	private float mLastY;

	public ZoomImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Only the MATRIX scale type makes ImageView draw with the matrix given to setImageMatrix
		// instead of computing its own.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float[] values = new float[9];
				mSuppMatrix.getValues(values);
				// MSCALE_X alone stands for the zoom, because mSuppMatrix is only scaled with
				// equal X and Y factors, and translations leave it unchanged.
				float scale = values[Matrix.MSCALE_X];
				float factor = detector.getScaleFactor();
				// Example: at zoom 3.5 a factor of 1.5 would reach 5.25, so the factor becomes 4 /
				// 3.5 ≈ 1.14 and the zoom lands exactly on 4.
				if (scale * factor < 1f) {
					factor = 1f / scale;
				} else if (scale * factor > MAX_SCALE) {
					factor = MAX_SCALE / scale;
				}
				// Scaling around the focus keeps the point between the fingers still on screen.
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mSuppMatrix == null) {
			// called by ImageView's constructor, before this view is set up
			return;
		}
		// A new picture starts with no zoom or pan from the previous one.
		mSuppMatrix.reset();
		fitBase();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitBase();
	}

	private void fitBase() {
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		mBaseMatrix.reset();
		// With no drawable, a drawable without an intrinsic size, or a view not yet laid out, the
		// base stays identity and no matrix is applied.
		if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = d.getIntrinsicWidth();
		float dh = d.getIntrinsicHeight();
		// Example: a 1000x500 picture in a 400x400 view gives min(0.4, 0.8) = 0.4, so it is drawn
		// 400x200 and shifted by (0, 100) to sit centred.
		float scale = Math.min(vw / dw, vh / dh);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
		applyMatrix();
	}

	private void applyMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// The supplementary part comes after the base, so zoom and pan act in view coordinates,
		// which is why finger positions and the gesture focus can be used unchanged.
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		// The scale detector sees every event, including those handled below, so it can follow all
		// pointers.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag only pans with one finger and no pinch running, so pinch movement is not also
			// taken as a pan.
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				mSuppMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				applyMatrix();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Continues from the finger still down, so the next move does not jump; with two
			// fingers, lifting index 0 leaves index 1.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(remaining);
			mLastY = event.getY(remaining);
			break;
		case MotionEvent.ACTION_UP:
			if (event.getEventTime() - event.getDownTime() < 200) {
				performClick();
			}
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
