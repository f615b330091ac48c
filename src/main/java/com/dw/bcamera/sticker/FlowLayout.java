/*
 * Places children left to right in rows, starting a new row when the next child would pass the
 * width inside the padding. onMeasure and onLayout repeat the same row walk: the first sums sizes,
 * the second places children with the sizes it measured. Children are top-aligned in their row,
 * and each row is as tall as its tallest child. Only this class's LayoutParams are accepted, and
 * others are turned into them with just width and height.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right and starts a new row when the next child does not fit.
 */
public class FlowLayout extends ViewGroup {

	/**
	 * Carries width and height only, with no margins.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With an unspecified width there is no limit, so every child stays on one row.
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// The x > 0 test puts a child wider than the row alone on its row instead of wrapping
			// forever. With maxWidth 300 and three 120 px children, the third starts row two since
			// 240 + 120 > 300.
			if (bounded && x > 0 && x + cw > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			x += cw;
			usedWidth = Math.max(usedWidth, x);
			rowHeight = Math.max(rowHeight, ch);
		}
		int w = usedWidth + getPaddingLeft() + getPaddingRight();
		// Rows stack by their tallest child; padding is added on both axes.
		int h = y + rowHeight + getPaddingTop() + getPaddingBottom();
		// resolveSize caps the wanted size by the parent's spec.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// Wraps by the width actually given, which can differ from the width at measure time.
			if (x > 0 && x + cw > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			// Each child is placed at the row's top with its measured size.
			child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + cw, getPaddingTop() + y + ch);
			x += cw;
			rowHeight = Math.max(rowHeight, ch);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// XML width and height are read into base params, then converted.
		return generateLayoutParams(new ViewGroup.LayoutParams(getContext(), attrs));
	}
}
