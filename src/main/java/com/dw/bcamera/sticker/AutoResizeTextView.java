/*
 * Fits text to the view by a binary search over whole pixel sizes, from 8 up to the largest size
 * given, measuring each size with a StaticLayout built from a copy of the view's paint. Text
 * changes, size changes and setTextSize each rerun the search. An optional cache keyed by the
 * text's hash skips the search for text seen before, and it is cleared whenever the box or the
 * largest size changes.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that takes the text size it is given as the largest one and shrinks the text
 * until it fits inside the view (width and height, less the padding).
 */
public class AutoResizeTextView extends TextView {
	/**
	 * Lower end of the search in pixels; text that does not fit even at 8 px is still drawn at 8.
	 */
	private static final float MIN_TEXT_SIZE = 8f;

	private float mMaxTextSize;
	private boolean mEnableSizeCache;
	private SparseIntArray mSizeCache = new SparseIntArray();
	private TextPaint mTestPaint;
	/**
	 * This is false while the TextView constructor runs, which may call setTextSize or
	 * onTextChanged before this class's fields are set; the guards then fall back to plain
	 * TextView behaviour.
	 */
	private boolean mInitialized;

	public AutoResizeTextView(Context context) {
		super(context);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mTestPaint = new TextPaint(getPaint());
		mMaxTextSize = getTextSize();
		mInitialized = true;
	}

	public void setEnableSizeCache(boolean enable) {
		mEnableSizeCache = enable;
		mSizeCache.clear();
		adjustTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		if (!mInitialized) {
			super.setTextSize(unit, size);
			return;
		}
		// The size passed in becomes the upper bound in pixels, not the size shown. adjustTextSize
		// calls super.setTextSize directly, so this override is not re-entered.
		mMaxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		mSizeCache.clear();
		adjustTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		adjustTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			mSizeCache.clear();
			adjustTextSize();
		}
	}

	private void adjustTextSize() {
		if (!mInitialized) {
			return;
		}
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0) {
			// Before layout the box has no size, so the largest size is shown until onSizeChanged
			// reruns the search.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
			return;
		}
		String text = getText().toString();
		int key = text.hashCode();
		if (mEnableSizeCache) {
			int cached = mSizeCache.get(key, -1);
			if (cached > 0) {
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, cached);
				return;
			}
		}
		// binary search of the largest size that fits
		int lo = (int) MIN_TEXT_SIZE;
		// Example: bounds 8..40 try 24 (fits, lo=25), then 32 (too big, hi=31), then 28, keeping
		// the last size that fit; hi is never below 8.
		int hi = Math.max(lo, (int) mMaxTextSize);
		int best = lo;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (fits(text, mid, width, height)) {
				best = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		if (mEnableSizeCache) {
			mSizeCache.put(key, best);
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, best);
	}

	private boolean fits(String text, int size, int width, int height) {
		// Copying the live paint first makes typeface and style match what will be drawn.
		mTestPaint.set(getPaint());
		mTestPaint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, mTestPaint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		if (layout.getHeight() > height) {
			return false;
		}
		for (int i = 0; i < layout.getLineCount(); i++) {
			if (layout.getLineWidth(i) > width) {
				return false;
			}
		}
		return true;
	}
}
