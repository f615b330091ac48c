/*
 * Draws a faint ring with a solid arc over it whose length follows mProgress out of mMax.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round download progress: a ring with an arc for the progress (0..max).
 */
public class RoundProgressBar extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	private int mMax = 100;
	private int mProgress;
	private int mRingColor = 0x66FFFFFF;
	private int mProgressColor = Color.WHITE;

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Out-of-range values are clamped to 0..mMax; postInvalidate lets this be called off the UI
	 * thread.
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > mMax) {
			progress = mMax;
		}
		mProgress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: in a 120 by 120 view the stroke is 10 and the radius 50, so the ring, centered
		// on that radius, fits inside the view; very small views keep a stroke of at least 2.
		float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 12f);
		float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(mRingColor);
		canvas.drawCircle(cx, cy, r, mPaint);
		mPaint.setColor(mProgressColor);
		mOval.set(cx - r, cy - r, cx + r, cy + r);
		// The arc starts at the top (-90 degrees) and sweeps clockwise; progress 25 of 100 sweeps
		// 90 degrees.
		canvas.drawArc(mOval, -90, 360f * mProgress / mMax, false, mPaint);
	}
}
