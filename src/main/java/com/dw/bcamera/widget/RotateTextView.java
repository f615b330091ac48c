/*
 * TextView whose drawing is turned by a RotateDegree, at once or animated.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text turns to the device orientation (0/90/180/270).
 */
public class RotateTextView extends TextView {
	private final RotateDegree mRotate = new RotateDegree();

	public RotateTextView(Context context) {
		super(context);
	}

	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotateTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOrientation(int degree, boolean animation) {
		if (mRotate.setOrientation(degree, animation)) {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// current may ask for another draw while a turn is in progress, which moves the animation
		// on.
		int degree = mRotate.current(this);
		int saveCount = canvas.save();
		// Turned around the view center, against the degree, and undone by restoreToCount after
		// the text is drawn.
		canvas.rotate(-degree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
