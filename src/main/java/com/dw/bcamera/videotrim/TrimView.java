/*
 * Builds a horizontal video trim selector: a scrolling strip of thumbnails that spans the whole
 * video, two draggable trim bars with border frames, dark masks over the unselected parts, a play
 * progress marker and a text with the selected length. On the first layout, calcThumbnailInfo
 * turns the video duration and the trim limits into strip widths, thumbnail sizes and request
 * times. layoutThumbnailView then adds placeholder and image children and starts asynchronous
 * thumbnail generation. Results come back through thumbnail() and are posted to ThumbnailHandler,
 * which rotates each bitmap and sets it on its image view. Touch events move one bar at a time,
 * clamped by min and max pixel gaps, and point2time turns the borders' inner edges into video
 * times for TrimListener. destroy() stops the generator and makes the handler drop any bitmaps
 * still queued.
 */
package com.dw.bcamera.videotrim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.bcap.base.TException;
import com.dw.bcap.videoengine.TMediaKit;
import com.dw.bcap.videoengine.TVideoThumbGenerator;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.lang.ref.WeakReference;

public class TrimView extends FrameLayout implements BTHorizontalScrollView.ScrollListener, MovieControllerOverlay.TrimBar,
        TVideoThumbGenerator.ThumbnailCallBack {
    private static final String TAG = TrimView.class.getSimpleName();


    /**
     * Both limits are static, so they are shared by every TrimView; the defaults are 5000 ms and
     * 60000 ms. calcThumbnailInfo reads them only once, on the first layout, so the setters must
     * run before that to change the strip.
     */
    public static int mTrimMinDuration = 5 * 1000;
    public static int mTrimMaxDuration = 60 * 1000;

    /**
     * Read once in the constructor; mDuration is in milliseconds, and the width, height and
     * rotation set the thumbnail aspect ratio and how each bitmap is turned.
     */
    private TMediaKit.TMediaInfo mVideoInfo;

    private BTHorizontalScrollView mThumbnailScroller;
    /**
     * The container holds the leading placeholder, the thumbnail image views and the trailing
     * placeholder, in that child order, and is laid out wider than the scroller so it can scroll.
     */
    private LinearLayout mThumbnailContainer;

    /**
     * The inner edges of the borders (the left one's right edge and the right one's left edge) are
     * the points that point2time turns into the trim start and end.
     */
    private ImageView mLeftBorderView;
    private ImageView mRightBorderView;
    private ImageView mProgressView;

    private ImageView mLeftTrimBar;
    private ImageView mRightTrimBar;

    private View mTopBorderView;
    private View mBottomBorderView;

    private View mLeftThumbMaskView;
    private View mRightThumbMaskView;

    /**
     * Pixel gaps between the borders' inner edges that match the min and max trim durations at the
     * page scale; they stay -1 until calcThumbnailInfo runs.
     */
    private int mMinLenBetweenBar = -1;
    private int mMaxLenBetweenBar = -1;

    private Drawable mBorderWhiteDrawable;
    private Drawable mBorderYellowDrawable;
    private Drawable mTrimBarWhiteDrawable;
    private Drawable mTrimBarYellowDrawable;

    private TVideoThumbGenerator mThumbnailGenerator;
    private int mThumbnailWidth;
    private int mThumbnailHeight;
    private int mThumbnailCount;
    /**
     * Request time in ms for each thumbnail image view, in strip order; thumbnail() matches
     * callbacks against these values to find the view index.
     */
    private long[] mThumbnailTimes;

    /**
     * Set to false when the video is no longer than the minimum trim duration; onTouchEvent then
     * ignores every touch.
     */
    private boolean mCanTrim = true;

    private String mVideoPath; //视频路径

    private TextView mTrimLengthView;


    private final int trim_bar_padding_in_pixel = 0;
    private final int trim_border_padding_in_pixel = 0;

    private int thumbHeight;

    private int progressHeight;

    private int thumbHoriMargin;

    private int thumbTopMargin;

    private int trimHeight;

    private int trimLengthTextMarginVert;
    private int trimLengthTextSizePx;
    /**
     * Left x of each bar after a drag or the right-bar fix in calcThumbnailInfo, so that later
     * layouts keep the bar where it is; -1 means the default position taken from thumbHoriMargin.
     */
    private int mLeftTrimBarLeft = -1;
    private int mRightTrimBarLeft = -1;

    private enum EVENT_LOCATION {Location_none, Location_leftbar, location_rightbar}

    /**
     * Which bar the current gesture grabbed; set in downEvent and reset to none in upEvent.
     */
    private EVENT_LOCATION mEventLocation = EVENT_LOCATION.Location_none;

    public void setTrimListener(TrimListener mListener) {
        this.mListener = mListener;
    }

    private TrimListener mListener;

    /**
     * mThumbnailAllWidth is the strip width covered by thumbnails, without the placeholders.
     * mThumbnailPlaceHolderWidth is the blank space at each end of the strip. Both are computed
     * once and -1 means not yet.
     */
    private int mThumbnailAllWidth = -1;
    private int mThumbnailPlaceHolderWidth = -1;

    /**
     * Last time given to updateProgress; it is applied again after each layout so the marker
     * follows bar and size changes.
     */
    private int mCurrentPlayTime = 0;//当前要显示的位置

    /**
     * Created while the view is constructed, so its messages are handled on the thread that built
     * the view.
     */
    private ThumbnailHandler mThumbnailHandler = new ThumbnailHandler(this);

    public void setMinTrimDuration(int mTrimMinDuration) {
        // A zero or negative value falls back to 2000 ms.
        TrimView.mTrimMinDuration = mTrimMinDuration <= 0 ? 2 * 1000 : mTrimMinDuration;
    }

    public void setMaxTrimDuration(int mTrimMaxDuration) {
        // Needs mVideoInfo from the constructor; a request longer than the video is clamped, e.g.
        // 60000 on a 30000 ms video stores 30000.
        TrimView.mTrimMaxDuration = mTrimMaxDuration > mVideoInfo.mDuration ? mVideoInfo.mDuration : mTrimMaxDuration;
    }


    public TrimView(Context context, String videoPath) {
        super(context);
        setBackgroundResource(android.R.color.white);
        this.mVideoPath = videoPath;
        // Media info is read synchronously before any child view is made. initDrawables must run
        // before initView because initView uses the white drawables.
        mVideoInfo = TMediaKit.getMediaInfo(this.mVideoPath);

        initDrawables();
        initView();
    }

    /**
     * 获得裁减的开始时间
     */
    public int getTrimStartTime() {
        // Valid only after layout, since it reads the left border's laid-out right edge and the
        // strip's scroll offset.
        int time = point2time(mLeftBorderView.getRight());
        return time;
    }

    /**
     * 获得裁剪的结束时间
     */
    public int getTrimEndTime() {
        int time = point2time(mRightBorderView.getLeft());
        return time;
    }


    /**
     * The white drawables mark an idle bar and the yellow ones a grabbed bar; focusTrimBar swaps
     * them. Their intrinsic sizes also feed the placeholder width and getPreferredHeight.
     */
    private void initDrawables() {
        Resources r = getResources();

        mBorderWhiteDrawable = r.getDrawable(R.drawable.ic_trim_white_top_new);
        mBorderYellowDrawable = r.getDrawable(R.drawable.ic_trim_yellow_top_new);

        mTrimBarWhiteDrawable = r.getDrawable(R.drawable.ic_trim_white_bottom_new);
        mTrimBarYellowDrawable = r.getDrawable(R.drawable.ic_trim_yellow_bottom_new);
    }


    @SuppressLint("NewApi")
    private void initView() {
        Context context = getContext();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Children added with these 1x1 params get their real bounds from the explicit layout()
        // calls in layoutSubView, not from the params.
        FrameLayout.LayoutParams sizeParams = new FrameLayout.LayoutParams(1, 1);


        mThumbnailScroller = new BTHorizontalScrollView(context);
        {
            // The listener routes scroll changes to onScroll, which keeps the masks and the
            // listener time in step with the strip.
            mThumbnailScroller.setScrollListener(this);
            mThumbnailScroller.setHorizontalScrollBarEnabled(false);
            mThumbnailScroller.setVerticalScrollBarEnabled(false);
            mThumbnailScroller.setHorizontalFadingEdgeEnabled(false);
            mThumbnailScroller.setVerticalFadingEdgeEnabled(false);
            mThumbnailScroller.setFadingEdgeLength(0);

            mThumbnailScroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        // Children draw in the order they are added, so the scroller and its thumbnails stay below
        // the borders, marker, bars and masks.
        addView(mThumbnailScroller, sizeParams);

        mThumbnailContainer = new LinearLayout(context);

        {
            //控件变宽
            FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mThumbnailScroller.addView(mThumbnailContainer, scrollParams);
        }
        //左侧
        mLeftBorderView = new ImageView(context);
        mLeftBorderView.setImageDrawable(mBorderWhiteDrawable);
        addView(mLeftBorderView, params);

        mRightBorderView = new ImageView(context);
        mRightBorderView.setImageDrawable(mBorderWhiteDrawable);
        addView(mRightBorderView, params);

        //播放进度
        mProgressView = new ImageView(context);
        mProgressView.setImageResource(R.drawable.ic_trim_play_progress_new);
        mProgressView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ScaleUtils.scale(4), ScaleUtils.scale(116));
        addView(mProgressView, lParams);

        mLeftTrimBar = new ImageView(context);
        mLeftTrimBar.setImageDrawable(mTrimBarWhiteDrawable);
        mLeftTrimBar.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams lParams1 = new FrameLayout.LayoutParams(ScaleUtils.scale(40), ScaleUtils.scale(216));
        addView(mLeftTrimBar, lParams1);

        mRightTrimBar = new ImageView(context);
        mRightTrimBar.setImageDrawable(mTrimBarWhiteDrawable);
        mRightTrimBar.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams lParams2 = new FrameLayout.LayoutParams(ScaleUtils.scale(40), ScaleUtils.scale(216));
        addView(mRightTrimBar, lParams2);

        mTopBorderView = new View(context);
        mTopBorderView.setBackgroundResource(R.color.transparent);
        addView(mTopBorderView, sizeParams);


        mBottomBorderView = new View(context);
        mBottomBorderView.setBackgroundResource(R.color.transparent);
        addView(mBottomBorderView, sizeParams);


        mLeftThumbMaskView = new View(context);
        mLeftThumbMaskView.setBackgroundResource(R.color.thumb_mask_dark_color);
        addView(mLeftThumbMaskView, sizeParams);

        mRightThumbMaskView = new View(context);
        mRightThumbMaskView.setBackgroundResource(R.color.thumb_mask_dark_color);
        addView(mRightThumbMaskView, sizeParams);


        //prepare sizes and measures
        thumbHeight = ScaleUtils.scale(116);
        progressHeight = thumbHeight;
        trimHeight = ScaleUtils.scale(128);
        trimLengthTextMarginVert = ScaleUtils.scale(32);
        trimLengthTextSizePx = ScaleUtils.scale(30);
        thumbHoriMargin = ScaleUtils.scale(24);
        // Leaves room above the strip for the length text and its top and bottom margins; e.g. if
        // the scaled values were 30 and 32, the strip would start at 30 + 2 * 32 = 94 px.
        thumbTopMargin = trimLengthTextSizePx + trimLengthTextMarginVert * 2;


        //Trim 时间显示
        {
            mTrimLengthView = new TextView(context);
            mTrimLengthView.setTextColor(context.getResources().getColor(R.color.trim_length_tip_color));

            FrameLayout.LayoutParams lParams3 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lParams3.topMargin = trimLengthTextMarginVert;

            mTrimLengthView.setGravity(Gravity.CENTER);

            addView(mTrimLengthView, lParams3);
        }


    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // FrameLayout positions the children first; layoutSubView then overrides their bounds with
        // the trim geometry.
        super.onLayout(changed, l, t, r, b);
        layoutSubView(l, t, r, b);
    }

    /**
     * Places the bars, the borders, the zero-height top and bottom lines, the thumbnail strip and
     * the masks, then refreshes the length text, progress marker and masks, which all read the
     * border edges set here.
     */
    private void layoutSubView(int l, int t, int r, int b) {
        int width = r - l;

        int leftBarLeft;

        if (-1 != mLeftTrimBarLeft) {
            leftBarLeft = mLeftTrimBarLeft;
        } else {
            // Centers the left bar on thumbHoriMargin; e.g. a margin of 24 and a bar 40 wide give
            // left = 4, so the bar's center sits at x = 24.
            leftBarLeft = thumbHoriMargin - mLeftTrimBar.getMeasuredWidth() / 2;
        }
        //修正左上角 和左下角
        {
            //左上，左下带个杠
            int left = leftBarLeft;
            int top = thumbTopMargin;
            int right = left + mLeftTrimBar.getMeasuredWidth();
            int bottom = top + mLeftTrimBar.getMeasuredHeight();
            mLeftTrimBar.layout(left, top, right, bottom);
            //左边的框
            {
                // Centers the border horizontally on its bar.
                left = mLeftTrimBar.getLeft() + (mLeftTrimBar.getMeasuredWidth() - mLeftBorderView.getMeasuredWidth()) / 2;
                right = left + mLeftBorderView.getMeasuredWidth();
                top = thumbTopMargin;
                bottom = top + mLeftBorderView.getMeasuredHeight();
                mLeftBorderView.layout(left, top, right, bottom);
            }
        }

        //修正右上角和右下角
        {
            int right;
            int left;
            if (-1 != mRightTrimBarLeft) {
                left = mRightTrimBarLeft;
                right = left + mRightTrimBar.getMeasuredWidth();
            } else {
                // Mirrors the left bar, so the right bar's center sits thumbHoriMargin in from the
                // right edge of the view.
                right = width - (thumbHoriMargin - mRightTrimBar.getMeasuredWidth() / 2);
                left = right - mRightTrimBar.getMeasuredWidth();
            }

            int top = thumbTopMargin;
            int bottom = top + mRightTrimBar.getMeasuredHeight();
            mRightTrimBar.layout(left, top, right, bottom);

            //右边的框
            {
                left = mRightTrimBar.getLeft() + (mRightTrimBar.getMeasuredWidth() - mRightBorderView.getMeasuredWidth()) / 2;
                right = left + mLeftBorderView.getMeasuredWidth();
                top = thumbTopMargin;
                bottom = top + thumbHeight;
                mRightBorderView.layout(left, top, right, bottom);
            }
        }

        //上下两边的分割线
        {
            // The top line sits just above the strip and the bottom line at the left border's
            // bottom; both have zero height and run from the center of the left border to the
            // center of the right border.
            int top = thumbTopMargin - mTopBorderView.getMeasuredHeight();
            int bottom = top + 0;

            int left = mLeftBorderView.getRight() - mLeftBorderView.getMeasuredWidth() / 2;
            int right = mRightBorderView.getLeft() + mRightBorderView.getMeasuredWidth() / 2;

            mTopBorderView.layout(left, top, right, bottom);
            top = mLeftBorderView.getBottom();
            bottom = top + 0;
            mBottomBorderView.layout(left, top, right, bottom);
        }

        //miniPlayer布局,即缩略图布局
        {
            int top = thumbTopMargin;
            // The strip spans the full view width; the placeholders inside it keep its first and
            // last frames clear of the view edges.
            int bottom = top + ScaleUtils.scale(116);

            int left = 0;
            int right = width;
            com.dw.bcamera.videotrim.TrimView.this.layoutThumbnailView(left, top, right, bottom);
        }

        // update mask
        {
            int top =0 ;
            int left;
            int right;

            {
                //mask in left
                top = thumbTopMargin;
                left = 0;
                right = mLeftTrimBar.getLeft();
                int bottom = top + thumbHeight;
                mLeftThumbMaskView.layout(left, top, right, bottom);
            }

            {
                //mask in right
                top = thumbTopMargin;
                right=width;
                left = mRightTrimBar.getRight();
                int bottom = top + thumbHeight;
                mRightThumbMaskView.layout(left, top, right, bottom);
            }
        }

        // Must come after the borders are placed, because all three read the border edges.
        updateTrimLengthInfo();
        updateProgress(mCurrentPlayTime);
        updateThumbMask();
    }

    /**
     * The placeholder width and the strip sizes are computed only once (guarded by -1), and the
     * children are created and thumbnail generation started only once (guarded by an empty
     * container).
     */
    private void layoutThumbnailView(int l, int t, int r, int b) {
        Context context = getContext();
        mThumbnailScroller.layout(l, t, r, b);


        if (-1 == mThumbnailPlaceHolderWidth) {
            int left_trim_bar_offset = 0;
            int trim_bar_width = mTrimBarWhiteDrawable.getIntrinsicWidth();
            int trim_boder_view_width = mBorderWhiteDrawable.getIntrinsicWidth();
            // Half of the bar width plus the border width; e.g. intrinsic widths of 40 and 10 give
            // a 25 px placeholder on each side.
            mThumbnailPlaceHolderWidth = left_trim_bar_offset + (trim_bar_width + trim_boder_view_width) / 2;
        }

        if (-1 == mThumbnailAllWidth) {
            // One page is the scroller width minus both placeholders, i.e. the span the visible
            // strip maps to one page of duration.
            calcThumbnailInfo(r - l - mThumbnailPlaceHolderWidth * 2);
        }

        // The container is laid out by hand to the full strip width plus both placeholders, which
        // lets the scroller scroll across it.
        mThumbnailContainer.layout(0, 0, mThumbnailAllWidth + mThumbnailPlaceHolderWidth * 2, b - t);

        //check thumbnail count
        if (mThumbnailContainer.getChildCount() == 0) {
            //add thumbnail placeHolder
            {
                View v = new View(context);
                v.setBackgroundResource(R.color.transparent_color);
                mThumbnailContainer.addView(v, mThumbnailPlaceHolderWidth, mThumbnailHeight);
            }

            // Every thumbnail has the same width except the last, which takes the remainder so the
            // widths add up to mThumbnailAllWidth; e.g. 1000 px with 150 px thumbnails gives six
            // of 150 and a last one of 100.
            for (int i = 0; i < mThumbnailCount; i++) {
                ImageView iView = new ImageView(context);
                iView.setScaleType(ImageView.ScaleType.FIT_XY);

                int w = mThumbnailWidth;
                if (i == mThumbnailCount - 1) {
                    w = mThumbnailAllWidth - (mThumbnailCount - 1) * w;
                }

                mThumbnailContainer.addView(iView, w, mThumbnailHeight);
            }

            //add thumbnail placeHolder
            {
                View v = new View(context);
                v.setBackgroundResource(R.color.transparent_color);
                mThumbnailContainer.addView(v, mThumbnailPlaceHolderWidth, mThumbnailHeight);
            }
            // Started only after the image views exist, because the callbacks look up container
            // children by index.
            processVideoThumbnails();
        }
    }

    //计算
    private void calcThumbnailInfo(int onePageWidth) {
        // One page (the visible strip width) shows onePageDuration. A video longer than 10 times
        // the max trim uses a page of twice the max, one longer than the max uses a page equal to
        // the max, and any other video fits on a single page.
        TMediaKit.TMediaInfo info = mVideoInfo;
        int duration = info.mDuration;//一共多少毫秒
        if (duration <= mTrimMinDuration) {
            mCanTrim = false;
        }

        long onePageDuration = mTrimMaxDuration;
        if (duration > mTrimMaxDuration * 10) {
            onePageDuration = mTrimMaxDuration * 2;
        } else if (duration > mTrimMaxDuration) {
            onePageDuration = mTrimMaxDuration;
        } else {
            //one page
            onePageDuration = duration;
        }

        //总共页数
        int thumbPageCount = (int) (duration / onePageDuration);
        // Whole pages plus the fraction of a page left over; e.g. 150000 ms with a 60000 ms page
        // and a 1000 px page width gives 2 pages plus 0.5 of a page, so 2500 px.
        mThumbnailAllWidth = thumbPageCount * onePageWidth +
                (int) (((float) (duration - thumbPageCount * onePageDuration) / onePageDuration) * onePageWidth);
        //compute thumbnail information

        mThumbnailHeight = mThumbnailScroller.getHeight();
        // The height comes from the scroller's laid-out height, and the width keeps the video's
        // aspect ratio, swapping the dimensions for 90 and 270 rotation; e.g. 1920x1080 at
        // rotation 0 and a height of 116 gives 206 px.
        if (info.mVideoRotation == 0 || info.mVideoRotation == 180) {
            mThumbnailWidth = mThumbnailHeight * info.mVideoWidth / info.mVideoHeight;
        } else {
            mThumbnailWidth = mThumbnailHeight * info.mVideoHeight / info.mVideoWidth;
        }

        // Rounded up so the thumbnails cover the whole strip. Request times are evenly spaced from
        // 0; e.g. 30000 ms over 7 thumbnails gives a step of 4285 and times 0, 4285, ... 25710.
        mThumbnailCount = (int) Math.ceil((double) mThumbnailAllWidth / (double) mThumbnailWidth);
        mThumbnailTimes = new long[mThumbnailCount];
        int timeDelta = info.mDuration / mThumbnailCount;

        for (int index = 0; index < mThumbnailCount; index++) {
            mThumbnailTimes[index] = timeDelta * index;
        }

        // The trim limits expressed in pixels at the page scale; e.g. a 60000 ms page 1000 px wide
        // turns a 5000 ms minimum into 83 px and a 60000 ms maximum into 1000 px.
        mMinLenBetweenBar = (int) ((float) mTrimMinDuration / onePageDuration * onePageWidth);
        mMaxLenBetweenBar = (int) ((float) mTrimMaxDuration / onePageDuration * onePageWidth);

        // The gap may not exceed one page, so both borders can stay on screen together.
        if (mMaxLenBetweenBar > onePageWidth) {
            mMaxLenBetweenBar = onePageWidth;
        }

        //fix rightbar location
        if (mMaxLenBetweenBar < onePageWidth) {
            // When the max gap is shorter than a page, as with a page of twice the max trim, the
            // right border and bar are moved to sit the max gap to the right of the left border.
            // The new bar left is stored so later layouts keep it there.
            Rect bound = getViewBound(mLeftBorderView);
            int width = bound.width();
            bound.left = bound.right + mMaxLenBetweenBar;
            bound.right = bound.left + width;
            setViewBound(mRightBorderView, bound);

            bound = getViewBound(mLeftTrimBar);
            width = bound.width();
            // Moves the right bar by the same distance as the right border, keeping the bar
            // centered on its border.
            bound.left = bound.right + mMaxLenBetweenBar - mLeftTrimBar.getWidth() + mLeftBorderView.getWidth();
            bound.right = bound.left + width;
            setViewBound(mRightTrimBar, bound);
            mRightTrimBarLeft = bound.left;
        }

    }

    /**
     * The generator is sized to the thumbnail dimensions and reports each result through
     * thumbnail(); if init or the request throws TException, the image views stay empty.
     */
    private void processVideoThumbnails() {
        mThumbnailGenerator = new TVideoThumbGenerator();
        try {
            mThumbnailGenerator.init(mVideoPath, mThumbnailWidth, mThumbnailHeight);
            mThumbnailGenerator.generateThumbAsynchronouslyForTimes(mThumbnailTimes, this);
        } catch (TException e) {
        }
    }

    /**
     * Converts the time to a view x, adds the leading placeholder and centers the marker on it;
     * e.g. a 30000 ms video, a 1000 px strip, time 15000, no scroll and a 25 px placeholder give x
     * = 525, so a 4 px marker starts at 523.
     */
    public void updateProgress(int time) {
        this.mCurrentPlayTime = time;

        int point = this.time2point(time) + mThumbnailPlaceHolderWidth;
        final int width = mProgressView.getMeasuredWidth();
        int startX = point - width / 2;
        //fixProgressViewLocation
        if (startX > mRightBorderView.getLeft()) {
            // The marker never starts past the right border's inner edge.
            startX = mRightBorderView.getLeft();
        }
        int left = startX;
        int top =  thumbTopMargin ;
        int right = startX + width;
        int bottom = top + thumbHeight;
        setViewBound(mProgressView, new Rect(left, top, right, bottom));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children first; the view's own size is then replaced by the rules
        // below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //设置全局宽和高
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * EXACTLY uses the given size, AT_MOST uses the full display width, and UNSPECIFIED gives 0.
     */
    private int measureWidth(int measureSpec) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        int result = 0;

        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // at most: make it as wide as the screen
            if (specMode == View.MeasureSpec.AT_MOST) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels;

                result = width;
            } else {
                result = 0;
            }
        }

        return result;
    }

    /**
     * EXACTLY uses the given size, AT_MOST uses getPreferredHeight, and UNSPECIFIED gives 0.
     */
    private int measureHeight(int measureSpec) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        int result = 0;

        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = getPreferredHeight();
            } else {
                result = 0;
            }
        }

        return result;
    }

    public int getPreferredHeight() {
        // The intrinsic heights of the yellow border and bar, plus the text area above the strip
        // and 7 dp and 4 dp of padding.
        return mBorderYellowDrawable.getIntrinsicHeight()
                + mTrimBarYellowDrawable.getIntrinsicHeight()
                + dp2pixel(getContext(), 7) + thumbTopMargin
                + dp2pixel(getContext(), 4);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass on when the video is too short to trim.
        if (!mCanTrim) return false;

        final int action = event.getAction();

        // Masking drops the pointer-index bits. CANCEL is handled like UP so a bar is never left
        // grabbed.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                return downEvent(event);
            }

            case MotionEvent.ACTION_MOVE: {
                return moveEvent(event);
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                return upEvent(event);
            }

            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * x of the previous event; move offsets are measured from it, and it is reset to -1 when a
     * gesture ends.
     */
    private int mLastMotionX;

    /**
     * Hit-tests the bars with enlarged areas: the left bar's area reaches a full bar width to its
     * left and half a width to its right, and the right bar's area the reverse. Both reach 7 dp
     * further down. The left bar is tested first, so it wins where the areas overlap. The method
     * always returns true, so later moves of the gesture arrive even when no bar was hit.
     */
    private boolean downEvent(MotionEvent event) {
        // Rounds to the nearest pixel.
        int x = (int) (event.getX() + 0.5f);
        int y = (int) (event.getY() + 0.5f);

        int leftOffsetRight = mLeftTrimBar.getWidth() / 2;

        int leftOffsetTop = 0;
        int leftOffsetBottom = dp2pixel(getContext(), 7);


        if (pointLocateInView(x, y, mLeftTrimBar, -mLeftTrimBar.getWidth(), leftOffsetTop, leftOffsetRight, leftOffsetBottom)) {
            //左杠
            mEventLocation = EVENT_LOCATION.Location_leftbar;
            focusTrimBar(true, true);

        } else if (pointLocateInView(x, y, mRightTrimBar, -leftOffsetRight, leftOffsetTop, mLeftTrimBar.getWidth(), leftOffsetBottom)) {
            //右杠
            mEventLocation = EVENT_LOCATION.location_rightbar;
            focusTrimBar(false, true);

        }

        //keep last motion
        mLastMotionX = x;

        //启动监听器
        if (mEventLocation != EVENT_LOCATION.Location_none) {
            //start focus
            mProgressView.setVisibility(View.INVISIBLE);
            // The progress marker is hidden while a bar is dragged and shown again in upEvent.
            if (mListener != null) {
                mListener.trimBarStart(mEventLocation == EVENT_LOCATION.Location_leftbar);
            }
        }

        return true;
    }


    /**
     * Applies the x change since the last event to the grabbed bar only and reports the new time
     * at that bar's border inner edge; a gesture that grabbed no bar moves nothing.
     */
    private boolean moveEvent(MotionEvent event) {
        int x = (int) (event.getX() + 0.5f);


        if (x == mLastMotionX) {
            return true;
        }

        int offset = x - mLastMotionX;

        if (mEventLocation == EVENT_LOCATION.Location_leftbar) {
            updateLeftTrimBarAndBorderAndMask(offset);
        } else if (mEventLocation == EVENT_LOCATION.location_rightbar) {
            updateRightTrimBarAndBorderAndMask(offset);
        }

        //keep last motion
        mLastMotionX = x;
        if (mEventLocation != EVENT_LOCATION.Location_none && mListener != null) {
            boolean leftBar = mEventLocation == EVENT_LOCATION.Location_leftbar;
            int time = leftBar ? point2time(mLeftBorderView.getRight()) : point2time(mRightBorderView.getLeft());
            mListener.trimBarMove(leftBar, time);
        }

        return true;
    }

    /**
     * Replays the final position through moveEvent first, so the last step counts before the end
     * time is reported.
     */
    private boolean upEvent(MotionEvent event) {

        moveEvent(event);

        // cancel trim bar focus

        focusTrimBar(mEventLocation == EVENT_LOCATION.Location_leftbar, false);

        if (mEventLocation != EVENT_LOCATION.Location_none) {
            mProgressView.setVisibility(View.VISIBLE);

            if (mListener != null) {
                boolean leftBar = mEventLocation == EVENT_LOCATION.Location_leftbar;
                int time = leftBar ? point2time(mLeftBorderView.getRight()) : point2time(mRightBorderView.getLeft());
                mListener.trimBarEnd(leftBar, time);
            }
        }


        // Clears the gesture state so the next down event starts fresh.
        mEventLocation = EVENT_LOCATION.Location_none;
        mLastMotionX = -1;

        return true;
    }

    /**
     * Only swaps drawables; bounds are untouched, so no layout is needed.
     */
    private void focusTrimBar(boolean left, boolean focus) {

        Drawable borderDrawable = focus ? mBorderYellowDrawable : mBorderWhiteDrawable;
        Drawable barDrawable = focus ? mTrimBarYellowDrawable : mTrimBarWhiteDrawable;

        if (left) {
            //左
            mLeftBorderView.setImageDrawable(borderDrawable);
            mLeftTrimBar.setImageDrawable(barDrawable);
        } else {
            //右边
            mRightBorderView.setImageDrawable(borderDrawable);
            mRightTrimBar.setImageDrawable(barDrawable);
        }
    }

    /**
     * 判断触点是否在Trim bar上
     *
     * @param x X坐标
     * @param y Y坐标
     * @param v 要判断的view
     * @param l 加到view左边界的偏移值，正数表示范围缩小，负数表示范围变大
     * @param t 加到view上边界的偏移值，正数表示范围缩小，负数表示范围变大
     * @param r 加到view右边界的偏移值，正数表示范围变大，负数表示范围缩小
     * @param b 加到view下边界的偏移值，正数表示范围变大，负数表示范围缩小
     * @return 触点是否在扩展后的范围内
     */
    private boolean pointLocateInView(int x, int y, View v,
                                      int l, int t, int r, int b) {
        if (v == null) {
            return false;
        }

        // e.g. a bar at x 4..44 with l = -40 and r = 20 accepts x from -36 to 64.
        Rect bound = getViewBound(v);
        bound.left += l;
        bound.top += t;
        bound.right += r;
        bound.bottom += b;

        return bound.contains(x, y);
    }

    /**
     * 更新左边的框，和左侧的trimbar
     */
    private void updateLeftTrimBarAndBorderAndMask(int offset) {
        // Clamps the offset in order: the bar stays inside the view's left edge, the gap may not
        // exceed the max, the gap may not fall below the min, and the bar may not pass the right
        // bar. A later clamp overrides an earlier one. E.g. a left inner edge at 200, a right one
        // at 600, a max of 500 and an offset of -150 give 200 - 150 + 500 < 600, so the offset
        // becomes -100 and the gap ends at 500.
        Rect leftBarBound = getViewBound(mLeftTrimBar);
        if (leftBarBound.left + offset < 0) {
            offset = 0 - leftBarBound.left;
        }
        Rect leftBorderBound = getViewBound(mLeftBorderView);
        Rect rightBorderBound = getViewBound(mRightBorderView);
        if (leftBorderBound.right + offset + mMaxLenBetweenBar < rightBorderBound.left) {
            offset = rightBorderBound.left - leftBorderBound.right - mMaxLenBetweenBar;
        }

        if (leftBorderBound.right + offset + mMinLenBetweenBar > rightBorderBound.left) {
            offset = rightBorderBound.left - leftBorderBound.right - mMinLenBetweenBar;
        }

        Rect rightBarBound = getViewBound(mRightTrimBar);
        if (leftBarBound.right + offset > rightBarBound.left) {
            offset = rightBarBound.left - leftBarBound.right;
        }

        //update left trim bar
        leftBarBound.left += offset;
        leftBarBound.right += offset;
        setViewBound(mLeftTrimBar, leftBarBound);

        //update left border view

        leftBorderBound.left += offset;
        leftBorderBound.right += offset;
        setViewBound(mLeftBorderView, leftBorderBound);

        //update top border view
        Rect topBorderBound = getViewBound(mTopBorderView);
        // The top and bottom lines now start at the left border's inner edge.
        topBorderBound.left = leftBorderBound.right;
        setViewBound(mTopBorderView, topBorderBound);

        Rect bottomBorderBound = getViewBound(mBottomBorderView);
        bottomBorderBound.left = topBorderBound.left;
        setViewBound(mBottomBorderView, bottomBorderBound);

        //update mask
        {
            Rect maskBound = getViewBound(mLeftThumbMaskView);
            maskBound.right = leftBorderBound.left;
            setViewBound(mLeftThumbMaskView, maskBound);
        }

        // Kept so the next layoutSubView leaves the bar where it was dragged.
        mLeftTrimBarLeft = leftBarBound.left;

        updateTrimLengthInfo();
        updateThumbMask();
    }

    /**
     * 更新右边的框，右侧的trimbar和mask
     */
    private void updateRightTrimBarAndBorderAndMask(int offset) {
        // Mirrors the left-side clamps against the view's width. E.g. a left inner edge at 100, a
        // right one at 200, a min of 83 and an offset of -150 give 200 - 150 - 83 < 100, so the
        // offset becomes -17 and the gap ends at 83.
        int lastEdge = 0;

        lastEdge = this.getWidth();
        Rect rightBarBound = getViewBound(mRightTrimBar);
        if (rightBarBound.right + offset > lastEdge) {
            offset = lastEdge - rightBarBound.right;
        }

        Rect leftBorderBound = getViewBound(mLeftBorderView);
        Rect rightBorderBound = getViewBound(mRightBorderView);

        if (rightBorderBound.left + offset - mMaxLenBetweenBar > leftBorderBound.right) {
            offset = leftBorderBound.right + mMaxLenBetweenBar - rightBorderBound.left;
        }

        if (rightBorderBound.left + offset - mMinLenBetweenBar < leftBorderBound.right) {
            offset = leftBorderBound.right + mMinLenBetweenBar - rightBorderBound.left;
        }

        Rect leftBarBound = getViewBound(mLeftTrimBar);
        if (rightBarBound.left + offset < leftBarBound.right) {
            offset = leftBarBound.right - rightBarBound.left;
        }

        // update right trim bar
        {
            rightBarBound.left += offset;
            rightBarBound.right += offset;
            setViewBound(mRightTrimBar, rightBarBound);
        }

        // update right border view
        {
            rightBorderBound.left += offset;
            rightBorderBound.right += offset;
            setViewBound(mRightBorderView, rightBorderBound);
        }

        // update top border view
        {
            Rect topBorderBound = getViewBound(mTopBorderView);
            topBorderBound.right = rightBorderBound.left;
            setViewBound(mTopBorderView, topBorderBound);

        }

        {
            Rect bottomBorderBound = getViewBound(mBottomBorderView);
            bottomBorderBound.right = rightBorderBound.left;
            setViewBound(mBottomBorderView, bottomBorderBound);

        }

        //update mask
        {
            Rect maskBound = getViewBound(mRightThumbMaskView);
            maskBound.left = rightBorderBound.right;
            setViewBound(mRightThumbMaskView, maskBound);
        }

        // Kept so the next layoutSubView leaves the bar where it was dragged.
        mRightTrimBarLeft = rightBarBound.left;

        updateTrimLengthInfo();
        updateThumbMask();
    }

    private Rect getViewBound(View view) {
        // Returns a new Rect each time, so callers can change it freely.
        Rect bound = new Rect();
        bound.left = view.getLeft();
        bound.top = view.getTop();
        bound.right = view.getRight();
        bound.bottom = view.getBottom();

        return bound;
    }

    private void setViewBound(View v, Rect bound) {

        if (v == null || bound == null) {
            return;
        }

        Rect oldBound = getViewBound(v);

        // Skips layout() when the bounds are unchanged.
        if (oldBound.equals(bound)) {
            return;
        }

        v.layout(bound.left, bound.top, bound.right, bound.bottom);
    }

    public void logViewBound(View v) {

        if (v == null) {
            return;
        }

        Rect bound = getViewBound(v);
        Log.e(TAG, "left = " + bound.left + ", right = " + bound.right
                + ", top = " + bound.top + ", bottom = " + bound.bottom);

    }

    public static int dp2pixel(Context context, int dpvalue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; e.g. a density of 2.625 and 7 dp give 18.375 + 0.5,
        // truncated to 18.
        return (int) (dpvalue * scale + 0.5f);
    }

    public static int pixle2dp(Context context, int pixel) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pixel / scale + 0.5f);
    }

    /**
     * Adds the scroll offset, removes the leading placeholder and scales the strip fraction by the
     * duration; e.g. x 125, no scroll, a 25 px placeholder, a 1000 px strip and a 30000 ms video
     * give 3000 ms. A point inside the leading placeholder gives a negative time.
     */
    private int point2time(int point) {
        int scrollX = this.mThumbnailScroller.getScrollX();
        int validPoint = point + scrollX - mThumbnailPlaceHolderWidth;
        float percent = (float) validPoint / mThumbnailAllWidth;
        int time = (int) (mVideoInfo.mDuration * percent);
        return time;
    }

    private int time2point(int time) {
        // The inverse of point2time without the placeholder; updateProgress adds it back.
        float percent = (float) time / mVideoInfo.mDuration;
        int point = (int) (mThumbnailAllWidth * percent);
        int scrollX = this.mThumbnailScroller.getScrollX();
        return point - scrollX;
    }

    private void updateTrimLengthInfo() {
        if (mTrimLengthView != null) {
            int left = point2time(mLeftBorderView.getRight());
            int right = point2time(mRightBorderView.getLeft());
            int duration = right - left;
            // The selected length is the difference of the two inner-edge times, shown in seconds
            // through the trim_length format.
            String string = String.format(getResources().getString(R.string.trim_length), (float) duration / 1000f);
            mTrimLengthView.setText(string);
        }
    }

    /**
     * The left mask runs from where the strip's thumbnails start on screen to the left border's
     * inner edge, and the right mask from the right border's inner edge to where the thumbnails
     * end; e.g. a scroll of 10 with a 25 px placeholder starts the left mask at 15.
     */
    private void updateThumbMask() {
        int scrollX = this.mThumbnailScroller.getScrollX();

        int left;
        if (scrollX >= mThumbnailPlaceHolderWidth) {
            left = 0;
        } else {
            left = mThumbnailPlaceHolderWidth - scrollX;
        }

        int right = mLeftBorderView.getRight();

        Rect leftMaskBound = getViewBound(mLeftThumbMaskView);
        leftMaskBound.left = left;
        leftMaskBound.right = right;

        setViewBound(mLeftThumbMaskView, leftMaskBound);

        left = mRightBorderView.getLeft();
        // How far the strip can still scroll right; once that is less than the placeholder, the
        // trailing placeholder is on screen and the mask stops where it begins.
        int maxOffset = this.mThumbnailContainer.getWidth() - scrollX - this.mThumbnailScroller.getWidth();
        if (maxOffset > mThumbnailPlaceHolderWidth) {
            right = this.mThumbnailScroller.getWidth();
        } else {
            right = this.mThumbnailScroller.getWidth() - (mThumbnailPlaceHolderWidth - maxOffset);
        }

        Rect rightMaskBound = getViewBound(mRightThumbMaskView);
        rightMaskBound.left = left;
        rightMaskBound.right = right;

        setViewBound(mRightThumbMaskView, rightMaskBound);
    }

    @Override
    public void onScroll(int l, int t) {
        // Reports the time now under the left border's inner edge, which changes as the strip
        // scrolls under the fixed bars.
        int time = point2time(mLeftBorderView.getRight());
        // 通知监听器更新时间
        if (mListener != null)
            mListener.onScroll(time);

        updateThumbMask();
    }

    /**
     * volatile because ThumbnailHandler reads it on its own thread.
     */
    private volatile boolean mCanceld;

    /**
     * synchronized plus the flag makes teardown run only once. cancel and uninit run on a new
     * thread, so destroy returns without waiting for them, and the handler drops any bitmap that
     * arrives after the flag is set.
     */
    public synchronized void destroy() {

        if (!mCanceld) {
            mCanceld = true;
        } else {
            return;
        }

        //release thumbgenerator
        if (mThumbnailGenerator != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mThumbnailGenerator.cancel();
                    mThumbnailGenerator.uninit();
                    mThumbnailGenerator = null;
                }
            }).start();
        }

    }

    /**
     * All times are in ms from point2time. trimBarStart comes on a grab, trimBarMove on each move,
     * trimBarEnd on release or cancel, and onScroll gives the time at the left border's inner
     * edge.
     */
    public interface TrimListener {
        public void trimBarStart(boolean leftBar);

        public void trimBarMove(boolean leftBar, int time);

        public void trimBarEnd(boolean leftBar, int time);

        public void onScroll(int time);
    }

    /**
     * Holds the view only through a WeakReference, so queued messages do not keep it alive.
     */
    private static class ThumbnailHandler extends Handler {

        private WeakReference<TrimView> mContext;

        public ThumbnailHandler(TrimView context) {
            mContext = new WeakReference<TrimView>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TrimView context = mContext.get();
            // Drops the bitmap if the view has been collected or destroyed.
            if (context == null || context.mCanceld) {
                return; // skip if cancel flag is true
            }
            context.processBitmapForThumbnailView(msg.arg1,
                    (Bitmap) msg.obj);
        }
    }

    @Override
    public void thumbnail(Bitmap bitmap, long requestTime, boolean success) {
        // Finds the view by exact request time and hands the bitmap to mThumbnailHandler, so the
        // image view is set on the handler's thread. Failed or unmatched results are dropped.
        if (success) {
            int index = -1;
            for (int i = 0; i < mThumbnailCount; i++) {
                if (requestTime == mThumbnailTimes[i]) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                Message msg = mThumbnailHandler.obtainMessage();
                // child 0 is the leading placeholder
                msg.arg1 = index + 1;
                msg.obj = bitmap;
                mThumbnailHandler.sendMessage(msg);
            }
        }
    }

    /**
     * index is a container child index, already shifted past the leading placeholder. A nonzero
     * rotation draws a rotated copy about the center and recycles the original; rotation 0 uses
     * the bitmap as is.
     */
    private void processBitmapForThumbnailView(int index, Bitmap bitmap) {
        int rotate;
        Matrix matrix = new Matrix();
        Bitmap resultBitmap;
        if (mVideoInfo == null) {
            rotate = 0;
        } else {
            rotate = mVideoInfo.mVideoRotation;
        }
        if (rotate == 0) {
            resultBitmap = bitmap;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            matrix.setRotate(rotate, width / 2, height / 2);
            resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                    matrix, true);
            bitmap.recycle();
        }
        ImageView view = (ImageView) mThumbnailContainer.getChildAt(index);
        view.setImageBitmap(resultBitmap);
    }

}
