/*
 * Draws an ImageView's drawable turned by a RotateDegree, which holds the target angle and steps
 * an animated turn on each draw.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content turns to the device orientation (0/90/180/270),
 * directly or turning step by step over a short time.
 */
public class RotateImageView extends ImageView {
	private final RotateDegree mRotate = new RotateDegree();

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOrientation(int degree, boolean animation) {
		// A redraw is asked for only when the orientation actually changed.
		if (mRotate.setOrientation(degree, animation)) {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without a drawable nothing is drawn and the turn is not stepped.
		if (getDrawable() == null) {
			return;
		}
		int degree = mRotate.current(this);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		int saveCount = canvas.save();
		// Turned against the degree, around the center of the area inside the padding; save and
		// restore keep the turn out of later drawing.
		canvas.rotate(-degree, getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
