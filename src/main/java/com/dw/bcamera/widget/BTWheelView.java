/*
 * Vertical wheel picker built on a ScrollView. setData pads the item list with mHalfOffset blank
 * rows at each end and fills an inner vertical LinearLayout with one fixed-height TextView per
 * row, so 2*mHalfOffset+1 rows are visible and the middle one is the selection. Scrolling recolors
 * the rows as they pass the middle slot. When a touch ends, a task polls the scroll offset until
 * it stops, snaps to the nearest row and reports it. Tapping a row or calling setselection scrolls
 * to a data index. The listener gets indices without the padding, together with the order set by
 * setWheelOrder.
 */
package com.dw.bcamera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sydetor.videoclipper.lmcxm.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮控件
 */
@SuppressLint("ClickableViewAccessibility")
public class BTWheelView extends ScrollView {

    /**
     * Fraction of the display width that BTWheelBaseDialog uses for its dialog content.
     */
    public static final float WIDTH_SCALE = 0.75F;

    /**
     * Values meant for setWheelOrder, which come back as the order argument of onSelected; nothing
     * in this class reads them.
     */
    public static class WHEELORDER {
        public final static int FIRST = 1;
        public final static int SECOND = 2;
        public final static int THIRD = 3;
        public final static int FORTH = 4;
    }

    /**
     * Milliseconds between scroll-offset polls while waiting for the wheel to stop.
     */
    private final static int CHECK_GAP = 50;
    /**
     * Milliseconds that both setselection overloads wait before scrolling.
     */
    private final static int POST_DELAY = 20;

    private Context mContext;
    private LinearLayout mViewGroup;
    private List<WheelItem> mItems;
    /**
     * One blank item shared by every padding row; its empty title also keeps makeChild from
     * attaching a click listener.
     */
    private WheelItem mEmptyItem = new WheelItem("");
    /**
     * Number of visible rows, set to 2*mHalfOffset+1 in buildWheelItems; an offset of 2 gives 5
     * rows.
     */
    private int mDisplayCount;
    private int mHalfOffset = 1; // 显示条数的一半
    private int mWheelCount = 1; // 多列滚轮的数量
    /**
     * Divided by mWheelCount in makeChild to get this wheel's width, so 900 px shared by 3 wheels
     * gives 300 px each.
     */
    private int mParentWidth;
    /**
     * Height in pixels of every row. All index math divides scroll offsets by it, so it must not
     * be zero.
     */
    private int mItemWheelH;
    private int mWheelTextColorSel;
    private int mWheelTextColorNor;
    private int mWheelTextSize = 15;

    private OnBTWheelViewSelectedListener mOnBTWheelViewSelectedListener;

    /* 当前选中项的索引（含顶部空白项偏移） */
    private int mSelectedIndex;
    /**
     * Scroll offset read at the previous poll of mScrollTask; two equal readings in a row mean
     * scrolling has stopped.
     */
    private int mScrollY;
    /**
     * Set by setWheelOrder and passed unchanged to the listener.
     */
    private int mOrder;

    private Paint mPaint;

    public static interface OnBTWheelViewSelectedListener {
        void onSelected(int position, int order);
    }

    /**
     * Runs CHECK_GAP ms after a touch ends. If the offset matches the last reading, it snaps to a
     * row. Otherwise it stores the new offset and reschedules itself, so it keeps polling until
     * the wheel stops.
     */
    private Runnable mScrollTask = new Runnable() {

        @Override
        public void run() {
            int curY = getScrollY();
            if (curY == mScrollY) { // 如果y坐标不变，则视图已停止滚动
                final int remaindY = mScrollY % mItemWheelH; // 余数
                final int itemcount = mScrollY / mItemWheelH;
                // The wheel is already aligned, so the listener is told only when the row differs
                // from the current selection; a release with no movement reports nothing.
                if (remaindY == 0) {
                    int selIndex = itemcount + mHalfOffset;
                    if (selIndex != mSelectedIndex) {
                        mSelectedIndex = (mHalfOffset + itemcount);
                        onItemSelected();
                    }
                } else {
                    // More than half a row past rounds up, exactly half or less rounds down. With
                    // 100 px rows, mHalfOffset 1 and a rest offset of 260, the remainder 60 is
                    // over 50, so the wheel scrolls to 300 and mSelectedIndex becomes 2+1+1=4,
                    // reported as data index 3. A snap always notifies, even if it lands on the
                    // row that was already selected.
                    if (remaindY > mItemWheelH / 2) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                smoothScrollTo(0, mScrollY - remaindY + mItemWheelH);
                                mSelectedIndex = itemcount + mHalfOffset + 1;
                                onItemSelected();
                            }
                        });
                    } else {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                smoothScrollTo(0, mScrollY - remaindY);
                                mSelectedIndex = itemcount + mHalfOffset;
                                onItemSelected();
                            }
                        });
                    }
                }
            } else {
                mScrollY = BTWheelView.this.getScrollY();
                postDelayed(mScrollTask, CHECK_GAP);
            }
        }
    };

    public BTWheelView(Context context) {
        super(context);
        initialize(context);
    }

    public BTWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BTWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    @SuppressLint("NewApi")
    private void initialize(Context context) {
        mContext = context;
        mItemWheelH = getResources().getDimensionPixelSize(R.dimen.wheel_item_selected_width);
        mWheelTextColorNor = getResources().getColor(R.color.bt_wheel_text_nor);
        mWheelTextColorSel = getResources().getColor(R.color.bt_wheel_text_sel);

        // 去掉滚轮滑动到边界时的阴影
        if (Build.VERSION.SDK_INT >= 9) {
            this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        this.setScrollbarFadingEnabled(false);
        this.setVerticalScrollBarEnabled(false);

        // The ScrollView's single child, which holds one TextView per row.
        mViewGroup = new LinearLayout(mContext);
        mViewGroup.setOrientation(LinearLayout.VERTICAL);
        this.addView(mViewGroup);

        // 初始化背景
        mPaint = new Paint();
        // Paint for the selection line drawn in initBg; the stroke width sets the line's
        // thickness.
        mPaint.setColor(getResources().getColor(R.color.bt_dialog_confirm_color));
        mPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.wheel_item_selected_height));
        initBg();
    }

    /**
     * 设置数据项监听事件
     *
     * @param l
     */
    public void setOnBTWheelViewSelectedListener(OnBTWheelViewSelectedListener l) {
        mOnBTWheelViewSelectedListener = l;
    }

    /**
     * 当前滚轮的顺序
     *
     * @param order
     */
    public void setWheelOrder(int order) {
        this.mOrder = order;
    }

    /**
     * 设置滚轮视图显示条数的一半
     *
     * @param offset
     */
    public void setHalfOffset(int offset) {
        mHalfOffset = offset;
    }

    /**
     * 设置滚轮数
     *
     * @param count
     */
    public void setWheelCount(int count) {
        this.mWheelCount = count;
    }

    /**
     * 设置字体大小
     *
     * @param size
     */
    public void setWheelTextSize(int size) {
        mWheelTextSize = size;
    }

    /**
     * 父视图的宽度
     *
     * @param w
     */
    public void setParentViewWidth(int w) {
        mParentWidth = w;
    }

    public void setData(List<WheelItem> list) {
        // A null or empty list is ignored and the previous rows stay.
        if (list != null && !list.isEmpty()) {
            // Works on a copy, so the caller's list does not get the padding rows.
            List<WheelItem> items = new ArrayList<WheelItem>();
            items.addAll(list);
            // Adds mHalfOffset blank rows at each end so the first and last data rows can reach
            // the middle slot; with offset 2, [A,B] becomes [blank,blank,A,B,blank,blank].
            for (int i = 0; i < mHalfOffset; i++) {
                items.add(0, mEmptyItem);
                items.add(mEmptyItem);
            }
            // The selection goes back to the first data row, just below the top padding; the
            // scroll offset is left as it is.
            mSelectedIndex = (mHalfOffset + 0);
            mItems = items;
            buildWheelItems();
        }
    }

    private void buildWheelItems() {
        // This guard also covers calls made after destory() has set both fields to null.
        if (mItems == null || mItems.isEmpty() || mViewGroup == null) {
            return;
        }
        mViewGroup.removeAllViews();
        // 显示滚轮的条数
        mDisplayCount = mHalfOffset * 2 + 1;
        for (int i = 0; i < mItems.size(); i++) {
            WheelItem item = mItems.get(i);
            if (item == null) {
                continue;
            }
            // The position passed here is the padded index; the row's click listener converts it
            // back to a data index.
            TextView v = makeChild(item.title, i);
            if (v != null) {
                mViewGroup.addView(v);
            }
        }
    }

    /**
     * 初始化滚轮项
     *
     * @param item
     * @param position
     * @return
     */
    private TextView makeChild(String item, int position) {
        TextView tv = new TextView(mContext);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.wheel_item_text_max_width), mItemWheelH);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        tv.setLayoutParams(p);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mWheelTextSize);
        tv.setText(item);
        // Padding rows have empty titles, so they get no click listener and tapping them selects
        // nothing.
        if (!TextUtils.isEmpty(item)) {
            tv.setOnClickListener(new ItemWheelClickListener(position));
        }
        tv.setGravity(Gravity.CENTER);

        // Applied again for each row. It sizes the inner layout and the wheel to exactly the
        // visible rows, and sets the wheel's width to its share of the parent width; 5 rows of 100
        // px give a height of 500 px.
        mViewGroup.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemWheelH * mDisplayCount));
        setLayoutParams(new LinearLayout.LayoutParams(mParentWidth / mWheelCount, mItemWheelH * mDisplayCount));
        return tv;
    }

    /**
     * 手动滑动时，改变滚轮项的颜色
     *
     * @param scrollTop
     */
    private void updateChild(int scrollTop) {
        if (mViewGroup == null || mViewGroup.getChildCount() <= 0) {
            return;
        }
        // Finds the row under the middle slot for a scroll offset, rounding the same way as the
        // snap in mScrollTask, so the highlight matches the row where the wheel will settle.
        int selIndex = (scrollTop / mItemWheelH) + mHalfOffset;
        int remaindY = scrollTop % mItemWheelH; // 余数
        int itemcount = scrollTop / mItemWheelH;
        if (remaindY == 0) {
            selIndex = itemcount + mHalfOffset;
        } else {
            if (remaindY > mItemWheelH / 2) {
                selIndex = itemcount + mHalfOffset + 1;
            }
        }
        int size = mViewGroup.getChildCount();
        TextView itemView;
        for (int i = 0; i < size; i++) {
            // The cast holds because every child is created by makeChild.
            itemView = (TextView)mViewGroup.getChildAt(i);
            if (itemView == null) {
                return;
            }
            // selIndex is a padded index, which matches the child positions.
            if (selIndex == i) {
                itemView.setTextColor(mWheelTextColorSel);
            } else {
                itemView.setTextColor(mWheelTextColorNor);
            }
        }
    }

    /**
     * 手动设置滚动哪一项时，改变滚轮项的颜色
     */
    private void updateChild() {
        // Highlights the stored mSelectedIndex instead of deriving it from the scroll offset;
        // setselection uses this after its jump.
        if (mViewGroup == null || mViewGroup.getChildCount() <= 0) {
            return;
        }
        int size = mViewGroup.getChildCount();
        TextView itemView;
        for (int i = 0; i < size; i++) {
            itemView = (TextView)mViewGroup.getChildAt(i);
            if (itemView == null) {
                return;
            }
            if (mSelectedIndex == i) {
                itemView.setTextColor(mWheelTextColorSel);
            } else {
                itemView.setTextColor(mWheelTextColorNor);
            }
        }
    }

    /**
     * 初始化背景，在选中项下方画一条线
     */
    private void initBg() {
        Drawable d = new Drawable() {
            @Override
            public void setColorFilter(ColorFilter cf) {

            }

            @Override
            public void setAlpha(int num) {

            }

            @Override
            public int getOpacity() {
                return 0;
            }

            @Override
            public void draw(Canvas canvas) {
                // Draws a line dw wide, centered horizontally, at y = mItemWheelH*(mHalfOffset+1),
                // the bottom edge of the middle slot; with 100 px rows and offset 2 that is y=300.
                int dw = getResources().getDimensionPixelSize(R.dimen.wheel_item_selected_width);
                int s = (getWidth() - dw) / 2;
                canvas.drawLine(s, mItemWheelH * (mHalfOffset + 1), s + dw, mItemWheelH * (mHalfOffset + 1), mPaint);
            }
        };
        this.setBackgroundDrawable(d);
    }

    private void onItemSelected() {
        if (mOnBTWheelViewSelectedListener != null) {
            // Subtracts the padding so the listener gets a 0-based data index.
            mOnBTWheelViewSelectedListener.onSelected(mSelectedIndex - mHalfOffset, mOrder);
        }
    }

    /**
     * 设置哪一项被选中 0为第一项
     *
     * @param i
     * @param initial
     * @param smooth
     */
    public void setselection(int i, boolean initial, boolean smooth) {
        // The padded index is stored at once; the scroll waits POST_DELAY ms.
        mSelectedIndex = i + mHalfOffset;
        final int p = i;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // An offset of p*mItemWheelH puts data row p in the middle slot, because the
                // padding rows fill the slots above it; with 100 px rows, row 3 scrolls to 300.
                if (smooth) {
                    smoothScrollTo(0, p * mItemWheelH);
                } else {
                    scrollTo(0, p * mItemWheelH);
                }
                // With initial set, the rows are only recolored. Otherwise the listener is
                // notified as soon as the scroll starts, not when it ends.
                if (initial) {
                    updateChild();
                } else {
                    onItemSelected();
                }
            }
        }, POST_DELAY);
    }

    /**
     * Behaves like setselection(i, true, false): it jumps without animation and recolors without
     * notifying.
     */
    public void setselection(int i) {
        mSelectedIndex = i + mHalfOffset;
        final int p = i;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, p * mItemWheelH);
                updateChild();
            }
        }, POST_DELAY);
    }

    /**
     * 重置视图
     */
    public void resetWheel() {
        // The jump to the top is posted, while pending snap polls and the running fling stop right
        // away. mSelectedIndex is not changed and the listener is not told.
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, 0);
            }
        });
        removeCallbacks(mScrollTask);
        abortScroll();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Any change in vertical offset, whether from dragging, flinging or code, recolors the
        // rows.
        if (oldt != t) { // 改变滚轮选项的颜色
            updateChild(t);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Lifting the finger starts the polling that snaps the wheel to a row once it stops.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            startScrollerTask();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void fling(int velocityY) {
        // Halves the fling velocity, so a flick carries the wheel a shorter distance.
        super.fling(velocityY / 2);
    }

    public void startScrollerTask() {
        // Baseline offset for the first poll to compare against.
        mScrollY = getScrollY();
        postDelayed(mScrollTask, CHECK_GAP);
    }

    /**
     * Drops the rows and data and stops polling. Because mViewGroup is then null, later setData
     * calls add no rows.
     */
    public void destory() {
        if (mItems != null) {
            mItems.clear();
            mItems = null;
        }
        if (mViewGroup != null) {
            mViewGroup.removeAllViews();
            mViewGroup = null;
        }
        removeCallbacks(mScrollTask);
    }

    @SuppressLint("NewApi")
    private void abortScroll() {
        if (Build.VERSION.SDK_INT >= 9) {
            OverScroller scroller = reflectScroller();
            if (scroller != null) {
                scroller.forceFinished(true);
                scroller.abortAnimation();
            }
        }
    }

    /**
     * Returns true when the scroller cannot be read.
     */
    public boolean isFinished() {
        boolean isfinished = true;
        OverScroller scroller = reflectScroller();
        if (scroller != null) {
            isfinished = scroller.isFinished();
        }
        return isfinished;
    }

    /**
     * Reads ScrollView's private mScroller field by reflection. Any failure, including a field
     * that is not an OverScroller, returns null, which abortScroll treats as nothing to stop.
     */
    private OverScroller reflectScroller() {
        try {
            @SuppressWarnings("rawtypes")
            Class clazz = ScrollView.class;
            @SuppressWarnings("unchecked")
            Field field = clazz.getDeclaredField("mScroller");
            field.setAccessible(true);
            return (OverScroller)field.get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private class ItemWheelClickListener implements View.OnClickListener {
        private int index;

        public ItemWheelClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            // Turns the padded row index back into a data index, then animates to it and notifies
            // the listener.
            setselection(index - mHalfOffset, false, true);
        }
    }

    /**
     * This class reads only title; id, level and superId are carried for callers.
     */
    public static class WheelItem {
        public String title;
        public int id;
        public int level;
        public int superId;

        public WheelItem(String title) {
            this.title = title;
        }

        public WheelItem(String title, int id) {
            this.title = title;
            this.id = id;
        }
    }
}
