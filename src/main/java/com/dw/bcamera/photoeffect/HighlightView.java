/*
 * Keeps a crop frame in picture coordinates and maps it through mMatrix to view coordinates
 * whenever the frame is drawn or hit-tested. A touch is first sorted by getHit into edge bits,
 * MOVE or GROW_NONE. The caller passes that value, with each finger delta, to handleMotion, which
 * scales the delta into picture units and hands it to moveBy or growBy. Both keep the frame inside
 * mImageRect, write the result into the shared mCropRect and invalidate the view; draw then dims
 * everything outside the frame. setup must run before getHit, handleMotion or getCropRect, while
 * draw returns early until then.
 */
package com.dw.bcamera.photoeffect;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * The crop frame drawn over the picture in the crop tool: the outside is dimmed, the frame can be
 * moved (touch inside) or grown from an edge or a corner (touch near it), kept inside the picture
 * and, unless the ratio is free, kept to its aspect ratio.
 * mCropRect is in picture coordinates; mMatrix maps them to the view.
 */
public class HighlightView {
	/**
	 * Each constant is its own bit, so edges can be OR-ed together for a corner hit. GROW_NONE is
	 * 1, not 0, so "no hit" is a separate value from an empty bit set.
	 */
	public static final int GROW_NONE = (1 << 0);
	public static final int GROW_LEFT_EDGE = (1 << 1);
	public static final int GROW_RIGHT_EDGE = (1 << 2);
	public static final int GROW_TOP_EDGE = (1 << 3);
	public static final int GROW_BOTTOM_EDGE = (1 << 4);
	public static final int MOVE = (1 << 5);

	/**
	 * Touch tolerance in view pixels: a touch within this distance of an edge or circle outline
	 * counts as grabbing it.
	 */
	private static final float HYSTERESIS = 20f;
	/**
	 * Least frame width and height, applied to mCropRect and so measured in picture units.
	 */
	private static final float MIN_SIZE = 25f;

	public enum ModifyMode {
		None, Move, Grow
	}

	private View mContext;
	private ModifyMode mMode = ModifyMode.None;
	private boolean mIsFocused;

	/**
	 * The frame in view coordinates, rounded from mCropRect mapped through mMatrix and recomputed
	 * after every change.
	 */
	Rect mDrawRect;
	private RectF mImageRect;
	/**
	 * Held by reference, not copied, so moves and grows also change the RectF the caller passed to
	 * setup.
	 */
	RectF mCropRect;
	Matrix mMatrix;

	private boolean mMaintainAspectRatio;
	/**
	 * Width divided by height of the frame at setup, or when the ratio is locked again; growBy
	 * derives one axis from the other with it.
	 */
	private float mInitialAspectRatio;
	private boolean mCircle;

	private final Paint mFocusPaint = new Paint();
	private final Paint mNoFocusPaint = new Paint();
	private final Paint mOutlinePaint = new Paint();

	public HighlightView(View ctx) {
		mContext = ctx;
	}

	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		if (circle) {
			maintainAspectRatio = true;
		}
		// The matrix is copied, so later changes to the caller's matrix do not move the frame.
		mMatrix = new Matrix(m);
		mCropRect = cropRect;
		mImageRect = new RectF(imageRect);
		mMaintainAspectRatio = maintainAspectRatio;
		mCircle = circle;
		// For example, a 400 by 200 frame gives a ratio of 2, so growing by 20 in width also grows
		// by 10 in height.
		mInitialAspectRatio = mCropRect.width() / mCropRect.height();
		mDrawRect = computeLayout();

		mFocusPaint.setARGB(125, 50, 50, 50);
		mNoFocusPaint.setARGB(125, 50, 50, 50);
		mOutlinePaint.setStrokeWidth(3f);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setAntiAlias(true);
		mOutlinePaint.setColor(Color.WHITE);
		mMode = ModifyMode.None;
	}

	/** Free ratio: the frame grows in width and height apart. */
	public void setFreeRatio(boolean free) {
		mMaintainAspectRatio = !free;
		// Re-reads the ratio from the current frame, so locking keeps the shape the user left it
		// in. The height check avoids dividing by zero.
		if (!free && mCropRect != null && mCropRect.height() > 0) {
			mInitialAspectRatio = mCropRect.width() / mCropRect.height();
		}
	}

	public void setFocus(boolean f) {
		mIsFocused = f;
	}

	public void setMode(ModifyMode mode) {
		// Invalidates only on a real change, so repeated calls with the same mode do not redraw.
		if (mode != mMode) {
			mMode = mode;
			mContext.invalidate();
		}
	}

	public void draw(Canvas canvas) {
		// mDrawRect is set only by setup, so this skips drawing until the frame exists.
		if (mDrawRect == null) {
			return;
		}
		mDrawRect = computeLayout();
		canvas.save();
		Path path = new Path();
		if (!mIsFocused) {
			// Unfocused: only a black outline is drawn, with no dimming.
			mOutlinePaint.setColor(0xFF000000);
			canvas.drawRect(mDrawRect, mOutlinePaint);
		} else {
			Rect viewDrawingRect = new Rect();
			mContext.getDrawingRect(viewDrawingRect);
			if (mCircle) {
				path.addCircle(mDrawRect.exactCenterX(), mDrawRect.exactCenterY(), mDrawRect.width() / 2f,
						Path.Direction.CW);
				mOutlinePaint.setColor(0xFFEF04D6);
			} else {
				path.addRect(new RectF(mDrawRect), Path.Direction.CW);
				mOutlinePaint.setColor(Color.WHITE);
			}
			// DIFFERENCE clips away the frame's inside, so the next fill dims only the area around
			// it.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			canvas.drawRect(viewDrawingRect, mMode == ModifyMode.None ? mNoFocusPaint : mFocusPaint);
			canvas.restore();
			// Restoring drops the clip before the outline is drawn; otherwise the half of the
			// stroke that lies inside the frame would be cut off.
			canvas.save();
			canvas.drawPath(path, mOutlinePaint);
		}
		canvas.restore();
	}

	/** Which part of the frame a touch at (x, y) (view coordinates) takes: edges, MOVE or GROW_NONE. */
	public int getHit(float x, float y) {
		Rect r = computeLayout();
		int retval = GROW_NONE;
		if (mCircle) {
			float distX = x - r.centerX();
			float distY = y - r.centerY();
			// Circle mode: the outline is grabbed within HYSTERESIS of the radius, and the
			// dominant axis chooses the edge. For example, with center (200,200) and radius 100, a
			// touch at (200,105) gives a distance of 95 and a delta of -5; distY is -95, so the
			// result is GROW_TOP_EDGE.
			int distanceFromCenter = (int) Math.sqrt(distX * distX + distY * distY);
			int radius = mDrawRect.width() / 2;
			int delta = distanceFromCenter - radius;
			if (Math.abs(delta) <= HYSTERESIS) {
				if (Math.abs(distY) > Math.abs(distX)) {
					retval = distY < 0 ? GROW_TOP_EDGE : GROW_BOTTOM_EDGE;
				} else {
					retval = distX < 0 ? GROW_LEFT_EDGE : GROW_RIGHT_EDGE;
				}
			} else if (distanceFromCenter < radius) {
				retval = MOVE;
			}
		} else {
			// Reset to an empty bit set so that edge bits can be OR-ed in below.
			retval = 0;
			boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
			boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
			if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck) {
				retval |= GROW_LEFT_EDGE;
			}
			if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck) {
				retval |= GROW_RIGHT_EDGE;
			}
			if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck) {
				retval |= GROW_TOP_EDGE;
			}
			if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck) {
				retval |= GROW_BOTTOM_EDGE;
			}
			// For r = (100,100,300,200), a touch at (110,110) is near both left and top, giving
			// GROW_LEFT_EDGE|GROW_TOP_EDGE, a corner. A touch at (200,150) sets no bits and lies
			// inside r, so it gives MOVE.
			if (retval == 0) {
				retval = r.contains((int) x, (int) y) ? MOVE : GROW_NONE;
			}
		}
		return retval;
	}

	/** Moves or grows the frame by a finger move of (dx, dy) in view coordinates. */
	public void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		if (edge == GROW_NONE) {
			return;
		} else if (edge == MOVE) {
			// Converts view pixels to picture units: a 400-unit frame shown 200 px wide turns dx =
			// 10 into 20.
			moveBy(dx * (mCropRect.width() / r.width()), dy * (mCropRect.height() / r.height()));
		} else {
			// Drops the motion along any axis whose edges were not grabbed, so a side edge grows
			// only one way.
			if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
				dx = 0;
			}
			if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
				dy = 0;
			}
			float xDelta = dx * (mCropRect.width() / r.width());
			float yDelta = dy * (mCropRect.height() / r.height());
			// Dragging a left or top edge outward gives a negative delta, so its sign is flipped
			// to make it a positive grow.
			growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta,
					(((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
		}
	}

	private void moveBy(float dx, float dy) {
		// Keeps the old screen area so the invalidation covers both the old and new positions.
		Rect invalRect = new Rect(mDrawRect);
		mCropRect.offset(dx, dy);
		// keep the frame inside the picture
		mCropRect.offset(Math.max(0, mImageRect.left - mCropRect.left), Math.max(0, mImageRect.top - mCropRect.top));
		mCropRect.offset(Math.min(0, mImageRect.right - mCropRect.right),
				Math.min(0, mImageRect.bottom - mCropRect.bottom));
		mDrawRect = computeLayout();
		invalRect.union(mDrawRect);
		// Widened by 10 px on each side so the stroke, which lies across the border, is repainted
		// too.
		invalRect.inset(-10, -10);
		mContext.invalidate(invalRect);
	}

	private void growBy(float dx, float dy) {
		// With the ratio locked, one axis is derived from the other; dx wins when both are
		// non-zero.
		if (mMaintainAspectRatio) {
			if (dx != 0) {
				dy = dx / mInitialAspectRatio;
			} else if (dy != 0) {
				dx = dy * mInitialAspectRatio;
			}
		}
		// grow on both sides; never wider or higher than the picture
		RectF r = new RectF(mCropRect);
		// Growth is applied on both sides, so it is capped at half the spare room. For example, a
		// 400-wide frame in a 500-wide picture with dx = 60 becomes dx = 50, and with a ratio of
		// 2, dy becomes 25.
		if (dx > 0F && r.width() + 2 * dx > mImageRect.width()) {
			dx = (mImageRect.width() - r.width()) / 2F;
			if (mMaintainAspectRatio) {
				dy = dx / mInitialAspectRatio;
			}
		}
		if (dy > 0F && r.height() + 2 * dy > mImageRect.height()) {
			dy = (mImageRect.height() - r.height()) / 2F;
			if (mMaintainAspectRatio) {
				dx = dy * mInitialAspectRatio;
			}
		}
		// A negative inset grows the rect by dx on the left and right and by dy on the top and
		// bottom.
		r.inset(-dx, -dy);
		// never smaller than the least size
		if (r.width() < MIN_SIZE) {
			// A 20-wide frame gets inset by -2.5 on each side, reaching 25.
			r.inset(-(MIN_SIZE - r.width()) / 2F, 0F);
		}
		// With a ratio of 2, the least height is 12.5, so a frame at the least width keeps its
		// shape.
		float heightCap = mMaintainAspectRatio ? (MIN_SIZE / mInitialAspectRatio) : MIN_SIZE;
		if (r.height() < heightCap) {
			r.inset(0F, -(heightCap - r.height()) / 2F);
		}
		// back inside the picture
		if (r.left < mImageRect.left) {
			r.offset(mImageRect.left - r.left, 0F);
		} else if (r.right > mImageRect.right) {
			r.offset(-(r.right - mImageRect.right), 0);
		}
		if (r.top < mImageRect.top) {
			r.offset(0F, mImageRect.top - r.top);
		} else if (r.bottom > mImageRect.bottom) {
			r.offset(0F, -(r.bottom - mImageRect.bottom));
		}
		mCropRect.set(r);
		mDrawRect = computeLayout();
		mContext.invalidate();
	}

	/** The crop frame in picture coordinates. */
	public Rect getCropRect() {
		// The casts truncate toward zero, so fractional picture coordinates are cut, not rounded.
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
	}

	private Rect computeLayout() {
		RectF r = new RectF(mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.bottom);
		mMatrix.mapRect(r);
		// Rounded to whole pixels; getHit and the invalidation rects work on these integers.
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
}
