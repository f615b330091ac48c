/*
 * Draws a string as a single column, one character per line, centred horizontally inside the
 * padding. onMeasure sizes the view from the text size and the number of code points, and onDraw
 * walks the string in steps of one or two chars so a surrogate pair is drawn as one glyph on one
 * line. Setters that change the size request a new layout; the others only redraw.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Text written top to bottom, one character under the other (an emoji pair stays one character).
 */
public class VerticalTextView extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mText = "";

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** True for a char that is half of a surrogate pair (emoji) or outside the plain text range. */
	public static boolean isEmojiCharacter(char codePoint) {
		return !((codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD)
				|| ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
				|| ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)));
	}

	public void setTypeface(Typeface tf) {
		mPaint.setTypeface(tf);
		invalidate();
	}

	public void setTextColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	/** Text size in pixels. */
	public void setTextSize(int size) {
		mPaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	public void setText(String text) {
		mText = text == null ? "" : text;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float lineH = fm.descent - fm.ascent;
		int count = mText.codePointCount(0, mText.length());
		// One text size wide and one font line per code point tall, e.g. size 30, line height 35
		// and "ab" give 30 x 70 plus padding, before resolveSize fits it to the parent's spec.
		int w = (int) Math.ceil(mPaint.getTextSize()) + getPaddingLeft() + getPaddingRight();
		int h = (int) Math.ceil(lineH * count) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float lineH = fm.descent - fm.ascent;
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		// ascent is negative, so the first baseline sits one ascent below the top padding.
		float y = getPaddingTop() - fm.ascent;
		int i = 0;
		while (i < mText.length()) {
			int len = isEmojiCharacter(mText.charAt(i)) && i + 1 < mText.length() ? 2 : 1;
			canvas.drawText(mText, i, i + len, x, y, mPaint);
			y += lineH;
			i += len;
		}
	}
}
