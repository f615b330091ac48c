/*
 * Draws a square outline centred on the last point given to showFocus, white until
 * setFocused(true) turns it green.
 */
package com.dw.bcamera.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dw.common.ScaleUtils;

/**
 * 点击对焦时显示的对焦框。
 */
public class FocusView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mX;

    private int mY;

    private boolean mFocused;

    public FocusView(Context context) {
        this(context, null);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
    }

    /**
     * x and y are window coordinates; onDraw subtracts this view's window location to get local
     * ones. Each call resets the frame to unfocused.
     */
    public void showFocus(int x, int y) {
        mX = x;
        mY = y;
        mFocused = false;
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void setFocused(boolean focused) {
        mFocused = focused;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int half = ScaleUtils.scale(60);
        int[] loc = new int[2];
        getLocationInWindow(loc);
        // Example: with the view at window (0,100), a tap at (300,500) draws the square centred at
        // (300,400).
        int cx = mX - loc[0];
        int cy = mY - loc[1];
        mPaint.setColor(mFocused ? Color.GREEN : Color.WHITE);
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, mPaint);
    }
}
