/*
 * Shows one source bitmap inside a puzzle cell, optionally cut by a mask bitmap, and lets the user
 * drag it with one finger and pinch-scale it with two. initMatrix builds a base matrix that
 * scales, rotates and centres the bitmap for the layout size, and the touch handlers post
 * translations and scales onto mMatrix, with mBackupMatrix holding the baseline each pinch scales
 * from. On finger up, onActionUp either shifts an enlarged image to close gaps at the edges or
 * restores the base matrix. With a mask, each draw composes the source into an offscreen buffer
 * and multiplies the mask over it. The src and mask ready flags let a caller learn when the
 * required parts have arrived, and OnMoveListener reports drag start, progress and end.
 */
package com.dw.bcamera.photopuzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dw.common.CommonUtils;

@SuppressLint("ClickableViewAccessibility")
class PuzzleWindowView extends View {

	/**
	 * Callbacks in gesture order: onStartMove once when a drag first passes the jitter threshold,
	 * onMoving on each applied step, onEndMove on ACTION_UP with whether a pinch scale was
	 * applied.
	 */
	public interface OnMoveListener {

		void onStartMove(PuzzleWindowView wv);

		void onMoving(PuzzleWindowView wv, float x, float y);

		void onEndMove(PuzzleWindowView wv, float lastX, float lastY, boolean scaled);

	}

	private final static String TAG = PuzzleWindowView.class.getSimpleName();

	private static final int ACT_NONE = 0;
	private static final int ACT_MOVE = 1;
	private static final int ACT_SCALE = 2;

	/**
	 * Chooses what ACTION_MOVE does; while ACT_NONE, a new ACTION_DOWN is only handled if hitTest
	 * passes.
	 */
	private int mCurrAct = ACT_NONE;
	private boolean mScaled = false;

	private RectF mSrcMapRect; // 源图片本身所占空间矩形
	private RectF mInitMapRect; // 源图片本身占空间矩形，在缩放后的坐标，这里主要用来在放下时判断是否需要回弹

	/**
	 * mMatrix maps bitmap pixels to view coordinates and is what gets drawn; mBackupMatrix is
	 * re-synced after every move and gesture end so a pinch rebuilds from it and its scale does
	 * not compound.
	 */
	private Matrix mMatrix;
	private Matrix mBackupMatrix;

	private EventInfo mFirstEventInfo;
	private EventInfo mSecondEventInfo;
	private float mStartDistance;

	private Bitmap mSrcBitmap;
	private Bitmap mMaskBitmap;
	private Bitmap mDstBitmap;

	private boolean mSrcReady;
	private boolean mMskReady;

	private boolean mNeedSrc;
	private boolean mNeedMsk;

	private Paint mMaskPaint;

	private int mCurrRotation;

	private boolean mMoved;

	private OnMoveListener mMoveListener;

	public PuzzleWindowView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mMatrix = new Matrix();
		mBackupMatrix = new Matrix();
	}

	public void setOnMoveListener(OnMoveListener l) {
		mMoveListener = l;
	}

	/**
	 * Only stores the angle; the matrix is not rebuilt until reset(false) or another call to
	 * initMatrix.
	 */
	public void setCurrRotation(int degree) {
		mCurrRotation = degree;
		mCurrRotation %= 360;
	}

	public void setSrcBitmap(Bitmap sb, boolean reset, boolean rt_reset) {
		setSrcBitmap(sb, reset, rt_reset, true);
	}

	/**
	 * The old bitmap is recycled only when recycle_ob is set and it differs from the new one;
	 * reset rebuilds the matrix (rt_reset also clears rotation), otherwise the current pan and
	 * zoom are kept.
	 */
	public void setSrcBitmap(Bitmap sb, boolean reset, boolean rt_reset,
			boolean recycle_ob) {
		Bitmap old = mSrcBitmap;

		mSrcBitmap = sb;
		mSrcReady = true;

		if (recycle_ob) {
			if (old != null && mSrcBitmap != old && !old.isRecycled()) {
				old.recycle();
			}
		}

		if (reset) {
			reset(rt_reset);
		} else {
			invalidate();
		}
	}

	/**
	 * The previous mask is recycled. The offscreen buffer is sized from the layout params, so they
	 * must hold positive pixel sizes before a non-null mask is set. A present source is then reset
	 * with its rotation cleared.
	 */
	public void setMaskBitmap(Bitmap mb) {
		if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
			mMaskBitmap.recycle();
			mMaskBitmap = null;
		}
		
		mMaskBitmap = mb;
		mMskReady = true;

		if (mMaskBitmap != null) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			int w = lp.width;
			int h = lp.height;

			allocDstBitmap(w, h);
			allocMaskPaint();
		} else {
			mMaskPaint = null;
		}

		if (mSrcBitmap != null) {
			reset();
			invalidate();
		}
	}

	/**
	 * Adds to the rotation and rebuilds the base matrix, which drops any user pan or zoom; e.g.
	 * 270 plus 180 gives 450, stored as 90.
	 */
	public void rotate(int degree) {
		mCurrRotation += degree;
		mCurrRotation %= 360;
		initMatrix();
		invalidate();
	}
	
	public int getCurrRotation() {
		return mCurrRotation;
	}

	/**
	 * Returns an empty rect without a source. Otherwise the inverted matrix maps the view bounds
	 * into bitmap pixel space, and the axes are then swapped or reflected by quarter turn of
	 * rotation.
	 */
	public RectF getCurrBindRect() {
		RectF rect = null;

		if (mSrcBitmap == null) {
			rect = new RectF();
		} else {
			Matrix mi = new Matrix();
			mMatrix.invert(mi);

			RectF full = new RectF();
			full.left = 0;
			full.top = 0;
			full.right = getWidth();
			full.bottom = getHeight();

			rect = new RectF();
			mi.mapRect(rect, full);

			int w = mSrcBitmap.getWidth();
			int h = mSrcBitmap.getHeight();

			// 将视图上的绑定区域转换成绑定到镜像时的绑定区域
			// ... 先绑定处理成临时值
			float tmp_st = rect.left;
			// left and right are saved first because the rotated branches overwrite them before
			// top and bottom read them.
			float tmp_sr = rect.right;

			// ... 转换
			if (mCurrRotation / 90 == 1) {
				// Example for 90 degrees with bitmap height 100 and a mapped rect of left 10, top
				// 10, right 40, bottom 60: the result is left 40, right 90, top 10, bottom 40.
				rect.left = h - rect.bottom;
				rect.right = h - rect.top;
				rect.top = tmp_st;
				rect.bottom = tmp_sr;
			} else if (mCurrRotation / 90 == 2) {
				// 保存原始的 top
				float tmp_top = rect.top;

				// 转换第一个
				rect.left = w - tmp_sr;
				rect.right = w - tmp_st;

				// 转换第二个
				rect.top = h - rect.bottom;
				rect.bottom = h - tmp_top;
			} else if (mCurrRotation / 90 == 3) {
				rect.left = rect.top;
				rect.right = rect.bottom;
				rect.top = w - tmp_sr;
				rect.bottom = w - tmp_st;
			}
		}

		return rect;
	}

	public Bitmap getSrcBitmap() {
		return mSrcBitmap;
	}

	public void reset() {
		reset(true);
	}

	/**
	 * Clears the scaled flag and rebuilds the base matrix; rt_reset also drops the rotation back
	 * to 0.
	 */
	public void reset(boolean rt_reset) {
		if (rt_reset) {
			mCurrRotation = 0;
		}
		mScaled = false;
		initMatrix();
		invalidate();
	}

	/**
	 * Parts that are not needed count as ready at once; needed ones become ready when setSrcBitmap
	 * or setMaskBitmap is called, and ready() then needs both.
	 */
	public void setSrcMaskInfo(boolean need_src, boolean need_msk) {
		mNeedSrc = need_src;
		mNeedMsk = need_msk;

		if (!mNeedSrc) {
			mSrcReady = true;
		} else {
			mSrcReady = false;
		}

		if (!mNeedMsk) {
			mMskReady = true;
		} else {
			mMskReady = false;
		}
	}

	public boolean ready() {
		return (mSrcReady && mMskReady);
	}

	/**
	 * A same-size buffer is reused; otherwise it is recycled and a new ARGB_8888 one is made, 4
	 * bytes per pixel, so 500 by 500 costs 1,000,000 bytes.
	 */
	private void allocDstBitmap(int w, int h) {
		if (mDstBitmap != null) {
			int bw = mDstBitmap.getWidth();
			int bh = mDstBitmap.getHeight();
			if (w == bw && h == bh) {
				return;
			} else {
				mDstBitmap.recycle();
				mDstBitmap = null;
			}
		}

		mDstBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * MULTIPLY multiplies alpha and colour of mask and image, so where the mask is transparent the
	 * result is transparent, and mask colours tint the image.
	 */
	private void allocMaskPaint() {
		if (mMaskPaint == null) {
			Xfermode xfm = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

			mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mMaskPaint.setXfermode(xfm);
		}
	}

	/**
	 * Width and height are swapped for 90 and 270 degrees so the fit is computed on the rotated
	 * footprint. The uniform scale is the first entry from CommonUtils.getFitOutSize over that
	 * width. The scaled bitmap is rotated about its own centre and then shifted by half the size
	 * difference; e.g. a fitted size of 300 by 150 in a 200 by 100 view gives a shift of 50 and
	 * 25, putting the image centre at the view centre.
	 */
	private void initMatrix() {
		mMatrix.reset();
		mBackupMatrix.reset();

		if (mSrcBitmap != null) {
			int vw = 0;
			int vh = 0;

			vw = getLayoutParams().width;
			vh = getLayoutParams().height;

			int bw = mSrcBitmap.getWidth();
			int bh = mSrcBitmap.getHeight();

			// 求绘制图片在控件上能达到的最大宽高
			if (mCurrRotation / 90 == 1
					|| mCurrRotation / 90 == 3) {
				int tmp = bw;
				bw = bh;
				bh = tmp;
			}

			int sxy[] = CommonUtils.getFitOutSize(bw, bh, vw, vh);

			// 进行缩放
			float fSx = (float) sxy[0] / (float) bw;
			float fSy = fSx;

			float pivotX;
			float pivotY;
			float transX;
			float transY;

			// 进行旋转
			if (mCurrRotation / 90 == 1
					|| mCurrRotation / 90 == 3) {
				pivotX = sxy[1] / 2.0f;
				pivotY = sxy[0] / 2.0f;
				transX = (sxy[1] - vw) / 2.0f;
				transY = (sxy[0] - vh) / 2.0f;
			} else {
				pivotX = sxy[0] / 2.0f;
				pivotY = sxy[1] / 2.0f;
				transX = (sxy[0] - vw) / 2.0f;
				transY = (sxy[1] - vh) / 2.0f;
			}

			mMatrix.postScale(fSx, fSy);
			mMatrix.postRotate(mCurrRotation, pivotX, pivotY);
			mMatrix.postTranslate(-transX, -transY);

			mBackupMatrix.set(mMatrix);

			// 初始化底图（未进行矩阵变换）占用空间大小
			bw = mSrcBitmap.getWidth();
			bh = mSrcBitmap.getHeight();
			// mSrcMapRect is the unscaled bitmap bounds; mInitMapRect is where the base matrix
			// puts them, the size onActionUp compares against.
			mSrcMapRect = new RectF(0, 0, bw, bh);

			// 初始化底图（变换以后）占用空间大小
			mInitMapRect = new RectF();
			mMatrix.mapRect(mInitMapRect, mSrcMapRect);
		}
	}

	public boolean moved() {
		return mMoved;
	}

	/**
	 * Once a gesture is under way every event is handled; a fresh ACTION_DOWN is dropped unless it
	 * lands on the visible part of the mask. Coordinates are truncated to whole pixels for
	 * hitTest.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;

		if (mMatrix != null) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			if (mCurrAct != ACT_NONE || action != MotionEvent.ACTION_DOWN
					|| hitTest(x, y)) {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					onActionDown(event);
					break;
				case MotionEvent.ACTION_UP:
					onActionUp(event);
					break;
				case MotionEvent.ACTION_MOVE:
					onActionMove(event);
					break;
				case MotionEvent.ACTION_CANCEL:
					onActionCancel(event);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					onActionPointerDown(event);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					onActionPointerUp(event);
					break;
				}
				ret = super.onTouchEvent(event);
			}
		}

		return ret;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * All three bitmaps are recycled here, including the source the caller handed in, so a
	 * re-attached view needs new bitmaps.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mSrcBitmap != null && !mSrcBitmap.isRecycled()) {
			mSrcBitmap.recycle();
			mSrcBitmap = null;
		}

		if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
			mMaskBitmap.recycle();
			mMaskBitmap = null;
		}

		if (mDstBitmap != null && !mDstBitmap.isRecycled()) {
			mDstBitmap.recycle();
			mDstBitmap = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mMaskBitmap == null) {
			doDraw(canvas);
		} else {
			doDrawWithMask(canvas);
		}
	}

	private void doDraw(Canvas canvas) {
		if (mSrcBitmap != null && !mSrcBitmap.isRecycled()) {
			canvas.save();
			canvas.drawBitmap(mSrcBitmap, mMatrix, null);
			canvas.restore();
		}
	}

	/**
	 * The buffer is cleared each frame, the source is drawn through the matrix, and the mask is
	 * drawn at the origin with the multiply paint before the buffer is copied to the view.
	 */
	private void doDrawWithMask(Canvas canvas) {
		if (mSrcBitmap != null && !mSrcBitmap.isRecycled()) {
			if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
				Canvas tmp_canvas = new Canvas(mDstBitmap);
				mDstBitmap.eraseColor(0);

				tmp_canvas.drawBitmap(mSrcBitmap, mMatrix, null);
				tmp_canvas.drawBitmap(mMaskBitmap, 0, 0, mMaskPaint);

				canvas.save();
				canvas.drawBitmap(mDstBitmap, 0, 0, null);
				canvas.restore();
			}
		}
	}

	/**
	 * Without a mask any point counts as a hit once a source exists. Coordinates are clamped into
	 * the mask so edge touches sample the nearest edge pixel. The low byte of the ARGB pixel, its
	 * blue channel, must be at least 5; 0xFF000004 misses.
	 */
	public boolean hitTest(int x, int y) {
		boolean ret = false;

		if (mSrcBitmap != null) {
			if (mMaskBitmap == null) {
				ret = true;
			} else {
				// X与Y坐标点容错
				x = x < 0 ? 0 : x;
				x = x >= mMaskBitmap.getWidth() ? mMaskBitmap.getWidth() - 1
						: x;
				y = y < 0 ? 0 : y;
				y = y >= mMaskBitmap.getHeight() ? mMaskBitmap.getHeight() - 1
						: y;

				int xy = mMaskBitmap.getPixel(x, y);

				if (((xy) & 0x000000FF) >= 0x05) {
					ret = true;
				} else {
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * Starts a one-finger drag and clears the moved and scaled flags from the previous gesture.
	 */
	private boolean onActionDown(MotionEvent event) {
		mCurrAct = ACT_MOVE;
		mMoved = false;
		mScaled = false;

		int index = event.getActionIndex();
		mFirstEventInfo = new EventInfo();
		mFirstEventInfo.mPointerId = event.getPointerId(index);
		mFirstEventInfo.mStartX = event.getX(index);
		mFirstEventInfo.mStartY = event.getY(index);
		mFirstEventInfo.mLastX = mFirstEventInfo.mStartX;
		mFirstEventInfo.mLastY = mFirstEventInfo.mStartY;

		return true;
	}

	/**
	 * A second finger switches to scaling only from the drag state, so a third finger is ignored.
	 * The start distance runs from the first finger's last position to the new one.
	 */
	private boolean onActionPointerDown(MotionEvent event) {
		if (mCurrAct == ACT_MOVE) {
			mCurrAct = ACT_SCALE;
			int index = event.getActionIndex();
			mSecondEventInfo = new EventInfo();
			mSecondEventInfo.mPointerId = event.getPointerId(index);
			mSecondEventInfo.mStartX = event.getX(index);
			mSecondEventInfo.mStartY = event.getY(index);
			mSecondEventInfo.mLastX = mSecondEventInfo.mStartX;
			mSecondEventInfo.mLastY = mSecondEventInfo.mStartY;
			float dx = mFirstEventInfo.mLastX - mSecondEventInfo.mStartX;
			float dy = mFirstEventInfo.mLastY - mSecondEventInfo.mStartY;
			mStartDistance = FloatMath.sqrt(dx * dx + dy * dy);
		}

		return true;
	}

	private boolean onActionMove(MotionEvent event) {
		if (mCurrAct != ACT_NONE) {
			if (mCurrAct == ACT_MOVE) {
				move(event);
			} else if (mCurrAct == ACT_SCALE) {
				scale(event);
			}
		}

		return true;
	}

	/**
	 * getActionIndex is 0 for ACTION_MOVE, so this follows the first pointer. Steps of at most 5
	 * pixels on both axes are ignored without updating the last point, so a slow drag builds up
	 * and then applies; from 100,100, a move to 103,104 is skipped and 106,104 applies 6,4.
	 */
	private void move(MotionEvent event) {
		int index = event.getActionIndex();
		float currX = event.getX(index);
		float currY = event.getY(index);

		float offsetX = currX - mFirstEventInfo.mLastX;
		float offsetY = currY - mFirstEventInfo.mLastY;

		// 波动系列处理
		if (Math.abs(offsetX) <= 5.0f && Math.abs(offsetY) <= 5.0f) {
			return;
		}

		if (!mMoved) {
			mMoved = true;
			if (mMoveListener != null) {
				mMoveListener.onStartMove(this);
			}
		}

		if (mMoveListener != null) {
			mMoveListener.onMoving(this, currX, currY);
		}

		mFirstEventInfo.mLastX = currX;
		mFirstEventInfo.mLastY = currY;

		mMatrix.postTranslate(offsetX, offsetY);
		mBackupMatrix.set(mMatrix);

		invalidate();
	}

	/**
	 * The factor is relative to the start distance and is applied to the backup matrix about the
	 * finger midpoint; 200 pixels apart growing to 300 gives 1.5. Pointers are read by index 0 and
	 * 1, not by saved id, and last positions are updated before the tiny-factor check returns.
	 */
	private void scale(MotionEvent event) {
		float currentDistance = getDistance(event);
		float factor = currentDistance / mStartDistance;

		mFirstEventInfo.mLastX = event.getX(0);
		mFirstEventInfo.mLastY = event.getY(0);
		mSecondEventInfo.mLastX = event.getX(1);
		mSecondEventInfo.mLastY = event.getY(1);

		PointF mid = getMidPoint(event);

		if (factor <= 0.02f) {
			return;
		}

		mMatrix.set(mBackupMatrix);
		// 通过mid控制缩放时的中间点位置
		mMatrix.postScale(factor, factor, mid.x, mid.y);

		mMoved = true;
		mScaled = true;

		invalidate();
	}

	private float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return FloatMath.sqrt(x * x + y * y);
	}

	private PointF getMidPoint(MotionEvent event) {
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;

		return new PointF(x, y);
	}

	/**
	 * If the largest side of the current bounds exceeds the initial one, the image is shifted so
	 * no gap shows, checking left and top before right and bottom; a left edge at 30 gives a shift
	 * of minus 30. Otherwise the base matrix is restored, and only an unscaled or equal-size image
	 * gets a shift computed from its pre-reset bounds; e.g. width 300 in a 200 view with left 10
	 * gives 50. A pinch below the initial size thus springs back to the initial fit.
	 */
	private boolean onActionUp(MotionEvent event) {
		// 调整切边位置
		RectF srcMap = new RectF();
		mMatrix.mapRect(srcMap, mSrcMapRect); // 源图填满区域
		float szMapMax = Math.max(srcMap.width(), srcMap.height()); // 源图边大边
		float szInitMapMax = Math.max(mInitMapRect.width(),
				mInitMapRect.height()); // 初始化时源图的边大边

		float transX = 0;
		float transY = 0;

		if (szMapMax > szInitMapMax) {
			// 放大过，需要调整放大以后的图片位置
			if (srcMap.left > 0) { // 源图左侧不能有空间
				transX = -srcMap.left;
			} else if (srcMap.right < getWidth()) { // 源图右侧不能有空间
				transX = getWidth() - srcMap.right;
			}
			if (srcMap.top > 0) { // 源图顶部不能有空间
				transY = -srcMap.top;
			} else if (srcMap.bottom < getHeight()) { // 源图底部不能有空间
				transY = getHeight() - srcMap.bottom;
			}
			mMatrix.postTranslate(transX, transY);
		} else {
			// 未超过初始大小，恢复初始矩阵
			initMatrix();
			if (!mScaled || szMapMax == szInitMapMax) {
				// 未缩放过，或大小等于初始化大小，需要调整位置
				if (srcMap.left > 0) { // 源图左侧不能有空间
					transX = (srcMap.width() - getWidth()) / 2.0f;
				} else if (srcMap.right < getWidth()) { // 源图右侧不能有空间
					transX = (getWidth() - srcMap.width()) / 2.0f;
				} else {
					transX = srcMap.left + (srcMap.width() - getWidth())
							/ 2.0f;
				}

				if (srcMap.top > 0) { // 源图顶部不能有空间
					transY = (srcMap.height() - getHeight()) / 2.0f;
				} else if (srcMap.bottom < getHeight()) { // 源图底部不能有空间
					transY = (getHeight() - srcMap.height()) / 2.0f;
				} else {
					transY = srcMap.top + (srcMap.height() - getHeight())
							/ 2.0f;
				}
				mMatrix.postTranslate(transX, transY);
			}
		}

		if (mMoveListener != null) {
			int index = event.getActionIndex();
			float currX = event.getX(index);
			float currY = event.getY(index);
			mMoveListener.onEndMove(this, currX, currY, mScaled);
		}

		// 0 is ACT_NONE, ending the gesture before the backup is synced to the final matrix.
		mCurrAct = 0;
		mBackupMatrix.set(mMatrix);

		resetPointer(event);
		invalidate();

		return true;
	}

	/**
	 * Lifting any finger ends the whole gesture, so further moves are ignored until a new
	 * ACTION_DOWN that must pass hitTest; no snap or onEndMove happens here.
	 */
	private boolean onActionPointerUp(MotionEvent event) {
		mCurrAct = ACT_NONE;
		mBackupMatrix.set(mMatrix);
		resetPointer(event);

		return true;
	}

	/**
	 * Like a pointer up: the gesture ends without snapping and without onEndMove.
	 */
	private boolean onActionCancel(MotionEvent event) {
		mCurrAct = ACT_NONE;
		mBackupMatrix.set(mMatrix);
		resetPointer(event);

		return true;
	}

	/**
	 * Drops whichever saved pointer record matches the id of the pointer that caused this event.
	 */
	private void resetPointer(MotionEvent event) {
		int index = event.getActionIndex();
		int id = event.getPointerId(index);

		if (mFirstEventInfo != null && mFirstEventInfo.mPointerId == id) {
			mFirstEventInfo = null;
		}

		if (mSecondEventInfo != null && mSecondEventInfo.mPointerId == id) {
			mSecondEventInfo = null;
		}
	}

	/**
	 * Start and last position of one tracked pointer; last is updated only when a move or scale
	 * step is read.
	 */
	private static class EventInfo {
		int mPointerId;
		float mStartX;
		float mStartY;
		float mLastX;
		float mLastY;
	}
}
