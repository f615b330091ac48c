/*
 * A custom-drawn on/off switch that flips itself on each click: onClick toggles the state through
 * setChecked, which redraws only on a real change, then reports the new state to the listener.
 * Setting the state from code redraws but never calls the listener.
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
 * Horizontal on/off switch: a tap flips it and tells the listener.
 */
public class ToggleButtonH extends View implements View.OnClickListener {

	public interface OnToggleChangeListener {
		void onToggle(boolean isChecked);
	}

	private boolean mChecked;
	private OnToggleChangeListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public ToggleButtonH(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public ToggleButtonH(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public ToggleButtonH(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);
	}

	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			invalidate();
		}
	}

	public void setListener(OnToggleChangeListener l) {
		mListener = l;
	}

	@Override
	public void onClick(View v) {
		setChecked(!mChecked);
		if (mListener != null) {
			mListener.onToggle(mChecked);
		}
	}

	/**
	 * Draws a pill whose corner radius is half the height, filled by state, then a white knob of
	 * radius r - 2 at the left end when off and the right end when on; e.g. 100 x 40 gives r = 20
	 * and a knob centre x of 20 or 80.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		float r = h / 2;
		mRect.set(0, 0, w, h);
		mPaint.setColor(mChecked ? 0xFFFF7F8F : Color.LTGRAY);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		float cx = mChecked ? w - r : r;
		canvas.drawCircle(cx, r, r - 2, mPaint);
	}
}
