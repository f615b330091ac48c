/*
 * Draws a radial veil over a rectangle: clear within mRadius of the circle center, fading to a
 * partly see-through white at twice the radius and staying that white beyond. Values from the
 * setters are read at the next draw.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Focus (tilt-shift) cover: clear inside a circle, fading to a white veil outside it.
 */
public class RadialGradientView extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private float mCenterX;
	private float mCenterY;
	private int mScreenWidth;
	private int mScreenHeight;

	public RadialGradientView(Context context) {
		super(context);
	}

	public RadialGradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadialGradientView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRadius(float radius) {
		mRadius = radius;
	}

	public void setCircleCenter(float x, float y) {
		mCenterX = x;
		mCenterY = y;
	}

	public void setScreenSize(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a positive radius nothing is drawn.
		if (mRadius <= 0) {
			return;
		}
		// A size given through setScreenSize overrides the view's own size for the covered
		// rectangle.
		int w = mScreenWidth > 0 ? mScreenWidth : getWidth();
		int h = mScreenHeight > 0 ? mScreenHeight : getHeight();
		// Example: radius 100 gives a gradient 200 wide with clear stops at 0 and 0.5, so the fade
		// runs from 100 to 200 pixels out, and CLAMP keeps the veil color past 200.
		float outer = mRadius * 2;
		mPaint.setShader(new RadialGradient(mCenterX, mCenterY, outer,
				new int[] { 0x00FFFFFF, 0x00FFFFFF, 0x99FFFFFF },
				new float[] { 0f, mRadius / outer, 1f }, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, h, mPaint);
	}
}
