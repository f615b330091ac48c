/*
 * Shows a scrollable strip of video thumbnails with two draggable trim handles that select a start
 * and end time. The constructor reads media info and builds the child views. Each layout pass
 * positions every child by hand; the first pass also works out how many pixels stand for how much
 * time, creates the thumbnail slots and starts asynchronous frame generation. Finished frames come
 * back through a handler and fill the slots. Dragging moves one handle at a time, limited by the
 * min and max trim length, and the listener gets times in milliseconds. Every pixel/time
 * conversion corrects for the scroll offset and the placeholder padding.
 */
package com.sydetor.videoclipper.lmcxm;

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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.bcap.base.TException;
import com.dw.bcap.videoengine.TMediaKit;
import com.dw.bcap.videoengine.TMediaKit.TMediaInfo;
import com.dw.bcap.videoengine.TVideoThumbGenerator;
import com.dw.bcamera.videotrim.BTHorizontalScrollView;

import java.lang.ref.WeakReference;

/**
 * Implements the thumbnail callback and the scroll listener so the generator and the scroller call
 * straight back into this view.
 */
public class TrimView extends FrameLayout implements TVideoThumbGenerator.ThumbnailCallBack, BTHorizontalScrollView.ScrollListener, com.dw.bcamera.videotrim.MovieControllerOverlay.TrimBar
{
	private static final String TAG = TrimView.class.getSimpleName();

	private String mVideoPath;

	private TrimListener mListener;

	private BTHorizontalScrollView mThumbnailScroller;
	private LinearLayout mThumbnailContainer;
	private ImageView mLeftBorderView;
	private ImageView mRightBorderView;
	private ImageView mProgressView;
	private ImageView mLeftTrimBar;
	private ImageView mRightTrimBar;
	private ImageView mTriTipImgView;

	private View mTopBorderView;
	private View mBottomBorderView;

	private View mLeftThumbMaskView;
	private View mRightThumbMaskView;

	private TextView mTrimTipView;
	private TextView mTrimLengthView;

	/**
	 * White images mark an idle handle and yellow images a dragged one; focusTrimBar swaps between
	 * them.
	 */
	private Drawable mBorderWhiteDrawable;
	private Drawable mBorderYellowDrawable;
	private Drawable mTrimBarWhiteDrawable;
	private Drawable mTrimBarYellowDrawable;

	/**
	 * Thumbnail width, height, count and request times are all set in calcThumbnailInfo;
	 * mThumbnailTimes is also used to match each finished frame back to its slot.
	 */
	private TVideoThumbGenerator mThumbnailGenerator;
	private int mThumbnailWidth;
	private int mThumbnailHeight;
	private int mThumbnailCount;
	private long[] mThumbnailTimes;

	private TMediaInfo mVideoInfo;

	/**
	 * A video whose length is at or below this value turns trimming off in calcThumbnailInfo.
	 */
	private int mTrimMinDuration = 2000; // 2s, in milliseconds
	private int mTrimMaxDuration = 1 * 60 * 1000; // 1 minute, in milliseconds
	/**
	 * Pixel distance between the inner border edges that matches the min and max trim durations;
	 * stays -1 until calcThumbnailInfo runs.
	 */
	private int mMinLenBetweenBar = -1;
	private int mMaxLenBetweenBar = -1;

	private boolean mCanTrim = true;

	/**
	 * Field initializers run after super(context), so getContext() already returns the context
	 * here.
	 */
	private final int trim_bar_padding_in_pixel = dp2pixel(getContext(), 6);
	private final int trim_border_padding_in_pixel = dp2pixel(getContext(), 1);

	/**
	 * Handle positions kept after a drag so a later layout pass keeps them; -1 means use the
	 * default edge position.
	 */
	private int mLeftTrimBarLeft = -1;
	private int mRightTrimBarLeft = -1;
	private int mLastMotionX;
	private EVENT_LOCATION mEventLocation = EVENT_LOCATION.Location_none;

	/**
	 * Total pixel width of all thumbnails; -1 means calcThumbnailInfo has not run yet.
	 */
	private int mThumbnailAllWidth = -1;
	/**
	 * The placeholders shift the strip so that at scroll 0 its first pixel lines up with the inner
	 * edge of the left border.
	 */
	private int mThumbnailPlaceHolderWidth = -1; // mThumbnailPlaceHolderWidth + mThumbnailAllWidth + mThumbnailPlaceHolderWidth = mThumbnailContainer.getRight() - mThumbnailContainer.getLeft();

	/**
	 * Last play time, kept so each layout pass can place the progress indicator again.
	 */
	private int mCurrentPlayTime = 0;

	private ThumbnailHandler mThumbnailHandler = new ThumbnailHandler(this);

	/**
	 * Set once by destroy; the handler checks it and drops frames that arrive afterwards.
	 */
	private volatile boolean mCanceld;

	/**
	 * Which handle, if any, the current touch gesture is dragging.
	 */
	private enum EVENT_LOCATION
	{
		Location_none, Location_leftbar, location_rightbar,
	}

	/**
	 * Every position passed to these callbacks is a time in milliseconds computed by point2time.
	 */
	public interface TrimListener
	{
		public void trimBarStart(boolean isLeftBar);

		public void trimBarMove(boolean isLeftBar, int position);

		public void trimBarEnd(boolean isLeftBar, int position);

		public void onScroll(int position);
	}

	public void setTrimListener(TrimListener listener)
	{
		mListener = listener;
	}

	public void setMinTrimDuration(int duration)
	{
		// Zero or negative input falls back to 2000 ms.
		mTrimMinDuration = duration <= 0 ? 2000 : duration;
	}

	public void setMaxTrimDuration(int duration)
	{
		// Clamped to the video length. The value only counts if set before the first layout,
		// because calcThumbnailInfo runs just once.
		mTrimMaxDuration = duration > mVideoInfo.mDuration ? mVideoInfo.mDuration : duration;
	}

	public int getTrimStartTime()
	{
		// The selection starts at the right (inner) edge of the left border image.
		return point2time(mLeftBorderView.getRight());
	}

	public int getTrimEndTime()
	{
		return point2time(mRightBorderView.getLeft());
	}

	public TrimView(Context context, String videopath)
	{
		super(context);
		this.setBackgroundResource(R.color.transparent_color);
		mVideoPath = videopath;
		// Media info is read at once here; duration, size and rotation drive all later geometry.
		mVideoInfo = TMediaKit.getMediaInfo(mVideoPath);
		initDrawables();
		initView();
	}

	private void initDrawables()
	{
		Resources res = getResources();
		mBorderWhiteDrawable = res.getDrawable(R.drawable.ic_trim_white_top);
		mBorderYellowDrawable = res.getDrawable(R.drawable.ic_trim_yellow_top);
		mTrimBarWhiteDrawable = res.getDrawable(R.drawable.ic_trim_white_bottom);
		mTrimBarYellowDrawable = res.getDrawable(R.drawable.ic_trim_yellow_bottom);
	}

	@SuppressLint("NewApi")
	private void initView()
	{
		Context context = getContext();
		LayoutParams wrap = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Placeholder 1x1 params; layoutSubView sets the real bounds of these views.
		LayoutParams fill = new LayoutParams(1, 1);

		mThumbnailScroller = new BTHorizontalScrollView(context);
		mThumbnailScroller.setScrollListener(this);
		mThumbnailScroller.setHorizontalScrollBarEnabled(false);
		mThumbnailScroller.setVerticalScrollBarEnabled(false);
		mThumbnailScroller.setHorizontalFadingEdgeEnabled(false);
		mThumbnailScroller.setVerticalFadingEdgeEnabled(false);
		mThumbnailScroller.setFadingEdgeLength(0);
		mThumbnailScroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Added first, so every later child draws on top of the thumbnails.
		this.addView(mThumbnailScroller, fill);
		{
			mThumbnailContainer = new LinearLayout(context);
			// Wrap-content width lets the scroller scroll; layoutThumbnailView sets the
			// container's real bounds.
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			mThumbnailScroller.addView(mThumbnailContainer, params);
		}

		mLeftBorderView = new ImageView(context);
		mLeftBorderView.setImageDrawable(mBorderWhiteDrawable);
		this.addView(mLeftBorderView, wrap);

		mRightBorderView = new ImageView(context);
		mRightBorderView.setImageDrawable(mBorderWhiteDrawable);
		this.addView(mRightBorderView, wrap);

		mProgressView = new ImageView(context);
		mProgressView.setImageResource(R.drawable.ic_trim_play_progress);
		this.addView(mProgressView, wrap);

		mLeftTrimBar = new ImageView(context);
		mLeftTrimBar.setImageDrawable(mTrimBarWhiteDrawable);
		this.addView(mLeftTrimBar, wrap);

		mRightTrimBar = new ImageView(context);
		mRightTrimBar.setImageDrawable(mTrimBarWhiteDrawable);
		this.addView(mRightTrimBar, wrap);

		mTopBorderView = new View(context);
		mTopBorderView.setBackgroundResource(R.color.white);
		this.addView(mTopBorderView, fill);

		mBottomBorderView = new View(context);
		mBottomBorderView.setBackgroundResource(R.color.white);
		this.addView(mBottomBorderView, fill);

		mLeftThumbMaskView = new View(context);
		mLeftThumbMaskView.setBackgroundResource(R.color.thumb_mask_color);
		this.addView(mLeftThumbMaskView, fill);

		mRightThumbMaskView = new View(context);
		mRightThumbMaskView.setBackgroundResource(R.color.thumb_mask_color);
		this.addView(mRightThumbMaskView, fill);

		mTrimTipView = new TextView(context);
		mTrimTipView.setText(R.string.trim_tip);
		mTrimTipView.setTextColor(context.getResources().getColor(R.color.tip_color));
		mTrimTipView.setTextSize(15);
		this.addView(mTrimTipView, wrap);

		mTriTipImgView = new ImageView(context);
		mTriTipImgView.setImageResource(R.drawable.trim_arrow);
		this.addView(mTriTipImgView, wrap);

		mTrimLengthView = new TextView(context);
		mTrimLengthView.setTextColor(context.getResources().getColor(R.color.tip_color));
		mTrimLengthView.setTextSize(17);
		mTrimLengthView.setGravity(Gravity.CENTER);
		this.addView(mTrimLengthView, wrap);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// The superclass lays children out from their params first; layoutSubView then replaces
		// those bounds.
		super.onLayout(changed, left, top, right, bottom);

		layoutSubView(left, top, right, bottom);
	}

	/**
	 * Places children from top to bottom, reusing left/top/right/bottom as a moving cursor, so
	 * each block depends on the values the block before it left behind.
	 */
	private void layoutSubView(int left, int top, int right, int bottom)
	{
		Context context = getContext();

		final int self_width = right - left;

		// trim tip view
		{
			// Tip text is centered horizontally, 2dp below the top.
			left = (self_width - mTrimTipView.getMeasuredWidth()) / 2;
			right = left + mTrimTipView.getMeasuredWidth();

			top = dp2pixel(context, 2);
			bottom = top + mTrimTipView.getMeasuredHeight();

			mTrimTipView.layout(left, top, right, bottom);
		}

		// height of the tip row, including its margins
		final int tip_height = mTrimTipView.getMeasuredHeight() + dp2pixel(context, 4);

		// trim tip arrow view
		{
			// The arrow sits just right of the tip text and is centered vertically in the tip row.
			left = right + 1;
			right = left + mTriTipImgView.getDrawable().getIntrinsicWidth();
			top = (tip_height - mTriTipImgView.getDrawable().getIntrinsicHeight()) / 2;
			bottom = (tip_height + mTriTipImgView.getDrawable().getIntrinsicWidth()) / 2;

			mTriTipImgView.layout(left, top, right, bottom);
		}

		// left trim bar
		{
			// After a drag the saved position wins; otherwise the handle starts at the padding
			// from the left edge.
			if (-1 != mLeftTrimBarLeft)
			{
				left = mLeftTrimBarLeft;
			} else
			{
				left = trim_bar_padding_in_pixel;
			}

			// Handles sit in the row under the border images, which in turn sit under the tip row.
			top = tip_height + mLeftBorderView.getMeasuredHeight();

			right = left + mLeftTrimBar.getMeasuredWidth();
			bottom = top + mLeftTrimBar.getMeasuredHeight();

			mLeftTrimBar.layout(left, top, right, bottom);
		}

		// left trim border
		{
			left = mLeftTrimBar.getLeft();
			// The border is centered horizontally over its handle.
			left = (left + mLeftTrimBar.getRight() - mLeftBorderView.getMeasuredWidth()) / 2;
			right = left + mLeftBorderView.getMeasuredWidth();

			// Steps back up one border height, so the border's top equals tip_height.
			top = top - mLeftBorderView.getMeasuredHeight();
			bottom = top + mLeftBorderView.getMeasuredHeight();

			mLeftBorderView.layout(left, top, right, bottom);
		}

		// right trim bar
		{
			if (-1 != mRightTrimBarLeft)
			{
				left = mRightTrimBarLeft;
				right = left + mRightTrimBar.getMeasuredWidth();
			} else
			{
				right = self_width - trim_bar_padding_in_pixel;
				left = right - mRightTrimBar.getMeasuredWidth();
			}

			// top still holds the border row's top, so adding the border height brings it back to
			// the handle row.
			top = top + mRightBorderView.getMeasuredHeight();
			bottom = top + mRightTrimBar.getMeasuredHeight();

			mRightTrimBar.layout(left, top, right, bottom);
		}

		// right boder
		{
			// Centers the right border over the right handle, using the handle bounds just
			// computed.
			left = (left + right - mLeftBorderView.getMeasuredWidth()) / 2;
			right = left + mLeftBorderView.getMeasuredWidth();

			top = top - mRightBorderView.getMeasuredHeight();
			bottom = top + mRightBorderView.getMeasuredHeight();

			mRightBorderView.layout(left, top, right, bottom);
		}

		// top border
		{
			top = top + trim_border_padding_in_pixel;

			left = mLeftBorderView.getRight();
			right = mRightBorderView.getLeft();

			bottom = top + trim_border_padding_in_pixel;

			mTopBorderView.layout(left, top, right, bottom);
		}

		// bottom border
		{
			// Mirrors the top line: with tip_height 40, border height 60 and padding 2, the top
			// line spans 42..44 and this gives bottom = 100 - 42 + 40 = 98, so the bottom line
			// spans 96..98.
			bottom = mLeftBorderView.getBottom() - top + tip_height;
			top = bottom - trim_border_padding_in_pixel;

			mBottomBorderView.layout(left, top, right, bottom);
		}

		// trim duration view
		{
			// The length label is centered under the strip, 2dp below the bottom line.
			left = (self_width - mTrimLengthView.getMeasuredWidth()) / 2;
			right = (self_width + mTrimLengthView.getMeasuredWidth()) / 2;

			top = bottom + dp2pixel(context, 2);
			bottom = top + mTrimLengthView.getMeasuredHeight();

			mTrimLengthView.layout(left, top, right, bottom);
		}

		// thumbnail scroller
		{
			// The scroller spans the full width, vertically between the two thin lines.
			left = 0;
			top = mTopBorderView.getBottom();
			right = self_width;
			bottom = mBottomBorderView.getTop();

			layoutThumbnailView(left, top, right, bottom);
		}

		// left thumb mask & right thumb mask view
		{
			// Rough masks over the areas outside the selection; updateThumbMask corrects them for
			// scroll further down.
			left = 0;
			right = mLeftBorderView.getLeft();
			top = mTopBorderView.getBottom();
			bottom = mBottomBorderView.getTop();

			mLeftThumbMaskView.layout(left, top, right, bottom);

			left = mRightBorderView.getLeft();
			right = self_width;

			mRightThumbMaskView.layout(left, top, right, bottom);
		}

		// Geometry may have changed, so the label, the progress indicator and the masks are
		// refreshed.
		updateTrimLengthInfo();
		updateProgress(mCurrentPlayTime);

		updateThumbMask();
	}

	private void layoutThumbnailView(int left, int top, int right, int bottom)
	{
		Context context = getContext();

		mThumbnailScroller.layout(left, top, right, bottom);

		// Computed once, this equals the left border's right edge at the default handle position,
		// so time 0 falls on the inner edge of the left border.
		if (-1 == mThumbnailPlaceHolderWidth)
		{
			int width_trim_bar = mTrimBarWhiteDrawable.getIntrinsicWidth();
			int width_border = mBorderWhiteDrawable.getIntrinsicWidth();

			mThumbnailPlaceHolderWidth = trim_bar_padding_in_pixel + (width_trim_bar + width_border) / 2;
		}

		if (-1 == mThumbnailAllWidth)
		{
			// One page is the scroller width minus both placeholders; this runs only on the first
			// layout.
			calcThumbnailInfo(right - left - mThumbnailPlaceHolderWidth * 2);
		}

		// The container is sized to the whole strip plus both placeholders so the scroller can
		// scroll across it.
		mThumbnailContainer.layout(0, 0, mThumbnailAllWidth + mThumbnailPlaceHolderWidth * 2, bottom - top);

		// Children are created only once; later layout passes just resize the container.
		if (0 != mThumbnailContainer.getChildCount())
		{
			return;
		}

		// left place holder
		{
			View view = new View(context);
			view.setBackgroundResource(R.color.transparent_color);
			mThumbnailContainer.addView(view, mThumbnailPlaceHolderWidth, mThumbnailHeight);
		}

		for (int i = 0; i < mThumbnailCount; i++)
		{
			ImageView img = new ImageView(context);
			img.setScaleType(ScaleType.FIT_XY);

			int width = mThumbnailWidth;
			// The last slot takes the remainder so the slot widths add up exactly: total 500,
			// width 120, count 5 gives a last width of 500 - 480 = 20.
			if (i == mThumbnailCount - 1)
			{
				width = mThumbnailAllWidth - (mThumbnailCount - 1) * width;
			}

			mThumbnailContainer.addView(img, width, mThumbnailHeight);
		}

		// right place holder
		{
			View view = new View(context);
			view.setBackgroundResource(R.color.transparent_color);
			mThumbnailContainer.addView(view, mThumbnailPlaceHolderWidth, mThumbnailHeight);
		}

		// Generation starts only after the slots exist, because each result is placed by child
		// index.
		processVideoThumbnails();
	}

	/**
	 * Turns video duration into strip width, thumbnail size and times, and the min/max handle
	 * distances, and may pull the right handle in to the max length.
	 */
	private void calcThumbnailInfo(int one_page_width)
	{
		TMediaInfo info = mVideoInfo;
		long duration = info.mDuration;
		if (duration <= mTrimMinDuration)
		{
			mCanTrim = false;
		}

		// video duration covered by one page width of thumbnails
		long one_page_duration = mTrimMaxDuration;

		// With a 60000 ms max: a 900000 ms video gets 120000 ms per page, a 90000 ms video gets
		// 60000, and a 30000 ms video fits on one page.
		if (duration > mTrimMaxDuration * 10)
		{
			one_page_duration = mTrimMaxDuration * 2;
		} else if (duration > mTrimMaxDuration)
		{
			one_page_duration = mTrimMaxDuration;
		} else
		{
			one_page_duration = duration;
		}

		// A 150000 ms video at 60000 ms per page and 300 px per page gives 2 full pages plus 30000
		// ms left, so the width is 600 + 150 = 750.
		int page_count = (int) (duration / one_page_duration);
		int left_duration = (int) (duration - page_count * one_page_duration);

		mThumbnailAllWidth = page_count * one_page_width + (int) (left_duration / (float) one_page_duration * one_page_width);

		// Depends on the scroller already being laid out, which layoutThumbnailView does just
		// before calling this.
		mThumbnailHeight = mThumbnailScroller.getHeight();
		// A rotation of 90 or 270 swaps the frame's aspect ratio.
		if (0 == info.mVideoRotation || 180 == info.mVideoRotation)
		{
			mThumbnailWidth = mThumbnailHeight * info.mVideoWidth / info.mVideoHeight;
		} else
		{
			mThumbnailWidth = mThumbnailHeight * info.mVideoHeight / info.mVideoWidth;
		}
		// Rounded up so the slots cover the whole width: 750 / 100 gives 8 thumbnails.
		mThumbnailCount = (int) Math.ceil(mThumbnailAllWidth / (double) mThumbnailWidth);

		mThumbnailTimes = new long[mThumbnailCount];

		// Evenly spaced request times from 0 using integer division: 150000 / 8 = 18750, so 0,
		// 18750, 37500, and so on.
		int time_delta = info.mDuration / mThumbnailCount;

		for (int i = 0; i < mThumbnailCount; i++)
		{
			mThumbnailTimes[i] = time_delta * i;
		}

		// Durations scaled to pixels: a 2000 ms min on a 60000 ms, 300 px page gives 10 px, and a
		// 60000 ms max gives 300 px.
		mMinLenBetweenBar = (int) (mTrimMinDuration / (float) one_page_duration * one_page_width);
		mMaxLenBetweenBar = (int) (mTrimMaxDuration / (float) one_page_duration * one_page_width);

		// The handles can never be further apart than one page.
		if (mMaxLenBetweenBar > one_page_width)
		{
			mMaxLenBetweenBar = one_page_width;
		}

		// When the max length is shorter than a page, the right border and handle are moved inward
		// so the starting selection is exactly the max; for example, 120000 ms pages with a 60000
		// ms max give 150 of 300 px.
		if (mMaxLenBetweenBar < one_page_width)
		{
			Rect rect_bar = getViewBound(mLeftBorderView);
			int delta = rect_bar.width();

			rect_bar.left = rect_bar.right + mMaxLenBetweenBar;
			rect_bar.right = rect_bar.left + delta;

			setViewBound(mRightBorderView, rect_bar);

			rect_bar = getViewBound(mLeftTrimBar);
			delta = rect_bar.width();

			rect_bar.left = rect_bar.right + mMaxLenBetweenBar - mLeftTrimBar.getWidth() + mLeftBorderView.getWidth();
			rect_bar.right = rect_bar.left + delta;

			setViewBound(mRightTrimBar, rect_bar);

			// Saved so the next layoutSubView keeps the right handle where it was just placed.
			mRightTrimBarLeft = rect_bar.left;
		}
	}

	private void processVideoThumbnails()
	{
		mThumbnailGenerator = new TVideoThumbGenerator();
		try
		{
			// A TException from init or from the request is printed and swallowed, and the slots
			// stay empty.
			mThumbnailGenerator.init(mVideoPath, mThumbnailWidth, mThumbnailHeight);
			mThumbnailGenerator.generateThumbAsynchronouslyForTimes(mThumbnailTimes, this);
		} catch (TException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Places the progress indicator at the given time, kept inside the selected range.
	 */
	public void updateProgress(int timeInMillisecs)
	{
		mCurrentPlayTime = timeInMillisecs;

		// time2point gives a strip offset minus the scroll, so the placeholder width is added to
		// turn it into a view x.
		int center_x = time2point(timeInMillisecs) + mThumbnailPlaceHolderWidth;

		int width_progress = mProgressView.getMeasuredWidth();

		int left = center_x - width_progress / 2;
		// The two clamps keep the indicator from crossing the right border's left edge or ending
		// before the left border's right edge.
		if (left > mRightBorderView.getLeft())
		{
			left = mRightBorderView.getLeft();
		}

		int right = left + width_progress;
		if (right < mLeftBorderView.getRight())
		{
			right = mLeftBorderView.getRight();
		}

		int top = mTopBorderView.getTop();
		int bottom = mBottomBorderView.getBottom();

		setViewBound(mProgressView, new Rect(left, top, right, bottom));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Any mode other than EXACTLY or AT_MOST gives 0.
	 */
	private int measureWidth(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (MeasureSpec.EXACTLY == specMode)
		{
			result = specSize;
		} else if (MeasureSpec.AT_MOST == specMode)
		{
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			result = metrics.widthPixels;
		}

		return result;
	}

	private int measureHeight(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (MeasureSpec.EXACTLY == specMode)
		{
			result = specSize;
		} else if (MeasureSpec.AT_MOST == specMode)
		{
			result = getPreferredHeight();
		}

		return result;
	}

	public int getPreferredHeight()
	{
		int borderHeight = mBorderYellowDrawable.getIntrinsicHeight();
		int trimHeight = mTrimBarYellowDrawable.getIntrinsicHeight();

		// Adds up border height, handle height, 7dp, tip text height and the 4dp tip margin.
		return borderHeight + trimHeight + dp2pixel(getContext(), 7) + mTrimTipView.getMeasuredHeight() + dp2pixel(getContext(), 4);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A video too short to trim consumes no touches, so the events pass to other views.
		if (!mCanTrim)
		{
			return false;
		}

		int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				return downEvent(event);

			case MotionEvent.ACTION_MOVE:
				return moveEvent(event);

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				return upEvent(event);
		}

		return super.onTouchEvent(event);
	}

	private boolean downEvent(MotionEvent ev)
	{
		// Rounded to the nearest pixel.
		int x = (int) (ev.getX() + 0.5f);
		int y = (int) (ev.getY() + 0.5f);

		final int factor = 2;

		final int left_delta = mLeftTrimBar.getWidth() / factor;
		final int top_delta = 0;
		final int right_delta = mLeftTrimBar.getWidth();
		final int bottom_delta = dp2pixel(getContext(), 7);

		// The left handle's hit area reaches one handle width to its left, half a width to its
		// right and 7dp below; the right handle's area is the mirror image. The left handle is
		// tested first, so it wins where the two overlap.
		if (pointLocateInView(x, y, mLeftTrimBar, -right_delta, top_delta, left_delta, bottom_delta))
		{
			mEventLocation = EVENT_LOCATION.Location_leftbar;

			focusTrimBar(true, true);
		} else if (pointLocateInView(x, y, mRightTrimBar, -left_delta, top_delta, right_delta, bottom_delta))
		{
			mEventLocation = EVENT_LOCATION.location_rightbar;

			focusTrimBar(false, true);
		}

		// A down outside both handles still returns true, so later moves come here but move
		// nothing.
		mLastMotionX = x;

		if (mEventLocation != EVENT_LOCATION.Location_none)
		{
			mProgressView.setVisibility(View.INVISIBLE);

			if (null != mListener)
			{
				mListener.trimBarStart(mEventLocation == EVENT_LOCATION.Location_leftbar);
			}
		}

		return true;
	}

	private boolean moveEvent(MotionEvent ev)
	{
		int x = (int) (ev.getX() + 0.5f);

		// No horizontal change, so nothing to move or report.
		if (x == mLastMotionX)
		{
			return true;
		}

		int delta = x - mLastMotionX;

		if (mEventLocation == EVENT_LOCATION.Location_leftbar)
		{
			updateLeftTrimBarAndBorderAndMask(delta);
		} else if (mEventLocation == EVENT_LOCATION.location_rightbar)
		{
			updateRightTrimBarAndBorderAndMask(delta);
		}

		mLastMotionX = x;

		if (mEventLocation != EVENT_LOCATION.Location_none)
		{
			if (null != mListener)
			{
				boolean isLeftTrimBar = (mEventLocation == EVENT_LOCATION.Location_leftbar);
				// The reported time is that of the dragged border's inner edge.
				int position = isLeftTrimBar ? point2time(mLeftBorderView.getRight()) : point2time(mRightBorderView.getLeft());
				mListener.trimBarMove(isLeftTrimBar, position);
			}
		}

		return true;
	}

	private boolean upEvent(MotionEvent ev)
	{
		// Applies the last finger position before reporting the end.
		moveEvent(ev);

		// With no handle active this passes false and sets the right handle to white again.
		focusTrimBar(mEventLocation == EVENT_LOCATION.Location_leftbar, false);

		if (mEventLocation != EVENT_LOCATION.Location_none)
		{
			mProgressView.setVisibility(View.VISIBLE);

			if (null != mListener)
			{
				boolean isLeftTrimBar = (mEventLocation == EVENT_LOCATION.Location_leftbar);
				int position = isLeftTrimBar ? point2time(mLeftBorderView.getRight()) : point2time(mRightBorderView.getLeft());
				mListener.trimBarEnd(isLeftTrimBar, position);
			}
		}

		// Clears the gesture so the next down starts fresh.
		mEventLocation = EVENT_LOCATION.Location_none;
		mLastMotionX = -1;

		return true;
	}

	private void focusTrimBar(boolean left, boolean flag)
	{
		Drawable borderDrawable = flag ? mBorderYellowDrawable : mBorderWhiteDrawable;
		Drawable trimBarDrawable = flag ? mTrimBarYellowDrawable : mTrimBarWhiteDrawable;

		if (left)
		{
			mLeftBorderView.setImageDrawable(borderDrawable);
			mLeftTrimBar.setImageDrawable(trimBarDrawable);
		} else
		{
			mRightBorderView.setImageDrawable(borderDrawable);
			mRightTrimBar.setImageDrawable(trimBarDrawable);
		}
	}

	/**
	 * Each delta is added to the matching edge, so a negative left delta widens the box to the
	 * left.
	 */
	private boolean pointLocateInView(int x, int y, View v, int left_delta, int top_delta, int right_delta, int bottom_delta)
	{
		if (null == v)
		{
			return false;
		}

		Rect bound = getViewBound(v);

		bound.left += left_delta;
		bound.top += top_delta;
		bound.right += right_delta;
		bound.bottom += bottom_delta;

		return bound.contains(x, y);
	}

	/**
	 * Clamps delta in order: padding from the left edge, then max length, then min length, then
	 * not past the right handle. Later clamps win, e.g. borders at 100 and 200 with min 10: delta
	 * +95 gives 205 > 200, so delta becomes 90.
	 */
	private void updateLeftTrimBarAndBorderAndMask(int delta)
	{
		// trim bar
		Rect rect_ltb = getViewBound(mLeftTrimBar);
		if (rect_ltb.left + delta < trim_bar_padding_in_pixel)
		{
			delta = trim_bar_padding_in_pixel - rect_ltb.left;
		}

		// border
		Rect lb_rect = getViewBound(mLeftBorderView);
		Rect rb_rect = getViewBound(mRightBorderView);
		// Moving left this far would make the selection longer than the max.
		if (lb_rect.right + delta + mMaxLenBetweenBar < rb_rect.left)
		{
			delta = rb_rect.left - lb_rect.right - mMaxLenBetweenBar;
		}

		if (lb_rect.right + delta + mMinLenBetweenBar > rb_rect.left)
		{
			delta = rb_rect.left - lb_rect.right - mMinLenBetweenBar;
		}

		{
			Rect rtb_rect = getViewBound(mRightTrimBar);
			if (rect_ltb.right + delta > rtb_rect.left)
			{
				delta = rtb_rect.left - rect_ltb.right;
			}
		}

		// dragged trim bar
		rect_ltb.left += delta;
		rect_ltb.right += delta;

		setViewBound(mLeftTrimBar, rect_ltb);

		// dragged border
		lb_rect.left += delta;
		lb_rect.right += delta;

		setViewBound(mLeftBorderView, lb_rect);

		// change top border: left = lb_rect.right; right = rb_rect.left;
		Rect tb_rect = getViewBound(mTopBorderView);
		tb_rect.left = lb_rect.right;

		setViewBound(mTopBorderView, tb_rect);

		// change bottom border: left = lb_rect.right; right = rb_rect.left;
		Rect bb_rect = getViewBound(mBottomBorderView);
		bb_rect.left = tb_rect.left;

		setViewBound(mBottomBorderView, bb_rect);

		// change left mask: right = lb_rect.left
		Rect ltm_rect = getViewBound(mLeftThumbMaskView);
		ltm_rect.right = lb_rect.left;

		setViewBound(mLeftThumbMaskView, ltm_rect);

		// Saved so relayout keeps the dragged position.
		mLeftTrimBarLeft = rect_ltb.left;

		updateTrimLengthInfo();
		updateThumbMask();
	}

	/**
	 * Mirror of the left-handle update, moving the right handle, border, lines and right mask.
	 */
	private void updateRightTrimBarAndBorderAndMask(int delta)
	{
		final int selfWidth = getWidth();

		// trim bar
		Rect rect_rtb = getViewBound(mRightTrimBar);
		// Keeps the right handle at least the padding away from the right edge.
		if (rect_rtb.right + delta > selfWidth - trim_bar_padding_in_pixel)
		{
			delta = selfWidth - trim_bar_padding_in_pixel - rect_rtb.right;
		}

		// border
		Rect lb_rect = getViewBound(mLeftBorderView);
		Rect rb_rect = getViewBound(mRightBorderView);
		// Moving right this far would make the selection longer than the max.
		if (rb_rect.left + delta - mMaxLenBetweenBar > lb_rect.right)
		{
			delta = lb_rect.right + mMaxLenBetweenBar - rb_rect.left;
		}

		if (rb_rect.left + delta - mMinLenBetweenBar < lb_rect.right)
		{
			delta = lb_rect.right + mMinLenBetweenBar - rb_rect.left;
		}

		{
			Rect ltb_rect = getViewBound(mLeftTrimBar);
			if (rect_rtb.left + delta < ltb_rect.right)
			{
				delta = ltb_rect.right - rect_rtb.left;
			}
		}

		// dragged trim bar
		rect_rtb.left += delta;
		rect_rtb.right += delta;

		setViewBound(mRightTrimBar, rect_rtb);

		// dragged border
		rb_rect.left += delta;
		rb_rect.right += delta;

		setViewBound(mRightBorderView, rb_rect);

		// change top border: left = lb_rect.right; right = rb_rect.left;
		Rect tb_rect = getViewBound(mTopBorderView);
		tb_rect.right = rb_rect.left;

		setViewBound(mTopBorderView, tb_rect);

		// change bottom border: left = lb_rect.right; right = rb_rect.left;
		Rect bb_rect = getViewBound(mBottomBorderView);
		bb_rect.right = tb_rect.right;

		setViewBound(mBottomBorderView, bb_rect);

		// change right mask: left = rb_rect.right
		Rect rtm_rect = getViewBound(mRightThumbMaskView);
		rtm_rect.left = rb_rect.right;

		setViewBound(mRightThumbMaskView, rtm_rect);

		mRightTrimBarLeft = rect_rtb.left;

		updateTrimLengthInfo();
		updateThumbMask();
	}

	/**
	 * Returns a new Rect each call, so callers may change it freely.
	 */
	private Rect getViewBound(View v)
	{
		Rect bound = new Rect();

		bound.left = v.getLeft();
		bound.top = v.getTop();
		bound.right = v.getRight();
		bound.bottom = v.getBottom();

		return bound;
	}

	private void setViewBound(View v, Rect bound)
	{
		if (null == v || null == bound)
		{
			return;
		}

		// Calls layout only when the bounds actually change.
		Rect oldbound = getViewBound(v);
		if (!oldbound.equals(bound))
		{
			v.layout(bound.left, bound.top, bound.right, bound.bottom);
		}
	}

	public void logViewBound(View v)
	{
		if (null == v)
		{
			return;
		}

		Rect rect = getViewBound(v);
		Log.e(TAG, "left = " + rect.left + ", right = " + rect.right + ", top = " + rect.top + ", bottom = " + rect.bottom);
	}

	public static int dp2pixel(Context context, int dp)
	{
		float densty = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating, so the result is rounded.
		return (int) (dp * densty + 0.5f);
	}

	public static int pixle2dp(Context context, int pixel)
	{
		float densty = context.getResources().getDisplayMetrics().density;
		return (int) (pixel / densty + 0.5f);
	}

	/**
	 * 通过x坐标位置计算时间
	 */
	private int point2time(int x)
	{
		// Adding the scroll and subtracting the placeholder gives an offset into the strip: with
		// placeholder 30, scroll 0, width 750 and duration 150000, x = 405 gives 375 / 750, which
		// is 75000 ms.
		int scroll_x = mThumbnailScroller.getScrollX();

		x += scroll_x - mThumbnailPlaceHolderWidth;

		float ratio = x / (float) mThumbnailAllWidth;

		int time = (int) (mVideoInfo.mDuration * ratio);

		return time;
	}

	/**
	 * 一个时间点对应的x坐标位置
	 */
	private int time2point(int time)
	{
		final long duration = mVideoInfo.mDuration;
		// The inverse of point2time, minus the scroll; the caller adds the placeholder width back.
		int x = (int) (time / (float) duration * mThumbnailAllWidth);

		x -= mThumbnailScroller.getScrollX();

		return x;
	}

	private void updateTrimLengthInfo()
	{
		int left = point2time(mLeftBorderView.getRight());
		int right = point2time(mRightBorderView.getLeft());
		int duration = right - left;

		// The duration is formatted in seconds through the trim_length string.
		String label = String.format(getResources().getString(R.string.trim_length), duration / 1000f);

		// The text is set only when it changed, so a layout pass causes no needless updates.
		if (!label.contentEquals(mTrimLengthView.getText()))
			mTrimLengthView.setText(label);
	}

	private void updateThumbMask()
	{
		int scroll_x = mThumbnailScroller.getScrollX();
		// While part of the left placeholder is on screen, the mask starts where the strip starts:
		// placeholder 30 and scroll 10 give 20.
		int left = mThumbnailPlaceHolderWidth >= scroll_x ? (mThumbnailPlaceHolderWidth - scroll_x) : 0;
		int right = mLeftBorderView.getRight();

		Rect bound = getViewBound(mLeftThumbMaskView);
		bound.left = left;
		bound.right = right;

		setViewBound(mLeftThumbMaskView, bound);

		left = mRightBorderView.getLeft();
		// delta is how much content lies beyond the visible right edge; once that is less than the
		// placeholder, the mask stops where the strip ends.
		int delta = mThumbnailContainer.getWidth() - scroll_x - mThumbnailScroller.getWidth();
		right = delta > mThumbnailPlaceHolderWidth ? mThumbnailScroller.getWidth() : (mThumbnailScroller.getWidth() - (mThumbnailPlaceHolderWidth - delta));

		bound = getViewBound(mRightThumbMaskView);
		bound.left = left;
		bound.right = right;

		setViewBound(mRightThumbMaskView, bound);
	}

	@Override
	public void onScroll(int l, int oldl)
	{
		// Scrolling shifts the time under the left border, so that time is reported.
		int left = point2time(mLeftBorderView.getRight());

		if (mListener != null)
		{
			mListener.onScroll(left);
		}

		updateThumbMask();
	}

	/**
	 * The flag makes the release run only once; cancel and uninit then run on a new thread.
	 */
	public synchronized void destroy()
	{
		if (mCanceld)
		{
			return;
		}

		mCanceld = true;

		if (null != mThumbnailGenerator)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					mThumbnailGenerator.cancel();
					mThumbnailGenerator.uninit();
					mThumbnailGenerator = null;
				}
			}).start();
		}
	}

	@Override
	public void thumbnail(Bitmap bitmap, long request_time, boolean result)
	{
		// Failed frames are ignored and their slot stays empty.
		if (!result)
		{
			return;
		}

		int index = -1;

		// Matches the exact request time back to its slot; an unknown time is dropped.
		for (int i = 0; i < mThumbnailCount; i++)
		{
			if (request_time == mThumbnailTimes[i])
			{
				index = i;
				break;
			}
		}

		if (-1 == index)
		{
			return;
		}

		// child 0 of the container is the left place holder
		Message msg = mThumbnailHandler.obtainMessage();
		msg.arg1 = index + 1;
		msg.obj = bitmap;

		// Posting to the handler makes the slot update run on the looper thread the view was built
		// on.
		mThumbnailHandler.sendMessage(msg);
	}

	private void processBitmapForThumbnailView(int index, Bitmap bitmap)
	{
		Matrix matrix = new Matrix();
		// Rotates the frame by the video rotation and recycles the original after the copy is
		// made.
		int rotage = null == mVideoInfo ? 0 : mVideoInfo.mVideoRotation;
		Bitmap newBitmap = bitmap;
		if (0 != rotage)
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			matrix.setRotate(rotage, width / 2, height / 2);

			newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

			bitmap.recycle();
		}

		// The index already skips the left placeholder, so it points at an ImageView.
		ImageView img = (ImageView) mThumbnailContainer.getChildAt(index);
		img.setImageBitmap(newBitmap);
	}

	/**
	 * Static, holding only a weak reference, so queued messages don't keep the view alive.
	 */
	private static class ThumbnailHandler extends Handler
	{
		private WeakReference<TrimView> mContext;

		public ThumbnailHandler(TrimView context)
		{
			mContext = new WeakReference<TrimView>(context);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			TrimView context = mContext.get();
			// The view may have been collected or destroyed; in that case the frame is dropped.
			if (null == context || context.mCanceld)
			{
				return;
			}

			context.processBitmapForThumbnailView(msg.arg1, (Bitmap) msg.obj);
		}
	}

}
