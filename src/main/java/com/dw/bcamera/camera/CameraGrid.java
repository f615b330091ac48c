/*
 * Draws a rule-of-thirds overlay of two vertical and two horizontal half-transparent white lines.
 * The lines are sized from the whole display rather than from the view's own bounds.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.dw.common.ScaleUtils;

public class CameraGrid extends ImageView {
	/**
	 * System display metrics, so the grid follows the physical screen size even when the view is
	 * smaller or offset.
	 */
	DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
	
	public CameraGrid(Context context) {
		super(context);
		init();
	}
	
	public CameraGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CameraGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	Paint paint;
	
	private void init() {
		paint = new Paint();
	}
	
	/**
	 * Integer division happens before multiplying. On a 1080×1920 screen, the height becomes 1728,
	 * the vertical lines fall at x=360 and 720, and the horizontal lines at y=576 and 1152.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = metrics.widthPixels;
		// Only the top 90 percent of the screen height is covered.
		int height = (int) (metrics.heightPixels * 0.9);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(ScaleUtils.scale(1));
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(128, 255, 255, 255));
		canvas.drawLine(width / 3 * 2, 0, width / 3 * 2, height, paint);
		canvas.drawLine(width / 3 * 1, 0, width / 3 * 1, height, paint);
		canvas.drawLine(0, height / 3 * 2, width, height / 3 * 2, paint);
		canvas.drawLine(0, height / 3 * 1, width, height / 3 * 1, paint);
	}
}
