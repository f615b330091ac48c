/*
 * Hosts decoration views over a puzzle. Each view is tagged with a prefix plus its decorator index
 * so it can be found again. addDecor maps a decorator's fractional rect onto this layout's
 * layout-params size, reusing an existing view or creating a new one. Each view's touch listener
 * drags it, and onZoom, called back by the view, scales and rotates it about its center. Touches
 * nothing below handles hide all controls, and getSaveInfos turns each view's placement into save
 * records. Both gestures use raw screen coordinates shifted by this layout's screen position,
 * which is cached on first use.
 */
package com.dw.bcamera.photopuzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.base.TSize;
import com.dw.bcap.videoengine.TMediaImage;

import java.util.ArrayList;
import java.util.List;

public class PuzzleDecorLayout extends FrameLayout implements PuzzleDecor.DecorOperatorListener {

    /**
     * Children are identified by this prefix followed by the decorator index, and getSaveInfos
     * parses the index back out of the tag.
     */
    private static final String DECOR_TAG_PREFIX = "decor_tag_";
    /**
     * Filled once by locationOnScreen and reused for every later event.
     */
    private int[] mLocation;
    /**
     * Zoom gesture state, set on ACTION_DOWN in onZoom and read on each ACTION_MOVE, so it holds
     * one zoom gesture at a time.
     */
    private FrameLayout.LayoutParams mParams;
    private Point mStartPoint;
    private int mStartWidth;
    private int mStartHeight;
    private Point mCenterPoint;
    /**
     * Angle swept on the previous move, from 0 to 360 degrees, read only to choose 0 or 180 when
     * acos yields NaN.
     */
    private double mLastComAngle;
    /**
     * Rotation the decor had when the zoom began; each move sets the rotation to this plus the
     * total angle swept, not to a sum of per-move deltas.
     */
    private float mLastAngle;
    private OnDecorFocusListener mFocusListener;

    public PuzzleDecorLayout(Context context) {
        super(context);
    }

    public PuzzleDecorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDecorFocusListener(OnDecorFocusListener listener) {
        mFocusListener = listener;
    }

    /**
     * Reuses a child with the same index, otherwise builds one from the decorator's first image.
     * It reads this layout's layout-params width and height, so these must be pixel sizes;
     * MATCH_PARENT or WRAP_CONTENT would give negative edges. Example: width 1000, rect.left 0.1,
     * rect.right 0.5, gap 20 gives left 100, right 500, width 420, leftMargin 90.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void addDecor(PuzzleContext.PuzzleDecorator decorator) {
        if (null == decorator) return;
        View decorView = getChildByIndex(decorator.index());
        PuzzleDecor decor;
        FrameLayout.LayoutParams params;
        if (decorView != null) {
            decor = (PuzzleDecor) decorView;
            params = (FrameLayout.LayoutParams) decor.getLayoutParams();
        } else {
            decor = new PuzzleDecor(getContext());
            decor.setTag(DECOR_TAG_PREFIX + decorator.index());
            // Content is set only when the view is created; a reused view keeps its image, and the
            // first image must be a TMediaImage.
            decor.setContent(((TMediaImage) decorator.images().get(0)).filePath);
            decor.setOperatorListener(this);
            decor.setOnTouchListener(new DecorTouchListener());
            // Placeholder size, overwritten below before the view is laid out.
            params = new LayoutParams(1, 1);
            addView(decor, params);
        }

        ViewGroup.LayoutParams lparams = this.getLayoutParams();
        int lWidth = lparams.width;
        int lHeight = lparams.height;
        int gap = decor.getGap();
        TRectF rect = decorator.rect();
        int left = (int) (lWidth * rect.left);
        int top = (int) (lHeight * rect.top);
        int right = (int) (lWidth * rect.right);
        int bottom = (int) (lHeight * rect.bottom);
        int width = (right - left + gap);
        int height = (bottom - top + gap);
        // A zero width or height is raised to one pixel.
        if (width == 0) width = 1;
        if (height == 0) height = 1;
        // The rect is widened by one gap and shifted half a gap up and left, so the gap is split
        // evenly around it.
        params.leftMargin = left - gap / 2;
        params.topMargin = top - gap / 2;
        params.width = width;
        params.height = height;
        decor.setLayoutParams(params);
        decor.layoutChild(width, height);
    }

    /**
     * Removes the first child whose tag matches the index; an unknown index does nothing.
     */
    public void removeDecor(PuzzleContext.PuzzleDecorator decorator) {
        if (decorator == null) return;
        View decor = getChildByIndex(decorator.index());
        if (decor != null) removeView(decor);
    }

    /**
     * Emits one record per PuzzleDecor child, in child order. Each tag must be the prefix followed
     * by an integer, or Integer.valueOf throws.
     */
    public List<PuzzleBitmapMgr.SaveInfo> getSaveInfos() {
        List<PuzzleBitmapMgr.SaveInfo> infos = new ArrayList<>();
        PuzzleBitmapMgr.SaveInfo info;
        View view;
        PuzzleDecor decor;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            view = getChildAt(i);
            if (view instanceof PuzzleDecor) {
                decor = (PuzzleDecor) view;
                String tag = (String) decor.getTag();
                String sIdx = tag.substring(DECOR_TAG_PREFIX.length());
                int index = Integer.valueOf(sIdx);
                info = new PuzzleBitmapMgr.SaveInfo();
                // Every decor record uses track 5.
                info.mTrack = 5;
                info.mIndex = index;
                // Rotation is truncated to whole degrees and stored apart from the rect, which
                // stays unrotated.
                info.mRotation = (int) decor.getRotation();
                int left = decor.getLeft();
                int top = decor.getTop();
                // The content rect is in the child's coordinates; adding the child's left and top
                // moves it into this layout's. Example: content left 10 in a child at left 90
                // becomes 100.
                TRect rect = decor.getContentRect();
                rect.left =rect.left + left;
                rect.top =rect.top + top;
                rect.right = rect.right + left;
                rect.bottom = rect.bottom + top;
                TSize base = new TSize();
                base.width = getWidth();
                base.height = getHeight();
                info.mRect = rect;
                info.mBase = base;
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Only removes the view; no other state or listener is updated.
     */
    @Override
    public void onClickDelete(PuzzleDecor decor) {
        removeView(decor);
    }

    /**
     * Children with DecorTouchListener return true for every event, so this hides controls only
     * for touches outside all decors, such as a tap on empty space.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean customed = super.dispatchTouchEvent(ev);
        if (!customed) {
            hiddenControl();
        }
        return customed;
    }

    /**
     * Matches tags case-insensitively and returns the first match, or null if none.
     */
    private View getChildByIndex(int index) {
        String tag = DECOR_TAG_PREFIX + index;
        int childCound = getChildCount();
        for (int i = 0; i < childCound; i++) {
            View child = getChildAt(i);
            Object otag = child.getTag();
            if (otag != null && otag instanceof String) {
                String stag = (String) otag;
                if (stag.equalsIgnoreCase(tag)) return child;
            }
        }
        return null;
    }

    private int[] locationOnScreen() {
        if (mLocation != null) return mLocation;
        mLocation = new int[2];
        getLocationOnScreen(mLocation);
        return mLocation;
    }

    /**
     * Raw coordinates stay stable while the dragged child moves, whereas event coordinates
     * delivered to a child listener are relative to that moving child.
     */
    private Point getRawPoint(MotionEvent event) {
        int[] location = locationOnScreen();
        int x = (int) (event.getRawX() - location[0]);
        int y = (int) (event.getRawY() - location[1]);
        return new Point(x, y);
    }

    /**
     * Passing null matches no child, so every decor hides its controls and the focus listener is
     * not called.
     */
    public void hiddenControl() {
        showControl(null);
    }

    /**
     * Shows controls on the given decor and notifies the focus listener, and hides them on every
     * other decor.
     */
    private void showControl(PuzzleDecor decor) {
        View view;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            view = getChildAt(i);
            if (view instanceof PuzzleDecor) {
                if (view == decor) {
                    decor.showControls();
                    if (mFocusListener != null) mFocusListener.onDecorFocus(decor);
                } else {
                    PuzzleDecor puzzleDecor = (PuzzleDecor) view;
                    puzzleDecor.hiddenControls();
                }
            }
        }
    }


    /**
     * A is the touch point at down and O the decor's center. Each move to B scales by |OB|/|OA|
     * and rotates by the angle AOB. Example: A at 100 px from O and B at 150 px scales 200x100 to
     * 300x150, still centered on O. It always returns true.
     */
    @Override
    public boolean onZoom(PuzzleDecor decor, MotionEvent event) {
        int action = event.getAction();
        action = action & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartPoint = getRawPoint(event);
                mCenterPoint = getViewCenter(decor);
                mParams = (FrameLayout.LayoutParams) decor.getLayoutParams();
                mStartWidth = mParams.width;
                mStartHeight = mParams.height;
                mLastComAngle = 0;
                mLastAngle = decor.getRotation();
                break;
            case MotionEvent.ACTION_MOVE:
                final Point O = mCenterPoint;
                final Point A = mStartPoint;
                final Point B = getRawPoint(event);
                // Moves within 5 px of the start point on both axes are ignored.
                if (Math.abs(B.x - A.x) < 5 && Math.abs(B.y - A.y) < 5) break;
                // [magnifier]
                float dOA = getDistance(O, A);
                float dOB = getDistance(O, B);
                float scale = dOB / dOA;
                int newWidth = (int) (mStartWidth * scale);
                int newHeight = (int) (mStartHeight * scale);
                // The larger side may not exceed this layout's shorter side, and the smaller may
                // not go under 1.5 gaps. A move outside these bounds leaves both size and rotation
                // unchanged.
                int maxSize = Math.min(getWidth(), getHeight());
                int minSize = (int) (1.5 * decor.getGap());
                boolean allowScale = Math.min(newWidth, newHeight) >= minSize
                        && newWidth <= maxSize && newHeight <= maxSize;
                if (allowScale) {
                    // The center stays fixed at O from the start of the gesture.
                    mParams.leftMargin = mCenterPoint.x - newWidth / 2;
                    mParams.topMargin = mCenterPoint.y - newHeight / 2;
                    mParams.width = newWidth;
                    mParams.height = newHeight;
                    decor.setLayoutParams(mParams);
                    decor.layoutChild(newWidth, newHeight);

                    // [compute the angle of AOB]
                    float dot = (A.x - O.x) * (B.x - O.x) + (A.y - O.y) * (B.y - O.y);
                    dot = dot / (dOA * dOB);
                    double comAngle = 180 * Math.acos(dot) / Math.PI;
                    if (Double.isNaN(comAngle)) {
                        if (mLastComAngle < 90 || mLastComAngle > 270) {
                            comAngle = 0;
                        } else {
                            comAngle = 180;
                        }
                    } else {
                        // determine whether B is above or below line AO
                        float p = (B.y - O.y) * (A.x - O.x) - (A.y - O.y) * (B.x - O.x);
                        boolean clockwise = p < 0; // clockwise;
                        if (clockwise) {
                            comAngle = 360 - comAngle;
                        }
                    }
                    mLastComAngle = comAngle;

                    // The remainder keeps the value within one turn, negative only if the start
                    // rotation was negative.
                    float angle = ((float) (mLastAngle + comAngle)) % 360;
                    decor.setRotation(angle);
                }
                break;
        }
        return true;
    }

    /**
     * Uses the view's current position and size in this layout; rotation is about the center, so
     * it does not move this point.
     */
    private static Point getViewCenter(View view) {
        int cx = view.getLeft() + view.getWidth() / 2;
        int cy = view.getTop() + view.getHeight() / 2;
        return new Point(cx, cy);
    }

    /**
     * The distance is truncated to two decimals, for example sqrt(2) gives 1.41.
     */
    private static float getDistance(Point A, Point B) {
        float sum = (A.x - B.x) * (A.x - B.x) + (A.y - B.y) * (A.y - B.y);
        return (int) (Math.sqrt(sum) * 100) / 100f;
    }

    /**
     * Drags a decor by its margins; one instance is created per decor, so each keeps its own drag
     * state.
     */
    @SuppressLint("ClickableViewAccessibility")
    private class DecorTouchListener implements OnTouchListener {
        private static final int MODE_NONE = 0;
        private static final int MODE_MOVE = 1;

        private int mCurrMode = MODE_NONE;
        private Point mStartPoint;
        private int mStartPointerId;
        private FrameLayout.LayoutParams mDecorParams;
        private int mStartLeftMargin;
        private int mStartTopMargin;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            action = action & MotionEvent.ACTION_MASK;
            switch (action) {
                // Gives this decor focus and records the start point, pointer id and margins that
                // later moves are measured from.
                case MotionEvent.ACTION_DOWN:
                    mCurrMode = MODE_MOVE;
                    mStartPoint = getRawPoint(event);
                    mStartPointerId = event.getPointerId(0);
                    mDecorParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                    mStartLeftMargin = mDecorParams.leftMargin;
                    mStartTopMargin = mDecorParams.topMargin;
                    showControl((PuzzleDecor) v);
                    break;
                case MotionEvent.ACTION_UP:
                    if (mCurrMode == MODE_MOVE) {
                        Point upPoint = getRawPoint(event);
                        updateParams(upPoint, v);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mCurrMode == MODE_MOVE) {
                        Point point = getRawPoint(event);
                        int dx = point.x - mStartPoint.x;
                        int dy = point.y - mStartPoint.y;
                        // Dragging starts once the pointer is more than 5 px from the start on
                        // either axis; each update then uses the total offset from the start.
                        if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
                            updateParams(point, v);
                        }
                    }
                    break;
                // Dragging stops when the first pointer lifts, even if others stay down; lifting
                // any other pointer has no effect.
                case MotionEvent.ACTION_POINTER_UP:
                    int index = event.getActionIndex();
                    int id = event.getPointerId(index);
                    if (id == mStartPointerId) mCurrMode = MODE_NONE;
                    break;
            }
            return true;
        }


        /**
         * Clamps the new margins so at least one gap of the decor stays inside this layout on each
         * side. Example: width 300, gap 20, leftMargin -400 becomes -280; in a 1000-wide layout,
         * 990 becomes 980.
         */
        private void updateParams(Point point, View v) {
            int dx = point.x - mStartPoint.x;
            int dy = point.y - mStartPoint.y;
            int leftMargin = mStartLeftMargin + dx;
            int topMargin = mStartTopMargin + dy;
            int width = mDecorParams.width;
            int height = mDecorParams.height;
            PuzzleDecor decor = (PuzzleDecor) v;
            int gap = decor.getGap();
            if (leftMargin + width < gap) {
                leftMargin = gap - width;
            }
            if (topMargin + height < gap) {
                topMargin = gap - height;
            }
            // From here width and height hold this layout's size, not the decor's.
            width = getWidth();
            height = getHeight();
            if (leftMargin + gap > width) {
                leftMargin = width - gap;
            }
            if (topMargin + gap > height) {
                topMargin = height - gap;
            }
            mDecorParams.leftMargin = leftMargin;
            mDecorParams.topMargin = topMargin;
            decor.setLayoutParams(mDecorParams);
        }
    }

    /**
     * Called from showControl when a decor gains focus by touch.
     */
    interface OnDecorFocusListener {
        void onDecorFocus(PuzzleDecor decor);
    }
}
