/*
 * Shows a three-wheel year/month/day picker dialog whose choices can be bounded by an optional
 * minimum and maximum timestamp. The constructor turns those timestamps into a year range plus a
 * 1-based limit month and day, builds the views, then precomputes the item lists the wheels can
 * show: all years, all twelve months, month lists clipped in the start and end year, day lists
 * clipped in the start and end month, and full 28/29/30/31-day lists. setDate seeds mYear, mMonth
 * and mDay and loads each wheel with the list that matches where that date sits relative to the
 * limits. As the user scrolls, onSelected reads the value from that same list, then refills and
 * clamps the dependent wheels (year drives month and day, month drives day) to keep the fields
 * inside the bounds. Confirm reports the date with a 0-based month; cancel reports cancellation.
 */
package com.dw.bcamera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 该类用于显示日期的控件<br/>
 */
@SuppressLint({"InflateParams"})
public class BTDatePickerDialog extends BTWheelBaseDialog {
    // Receives the confirm or cancel result from onClick; when null the dialog simply closes on
    // either button.
    private OnBTDateSetListener mOnBTDateSetListener;
    private TextView mYearTv;
    private TextView mMonthTv;
    private TextView mDayTv;

    private BTWheelView mYearWheel;
    private BTWheelView mMonthWheel;
    private BTWheelView mDayWheel;

    // Years mStartYear through mEndYear as decimal text titles, filled once in initData; positions
    // in this list are year wheel positions.
    private ArrayList<BTWheelView.WheelItem> mYearWheelItems;
    // Titles 1 to 12, used for any year strictly between the limit years and as the fallback when
    // a limit month list was never built.
    private ArrayList<BTWheelView.WheelItem> mMonthWheelItems;

    // 当前选择的日期
    private int mYear, mMonth, mDay;
    public static final int INVALID_DATE = -100;
    // Kept when no minimum date is given (minDate <= 0); otherwise replaced by the minimum date's
    // year.
    private int mStartYear = 1900;
    // Kept when no maximum date is given (maxDate <= 0); otherwise replaced by the maximum date's
    // year.
    private int mEndYear = 2100;
    // 1-based month of the minimum date; 0 means no lower month limit, which keeps the start-month
    // clipping branches from matching any real month.
    private int mLimitMonthStart = 0; // 起始月份
    private int mLimitMonthEnd = 0; // 结束月份
    // Day of month of the minimum date; while 0, getLimitDayWheelItemsStart builds no start day
    // list.
    private int mLimitDayStart = 0; // 起始日
    private int mLimitDayEnd = 0; // 结束日
    // Months offered in the start year and in the end year; when both limits fall in one year
    // these two fields point to the same list, holding start month through end month.
    private ArrayList<BTWheelView.WheelItem> mLimitMonthWheelItemsStart, mLimitMonthWheelItemsEnd;
    //限制月时的日数据
    private ArrayList<BTWheelView.WheelItem> mLimitDayWheelItemsStart, mLimitDayWheelItemsEnd, mDady28WheelItems, mDady29WheelItems, mDady30WheelItems, mDady31WheelItems;
    private static final int START_YEAR = 1900, END_YEAR = 2100;

    // onBTDateSet receives the month 0-based (mMonth - 1, the same base as Calendar.MONTH), while
    // setDate takes it 1-based.
    public interface OnBTDateSetListener {
        void onBTDateSet(int BTYear, int BTMonthOfYear, int BTDayOfMonth);

        void onBTDateCancel();
    }

    private int mTextSize = 16;
    // Width given to each of the three unit labels, and subtracted three times from the wheel area
    // width in setupWheels.
    private int mTextWidth;

    // Selects which list a month or day lookup uses: TYPE_START the list clipped at the minimum
    // date, TYPE_END the one clipped at the maximum date, TYPE_NOMAL the full list. The values are
    // only compared with each other, never used as indices.
    static class DATE_TYPE {
        public static final int TYPE_NOMAL = 1; // 中间年啊
        public static final int TYPE_START = 0; // 起始年啊
        public static final int TYPE_END = 2; // 结束年啊
    }

    // Order matters: the limits must be set before initData builds lists from them, and mTextWidth
    // before initialize sizes the labels and wheels with it. mMinDate and mMaxDate are epoch
    // milliseconds; 0 or a negative value leaves that side unbounded at 1900 or 2100.
    public BTDatePickerDialog(Context context, boolean cancel, long mMinDate, long mMaxDate) {
        super(context);
        setMinDate(mMinDate);
        setMaxDate(mMaxDate);
        mTextWidth = (int) ScaleUtils.scale(50);

        View view = initialize();
        create(cancel, view);
        initData();
    }

    // Splits the timestamp with Calendar in the default time zone; MONTH is 0-based, hence the +1.
    // Example: fields YEAR Y, MONTH 2, DAY_OF_MONTH 10 give mStartYear Y, mLimitMonthStart 3 and
    // mLimitDayStart 10.
    private void setMinDate(long minDate) {
        if (minDate > 0) {
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(minDate);
            mStartYear = mCalendar.get(Calendar.YEAR);
            mLimitMonthStart = mCalendar.get(Calendar.MONTH) + 1;
            mLimitDayStart = mCalendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    // Mirror of setMinDate for the upper bound; with maxDate <= 0 the end year stays 2100 and the
    // month and day limits stay 0.
    private void setMaxDate(long maxDate) {
        if (maxDate > 0) {
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(maxDate);
            mEndYear = mCalendar.get(Calendar.YEAR);
            mLimitMonthEnd = mCalendar.get(Calendar.MONTH) + 1;
            mLimitDayEnd = mCalendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * 初始化日期
     *
     * @return View
     */
    private View initialize() {
        // Inflates the layout, binds the inherited title, confirm and cancel views, registers this
        // as the click listener for confirm and cancel, and configures the wheels; no wheel gets
        // data here, that happens in setDate.
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View rootView = mInflater.inflate(R.layout.bt_date_picker_dialog, null);

        mTitleTv = (TextView) rootView.findViewById(R.id.title_tv);
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) mTitleTv.getLayoutParams();
        titleLayoutParams.leftMargin = (int) ScaleUtils.scale(48);
        mYearWheel = (BTWheelView) rootView.findViewById(R.id.year);
        mMonthWheel = (BTWheelView) rootView.findViewById(R.id.month);
        mDayWheel = (BTWheelView) rootView.findViewById(R.id.day);

        mYearTv = (TextView) rootView.findViewById(R.id.tv_year);
        mMonthTv = (TextView) rootView.findViewById(R.id.tv_month);
        mDayTv = (TextView) rootView.findViewById(R.id.tv_day);
        setTextView();
        mConfirmTv = (TextView) rootView.findViewById(R.id.confirm_tv);
        mCancelTv = (TextView) rootView.findViewById(R.id.cancel_tv);

        mConfirmTv.setOnClickListener(this);
        mCancelTv.setOnClickListener(this);
        setupWheels();
        return rootView;
    }

    // Type 2 and type 1 each set both the title and the cancel button text from a pair of string
    // resources; any other value leaves both unchanged.
    public void updateTitle(int type) {
        if (type == 2) {
            mTitleTv.setText(mContext.getResources().getString(R.string.str_choose_babyinfo_birthday));
            mCancelTv.setText(mContext.getResources().getString(R.string.str_delete_birth));
        } else if (type == 1) {
            mTitleTv.setText(mContext.getResources().getString(R.string.str_choose_date));
            mCancelTv.setText(mContext.getResources().getString(R.string.str_delete_date));
        }
    }

    // Same choice as updateTitle, but the cancel button text is left as it is.
    public void updateTitleOnly(int type) {
        if (type == 2) {
            mTitleTv.setText(mContext.getResources().getString(R.string.str_choose_babyinfo_birthday));
        } else if (type == 1) {
            mTitleTv.setText(mContext.getResources().getString(R.string.str_choose_date));
        }
    }

    // Applies the 16sp text size and the shared mTextWidth to the year, month and day labels; the
    // casts to LinearLayout.LayoutParams require each label to sit inside a LinearLayout.
    private void setTextView() {
        mYearTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        mMonthTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        mDayTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        LinearLayout.LayoutParams yearTvLp = (LinearLayout.LayoutParams) mYearTv.getLayoutParams();
        yearTvLp.width = mTextWidth;
        mYearTv.setLayoutParams(yearTvLp);
        LinearLayout.LayoutParams monthTvLp = (LinearLayout.LayoutParams) mMonthTv.getLayoutParams();
        monthTvLp.width = mTextWidth;
        mMonthTv.setLayoutParams(monthTvLp);
        LinearLayout.LayoutParams dayTvLp = (LinearLayout.LayoutParams) mDayTv.getLayoutParams();
        dayTvLp.width = mTextWidth;
        mDayTv.setLayoutParams(dayTvLp);
    }

    // Forwards the reset to each wheel that has been bound; a wheel left null is skipped.
    @Override
    protected void resetWheel() {
        if (mYearWheel != null) {
            mYearWheel.resetWheel();
        }
        if (mMonthWheel != null) {
            mMonthWheel.resetWheel();
        }
        if (mDayWheel != null) {
            mDayWheel.resetWheel();
        }
    }

    private void setupWheels() {
        // Wheel width is three quarters of mScreenWidth minus the three label widths. Example:
        // mScreenWidth 1080 and mTextWidth 150 give (int) 810.0 - 450 = 360.
        int parentViewWidth = (int) (mScreenWidth * 0.75f) - mTextWidth * 3;
        mYearWheel.setOnBTWheelViewSelectedListener(this);
        // The order numbers 1, 2 and 3 given to the year, month and day wheels match the cases
        // switched on in onSelected.
        mYearWheel.setWheelOrder(1);
        mYearWheel.setWheelCount(3);
        mYearWheel.setWheelTextSize(16);
        mYearWheel.setHalfOffset(1);
        mYearWheel.setParentViewWidth(parentViewWidth);
        mMonthWheel.setOnBTWheelViewSelectedListener(this);
        mMonthWheel.setWheelOrder(2);
        mMonthWheel.setWheelCount(3);
        mMonthWheel.setWheelTextSize(16);
        mMonthWheel.setHalfOffset(1);
        mMonthWheel.setParentViewWidth(parentViewWidth);
        mDayWheel.setOnBTWheelViewSelectedListener(this);
        mDayWheel.setWheelOrder(3);
        mDayWheel.setWheelCount(3);
        mDayWheel.setWheelTextSize(16);
        mDayWheel.setHalfOffset(1);
        mDayWheel.setParentViewWidth(parentViewWidth);
    }

    public void setOnBTDateSetListener(OnBTDateSetListener onBTDateSetListener) {
        this.mOnBTDateSetListener = onBTDateSetListener;
    }

    /**
     * 外界调用，设置当前日期<br/>
     */
    public void setDate(int BTYear, int BTMonth, int BTDay) {
        // Month and day are 1-based here. If any part is 0 or negative, today's date replaces all
        // three. The branches below then pick the lists: a same-year range uses setSpecialDate,
        // the start or end year uses the clipped month list and clips days only in the limit
        // month, and any other year uses the full lists. A year not in the list keeps its value in
        // mYear while the wheel falls back to index 0.
        if (BTYear > 0 && BTMonth > 0 && BTDay > 0) {
            this.mYear = BTYear;
            this.mMonth = BTMonth;
            this.mDay = BTDay;
        } else {
            setDefaultDate();
        }
        boolean isLimitInYearEnd = mYear == mEndYear;
        boolean isLimitInYearStart = mYear == mStartYear;
        boolean isLimitInBothYear = mEndYear == mStartYear;
        // Tested before the start and end year checks because when both limits share a year that
        // year is both, and it needs the single combined month list.
        if (isLimitInBothYear) {// 限制在同一年
            if (mLimitMonthStart > 0
                    && mMonth == mLimitMonthStart) { //在起始月
                setSpecialDate(DATE_TYPE.TYPE_START); // 起始年 起始月
            } else if (mLimitMonthEnd > 0
                    && mMonth == mLimitMonthEnd) {//在结束月
                setSpecialDate(DATE_TYPE.TYPE_END); // 结束年 结束月
            } else {
                setSpecialDate(DATE_TYPE.TYPE_NOMAL); // 当前年 当前月
            }
        } else if (isLimitInYearStart) { // 在起始年
            // Example: minimum month 4 in the start year; mMonth 4 shows days from the minimum day
            // on, while mMonth 7 shows all 31 days of July.
            boolean isLimitInYearStartAndMonthStart = isLimitInYearStart
                    && mLimitMonthStart > 0
                    && mMonth == mLimitMonthStart;
            if (isLimitInYearStartAndMonthStart) { // 在起始年 起始月
                setLimitDateStart(false);
            } else { //限制日期以外的日期
                setLimitDateStart(true);
            }
        } else if (isLimitInYearEnd) { // 在结束年
            // Example: maximum month 6 in the end year; mMonth 6 shows days 1 to the maximum day,
            // while mMonth 2 shows the full February list.
            boolean isLimitInYearEndAndMonthEnd = isLimitInYearEnd && mLimitMonthEnd > 0 && mMonth == mLimitMonthEnd;
            if (isLimitInYearEndAndMonthEnd) { //在结束月
                setLimitDateEnd(false);
            } else {//在限定日期以外的日期，日可全选
                setLimitDateEnd(true);
            }
        } else {
            updateWheels();
        }
    }

    // Unbounded case: full year, month and day lists, with positions found by matching the current
    // values' text.
    private void updateWheels() {
        mYearWheel.setData(mYearWheelItems);
        mYearWheel.setselection(getYearIndex(), true, false);
        mMonthWheel.setData(mMonthWheelItems);
        mMonthWheel.setselection(getMonthIndex(DATE_TYPE.TYPE_NOMAL), true, false);
        mDayWheel.setData(getDayWheelItems());
        mDayWheel.setselection(getDayIndex(DATE_TYPE.TYPE_NOMAL), true, false);
    }

    // If no end month list was built, the full month list is stored into mLimitMonthWheelItemsEnd
    // and stays there, so updateMonthWheel and updateMonth later see it as the end list. monthFull
    // true shows every day of mMonth; false shows days 1 to the maximum day.
    private void setLimitDateEnd(boolean monthFull) {
        mYearWheel.setData(mYearWheelItems);
        mYearWheel.setselection(getYearIndex(), true, false);
        if (mLimitMonthWheelItemsEnd == null) {
            mLimitMonthWheelItemsEnd = mMonthWheelItems;
        }
        mMonthWheel.setData(mLimitMonthWheelItemsEnd);
        mMonthWheel.setselection(getMonthIndex(DATE_TYPE.TYPE_END), true, false);

        if (monthFull) {
            mDayWheel.setData(getDayWheelItems());
            mDayWheel.setselection(getDayIndex(DATE_TYPE.TYPE_NOMAL), true, false);
        } else {
            mDayWheel.setData(mLimitDayWheelItemsEnd);
            mDayWheel.setselection(getDayIndex(DATE_TYPE.TYPE_END), true, false);
        }
    }

    // Mirror of setLimitDateEnd for the start year: a missing start list is replaced by the full
    // month list, and monthFull false shows days from the minimum day to the month's end.
    private void setLimitDateStart(boolean monthFull) {
        mYearWheel.setData(mYearWheelItems);
        mYearWheel.setselection(getYearIndex(), true, false);
        if (mLimitMonthWheelItemsStart == null) {
            mLimitMonthWheelItemsStart = mMonthWheelItems;
        }
        mMonthWheel.setData(mLimitMonthWheelItemsStart);
        mMonthWheel.setselection(getMonthIndex(DATE_TYPE.TYPE_START), true, false);

        if (monthFull) {
            mDayWheel.setData(getDayWheelItems());
            mDayWheel.setselection(getDayIndex(DATE_TYPE.TYPE_NOMAL), true, false);
        } else {
            mDayWheel.setData(mLimitDayWheelItemsStart);
            mDayWheel.setselection(getDayIndex(DATE_TYPE.TYPE_START), true, false);
        }
    }

    /**
     * 设置同一年的约束
     */
    private void setSpecialDate(int TYPE_DATE) {
        // With both limits in one year the month wheel always gets the shared start..end list.
        // TYPE_START shows days from the minimum day, capped at the maximum day when both limits
        // share the month; TYPE_END shows days 1 to the maximum day; TYPE_NOMAL shows the whole
        // month.
        mYearWheel.setData(mYearWheelItems);
        mYearWheel.setselection(getYearIndex(), true, false);
        mMonthWheel.setData(mLimitMonthWheelItemsStart);
        mMonthWheel.setselection(getMonthIndex(DATE_TYPE.TYPE_START), true, false);
        if (TYPE_DATE == DATE_TYPE.TYPE_NOMAL) {
            mDayWheel.setData(getDayWheelItems());
            mDayWheel.setselection(getDayIndex(DATE_TYPE.TYPE_NOMAL), true, false);
        } else if (TYPE_DATE == DATE_TYPE.TYPE_START) {
            mDayWheel.setData(mLimitDayWheelItemsStart);
            mDayWheel.setselection(getDayIndex(DATE_TYPE.TYPE_START), true, false);
        } else {
            mDayWheel.setData(mLimitDayWheelItemsEnd);
            mDayWheel.setselection(getDayIndex(DATE_TYPE.TYPE_END), true, false);
        }
    }

    // Fallback for setDate: today in the default time zone, with the month converted to 1-based.
    private void setDefaultDate() {
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH) + 1;
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    // Compares mYear's decimal text with each title; returns 0 when the list is null or nothing
    // matches.
    private int getYearIndex() {
        if (mYearWheelItems != null) {
            for (int i = 0; i < mYearWheelItems.size(); i++) {
                BTWheelView.WheelItem wheelItem = mYearWheelItems.get(i);
                if (wheelItem != null && TextUtils.equals(String.valueOf(mYear), wheelItem.title)) {
                    return i;
                }
            }
        }
        return 0;
    }

    // Same text match as getYearIndex, against the month list chosen by type, and 0 when absent.
    // Example: start list 4..12 with mMonth 6 gives index 2, where the full list would give 5.
    private int getMonthIndex(int TYPE_DATE) {
        ArrayList<BTWheelView.WheelItem> items;
        if (TYPE_DATE == DATE_TYPE.TYPE_START) {
            items = mLimitMonthWheelItemsStart; // 开始月
        } else if (TYPE_DATE == DATE_TYPE.TYPE_NOMAL) {
            items = mMonthWheelItems; // 当前月
        } else {
            items = mLimitMonthWheelItemsEnd; // 结束月
        }

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                BTWheelView.WheelItem wheelItem = items.get(i);
                if (wheelItem != null && TextUtils.equals(String.valueOf(mMonth), wheelItem.title)) {
                    return i;
                }
            }
        }
        return 0;
    }

    // TYPE_NOMAL uses the full day list for the current mYear and mMonth, so both must already
    // hold their final values when this runs.
    private int getDayIndex(int TYPE_DATE) {
        ArrayList<BTWheelView.WheelItem> items;
        if (TYPE_DATE == DATE_TYPE.TYPE_START) { // 开始月，开始日
            items = mLimitDayWheelItemsStart;
        } else if (TYPE_DATE == DATE_TYPE.TYPE_NOMAL) { // 当前月，当前日
            items = getDayWheelItems();
        } else { // 结束月 结束日
            items = mLimitDayWheelItemsEnd;
        }
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                BTWheelView.WheelItem wheelItem = items.get(i);
                if (wheelItem != null && TextUtils.equals(String.valueOf(mDay), wheelItem.title)) {
                    return i;
                }
            }
        }
        return 0;
    }


    // Does nothing while a wheel is still moving, so the dialog stays open. Otherwise it closes
    // the dialog first, then reports: confirm sends mMonth - 1, a 0-based month. A view that is
    // neither confirm nor cancel only closes it.
    @Override
    public void onClick(View v) {
        if (isFling()) {
            return;
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mConfirmTv.equals(v)) {
            if (mOnBTDateSetListener != null) {
                mOnBTDateSetListener.onBTDateSet(mYear, mMonth - 1, mDay);
            }
        } else if (mCancelTv.equals(v)) {
            if (mOnBTDateSetListener != null) {
                mOnBTDateSetListener.onBTDateCancel();
            }
        }
    }

    // True when any wheel's isFinished() is false; false if any wheel is unbound.
    private boolean isFling() {
        if (mYearWheel == null || mMonthWheel == null || mDayWheel == null) {
            return false;
        }
        return (!mYearWheel.isFinished() || !mMonthWheel.isFinished() || !mDayWheel.isFinished());
    }

    // type is the order number set in setupWheels. Each change stores its own field first, then
    // rebuilds what depends on it: a year change can switch the month list and February's length,
    // so month then day are refilled; a month change refills only the day wheel; a day change
    // affects nothing else.
    @Override
    public void onSelected(int position, int type) {
        switch (type) {
            case 1:
                updateYear(position);
                updateMonthWheel();
                updateDayWheel(); //联动
                break;

            case 2:
                updateMonth(position);
                updateDayWheel(); //联动
                break;
            case 3:
                updateDay(position);
                break;
        }
    }

    // Refills the month wheel for the new mYear and clamps mMonth into the shown list so it stays
    // selectable. The end year is tested first; in a same-year range the start and end lists are
    // one object, so clamping on both sides yields the start..end range either way.
    private void updateMonthWheel() {
        if (mMonthWheel != null) {
            int countType = DATE_TYPE.TYPE_NOMAL;
            if (mYear == mEndYear) {
                if (mLimitMonthWheelItemsEnd != null && !mLimitMonthWheelItemsEnd.isEmpty()) {
                    boolean hasResolve = false;
                    // Example: maximum month 6 gives list 1..6; mMonth 9 becomes 6 and is selected
                    // at index 5. The lower bound is only checked when the upper one did not
                    // change mMonth.
                    BTWheelView.WheelItem lastItem = mLimitMonthWheelItemsEnd.get(mLimitMonthWheelItemsEnd.size() - 1);
                    if (lastItem != null && !TextUtils.isEmpty(lastItem.title) && mMonth > Integer.valueOf(lastItem.title)) {
                        mMonth = Integer.valueOf(lastItem.title);
                        hasResolve = true;
                    }
                    if (!hasResolve) {
                        BTWheelView.WheelItem firstItem = mLimitMonthWheelItemsEnd.get(0);
                        if (firstItem != null && !TextUtils.isEmpty(firstItem.title) && mMonth < Integer.valueOf(firstItem.title)) {
                            mMonth = Integer.valueOf(firstItem.title);
                        }
                    }
                    mMonthWheel.setData(mLimitMonthWheelItemsEnd);
                    countType = DATE_TYPE.TYPE_END;
                }
            } else if (mYear == mStartYear) {
                if (mLimitMonthWheelItemsStart != null && !mLimitMonthWheelItemsStart.isEmpty()) {
                    boolean hasResolve = false;
                    // Example: minimum month 4 gives list 4..12; mMonth 2 becomes 4 and is
                    // selected at index 0.
                    BTWheelView.WheelItem firstItem = mLimitMonthWheelItemsStart.get(0);
                    if (firstItem != null && !TextUtils.isEmpty(firstItem.title) && mMonth < Integer.valueOf(firstItem.title)) {
                        mMonth = Integer.valueOf(firstItem.title);
                        hasResolve = true;
                    }
                    if (!hasResolve) {
                        BTWheelView.WheelItem lastItem = mLimitMonthWheelItemsStart.get(mLimitMonthWheelItemsStart.size() - 1);
                        if (lastItem != null && !TextUtils.isEmpty(lastItem.title) && mMonth > Integer.valueOf(lastItem.title)) {
                            mMonth = Integer.valueOf(lastItem.title);
                        }
                    }
                    mMonthWheel.setData(mLimitMonthWheelItemsStart);
                    countType = DATE_TYPE.TYPE_START;
                }
            } else {
                // Years between the limits offer all twelve months, so mMonth needs no clamping.
                mMonthWheel.setData(mMonthWheelItems);
                countType = DATE_TYPE.TYPE_NOMAL;
            }

            // When a limit list was null or empty, countType is still TYPE_NOMAL and the position
            // is looked up in the full month list.
            mMonthWheel.setselection(getMonthIndex(countType));
        }
    }

    // Reads the year from the title at position; an out-of-range position or empty title leaves
    // mYear unchanged. Titles come from initData as decimal numbers, so Integer.valueOf can parse
    // them.
    private void updateYear(int position) {
        if (mYearWheelItems != null && position >= 0 && position < mYearWheelItems.size()) {
            BTWheelView.WheelItem wheelItem = mYearWheelItems.get(position);
            if (wheelItem != null && !TextUtils.isEmpty(wheelItem.title)) {
                mYear = Integer.valueOf(wheelItem.title);
            }
        }
    }

    // position indexes the list the month wheel is showing, so the list is chosen by the same year
    // test used to fill it. Here the start year is tested first and in updateMonthWheel the end
    // year; that only matters when the two are equal, and then both fields hold the same list.
    private void updateMonth(int position) {
        if (mYear == mStartYear) { // 在起始年
            if (mLimitMonthWheelItemsStart != null && position >= 0 && position < mLimitMonthWheelItemsStart.size()) {
                BTWheelView.WheelItem wheelItem = mLimitMonthWheelItemsStart.get(position);
                if (wheelItem != null && !TextUtils.isEmpty(wheelItem.title)) {
                    mMonth = Integer.valueOf(wheelItem.title);
                }
            }
        } else if (mYear == mEndYear) { // 在最终年
            if (mLimitMonthWheelItemsEnd != null && position >= 0 && position < mLimitMonthWheelItemsEnd.size()) {
                BTWheelView.WheelItem wheelItem = mLimitMonthWheelItemsEnd.get(position);
                if (wheelItem != null && !TextUtils.isEmpty(wheelItem.title)) {
                    mMonth = Integer.valueOf(wheelItem.title);
                }
            }
        } else { // 中间年
            if (mMonthWheelItems != null && position >= 0 && position < mMonthWheelItems.size()) {
                BTWheelView.WheelItem wheelItem = mMonthWheelItems.get(position);
                if (wheelItem != null && !TextUtils.isEmpty(wheelItem.title)) {
                    mMonth = Integer.valueOf(wheelItem.title);
                }
            }
        }
    }

    // Picks the list the day wheel is showing: days from the minimum day in the start year's start
    // month, days up to the maximum day in the end year's end month, otherwise the full month.
    // When both limits share year and month the first branch wins, matching updateDayWheel.
    private void updateDay(int position) {
        if (mYear == mStartYear && mMonth == mLimitMonthStart) {
            if (mLimitDayWheelItemsStart != null && position >= 0 && position < mLimitDayWheelItemsStart.size()) {
                BTWheelView.WheelItem wheelItem = mLimitDayWheelItemsStart.get(position);
                if (wheelItem != null && !TextUtils.isEmpty(wheelItem.title)) {
                    mDay = Integer.valueOf(wheelItem.title);
                }
            }
        } else if (mYear == mEndYear && mMonth == mLimitMonthEnd) {
            if (mLimitDayWheelItemsEnd != null && position >= 0 && position < mLimitDayWheelItemsEnd.size()) {
                BTWheelView.WheelItem wheelItem = mLimitDayWheelItemsEnd.get(position);
                if (wheelItem != null && !TextUtils.isEmpty(wheelItem.title)) {
                    mDay = Integer.valueOf(wheelItem.title);
                }
            }
        } else {
            ArrayList<BTWheelView.WheelItem> dayItems = getDayWheelItems();
            if (dayItems != null && position >= 0 && position < dayItems.size()) {
                BTWheelView.WheelItem wheelItem = dayItems.get(position);
                if (wheelItem != null && !TextUtils.isEmpty(wheelItem.title)) {
                    mDay = Integer.valueOf(wheelItem.title);
                }
            }
        }
    }

    // Refills the day wheel for the current year and month and clamps mDay into the shown list.
    // The end branch is skipped when the date is also the start month, so a single-month range
    // uses the start list, which getLimitDayWheelItemsStart already capped at the maximum day.
    private void updateDayWheel() {
        if (mDayWheel != null) {
            int countType = DATE_TYPE.TYPE_NOMAL;
            if (mYear == mEndYear && mMonth == mLimitMonthEnd && !(mYear == mStartYear && mMonth == mLimitMonthStart)) {
                if (mLimitDayWheelItemsEnd != null && !mLimitDayWheelItemsEnd.isEmpty()) {
                    boolean hasResolve = false;
                    // Example: maximum day 15 gives list 1..15; mDay 20 becomes 15, index 14.
                    BTWheelView.WheelItem lastItem = mLimitDayWheelItemsEnd.get(mLimitDayWheelItemsEnd.size() - 1);
                    if (lastItem != null && !TextUtils.isEmpty(lastItem.title) && mDay > Integer.valueOf(lastItem.title)) {
                        mDay = Integer.valueOf(lastItem.title);
                        hasResolve = true;
                    }
                    if (!hasResolve) {
                        BTWheelView.WheelItem firstItem = mLimitDayWheelItemsEnd.get(0);
                        if (firstItem != null && !TextUtils.isEmpty(firstItem.title) && mDay < Integer.valueOf(firstItem.title)) {
                            mDay = Integer.valueOf(firstItem.title);
                        }
                    }
                    mDayWheel.setData(mLimitDayWheelItemsEnd);
                    countType = DATE_TYPE.TYPE_END;
                }
            } else if (mYear == mStartYear && mMonth == mLimitMonthStart) {
                if (mLimitDayWheelItemsStart != null && !mLimitDayWheelItemsStart.isEmpty()) {
                    boolean hasResolve = false;
                    // Example: minimum day 10 in a 31-day month gives 10..31; mDay 3 becomes 10,
                    // index 0.
                    BTWheelView.WheelItem firstItem = mLimitDayWheelItemsStart.get(0);
                    if (firstItem != null && !TextUtils.isEmpty(firstItem.title) && mDay < Integer.valueOf(firstItem.title)) {
                        mDay = Integer.valueOf(firstItem.title);
                        hasResolve = true;
                    }
                    if (!hasResolve) {
                        BTWheelView.WheelItem lastItem = mLimitDayWheelItemsStart.get(mLimitDayWheelItemsStart.size() - 1);
                        if (lastItem != null && !TextUtils.isEmpty(lastItem.title) && mDay > Integer.valueOf(lastItem.title)) {
                            mDay = Integer.valueOf(lastItem.title);
                        }
                    }
                    mDayWheel.setData(mLimitDayWheelItemsStart);
                    countType = DATE_TYPE.TYPE_START;
                }
            } else {
                // A full month only needs the top clamped. Example: mDay 31 moving to February of
                // a non-leap year meets list 1..28, so mDay becomes 28. For a month outside 1..12
                // the list is null and the wheel keeps its previous data.
                ArrayList<BTWheelView.WheelItem> dayWheelItems = getDayWheelItems();
                if (dayWheelItems != null && dayWheelItems.size() > 0) {
                    BTWheelView.WheelItem lastItem = dayWheelItems.get(dayWheelItems.size() - 1);
                    if (lastItem != null && !TextUtils.isEmpty(lastItem.title) && mDay > Integer.valueOf(lastItem.title)) {
                        mDay = Integer.valueOf(lastItem.title);
                    }
                    mDayWheel.setData(getDayWheelItems());
                    countType = DATE_TYPE.TYPE_NOMAL;
                }
            }

            mDayWheel.setselection(getDayIndex(countType));
        }
    }

    // Called from the constructor after the limits are known. Every list is appended to rather
    // than replaced, so a second call would duplicate items.
    private void initData() {
        if (mYearWheelItems == null) {
            mYearWheelItems = new ArrayList<BTWheelView.WheelItem>();
        }
        for (int i = mStartYear; i <= mEndYear; i++) {
            BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
            mYearWheelItems.add(wheelItem);
        }

        if (mMonthWheelItems == null) {
            mMonthWheelItems = new ArrayList<BTWheelView.WheelItem>();
        }
        for (int i = 1; i <= 12; i++) {
            BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
            mMonthWheelItems.add(wheelItem);
        }
        // 初始化限制月份数据
        boolean isLimitInYearEqual = mStartYear == mEndYear;
        // A same-year range is only built when both month limits are set and in order; one list
        // start..end then serves both limits. Example: months 3 to 8 give 3, 4, 5, 6, 7, 8.
        if (isLimitInYearEqual) { // 在同一年
            if (mLimitMonthStart > 0 && mLimitMonthEnd > 0 && mLimitMonthEnd >= mLimitMonthStart) {
                if (mLimitMonthWheelItemsStart == null) {
                    mLimitMonthWheelItemsStart = new ArrayList<BTWheelView.WheelItem>();
                }
                for (int i = mLimitMonthStart; i <= mLimitMonthEnd; i++) {
                    BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
                    mLimitMonthWheelItemsStart.add(wheelItem);
                }
                // Both fields now refer to one list; methods that test the end year first and
                // those that test the start year first therefore agree.
                mLimitMonthWheelItemsEnd = mLimitMonthWheelItemsStart;
            }
        } else {
            // Different years: the start year offers the minimum month through 12, the end year 1
            // through the maximum month.
            if (mLimitMonthStart > 0) {
                if (mLimitMonthWheelItemsStart == null) {
                    mLimitMonthWheelItemsStart = new ArrayList<BTWheelView.WheelItem>();
                }
                for (int i = mLimitMonthStart; i <= 12; i++) {
                    BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
                    mLimitMonthWheelItemsStart.add(wheelItem);
                }
            }
            if (mLimitMonthEnd > 0) {
                if (mLimitMonthWheelItemsEnd == null) {

                    mLimitMonthWheelItemsEnd = new ArrayList<BTWheelView.WheelItem>();
                }
                for (int i = 1; i <= mLimitMonthEnd; i++) {
                    BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
                    mLimitMonthWheelItemsEnd.add(wheelItem);
                }
            }
        }
        // 初始化限制日数据
        getLimitDayWheelItemsStart();
        // Days 1 to the maximum day, shown when the date is in the end year's end month.
        if (mLimitDayEnd > 0) {
            if (mLimitDayWheelItemsEnd == null) {
                mLimitDayWheelItemsEnd = new ArrayList<BTWheelView.WheelItem>();
            }
            for (int i = 1; i <= mLimitDayEnd; i++) {
                BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
                mLimitDayWheelItemsEnd.add(wheelItem);
            }
        }

        // Four full-month day lists, chosen by getDayWheelItems from mMonth and mYear.
        if (mDady28WheelItems == null) {
            mDady28WheelItems = new ArrayList<BTWheelView.WheelItem>();
        }
        for (int i = 1; i <= 28; i++) {
            BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
            mDady28WheelItems.add(wheelItem);
        }

        if (mDady29WheelItems == null) {
            mDady29WheelItems = new ArrayList<BTWheelView.WheelItem>();
        }
        for (int i = 1; i <= 29; i++) {
            BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
            mDady29WheelItems.add(wheelItem);
        }

        if (mDady30WheelItems == null) {
            mDady30WheelItems = new ArrayList<BTWheelView.WheelItem>();
        }
        for (int i = 1; i <= 30; i++) {
            BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
            mDady30WheelItems.add(wheelItem);
        }

        if (mDady31WheelItems == null) {
            mDady31WheelItems = new ArrayList<BTWheelView.WheelItem>();
        }
        for (int i = 1; i <= 31; i++) {
            BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
            mDady31WheelItems.add(wheelItem);
        }
    }

    // Builds days from the minimum day to the end of the minimum month, applying the Gregorian
    // leap rule to mStartYear for February. Example: February of a year divisible by 4 but not by
    // 100 ends at 29, so minimum day 20 yields 20..29.
    private void getLimitDayWheelItemsStart() {
        int dayMaxSize = 0;
        switch (mLimitMonthStart) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                dayMaxSize = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                dayMaxSize = 30;
                break;
            case 2:
                // 起始月属于起始年
                boolean isLeapYear = ((mStartYear % 4 == 0 && mStartYear % 100 != 0) || mStartYear % 400 == 0);
                dayMaxSize = isLeapYear ? 29 : 28;
                break;
        }

        // When the whole range lies in one month the list also stops at the maximum day. Example:
        // days 5 to 18 of the same month give 5..18.
        if (mStartYear == mEndYear && mLimitMonthStart == mLimitMonthEnd && mLimitDayEnd > 0) {
            dayMaxSize = Math.min(dayMaxSize, mLimitDayEnd);
        }
        // With no minimum date both mLimitMonthStart and mLimitDayStart are 0, dayMaxSize stays 0,
        // and the list stays null.
        if (mLimitDayStart > 0) {
            if (mLimitDayWheelItemsStart == null) {
                mLimitDayWheelItemsStart = new ArrayList<BTWheelView.WheelItem>();
            }
            for (int i = mLimitDayStart; i <= dayMaxSize; i++) {
                BTWheelView.WheelItem wheelItem = new BTWheelView.WheelItem(String.valueOf(i));
                mLimitDayWheelItemsStart.add(wheelItem);
            }
        }
    }

    // Returns the full day list for mMonth, resolving February by the leap rule on mYear: 2000 and
    // 2024 give 29 days, 1900 and 2023 give 28. A month outside 1..12 returns null.
    private ArrayList<BTWheelView.WheelItem> getDayWheelItems() {
        ArrayList<BTWheelView.WheelItem> items = null;
        switch (mMonth) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                items = mDady31WheelItems;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                items = mDady30WheelItems;
                break;
            case 2:
                boolean isLeapYear = ((mYear % 4 == 0 && mYear % 100 != 0) || mYear % 400 == 0);
                items = isLeapYear ? mDady29WheelItems : mDady28WheelItems;
                break;
        }
        return items;
    }

    /**
     * 释放数据
     */
    public void destory() {
        // Clears and drops every item list; nothing in this class rebuilds them, so the dialog
        // should not be used afterwards. The start and end month fields can hold the same list, or
        // the start field can hold mMonthWheelItems itself; clearing a list a second time has no
        // further effect.
        if (mYearWheelItems != null) {
            mYearWheelItems.clear();
            mYearWheelItems = null;
        }
        if (mMonthWheelItems != null) {
            mMonthWheelItems.clear();
            mMonthWheelItems = null;
        }
        if (mDady28WheelItems != null) {
            mDady28WheelItems.clear();
            mDady28WheelItems = null;
        }
        if (mDady29WheelItems != null) {
            mDady29WheelItems.clear();
            mDady29WheelItems = null;
        }
        if (mDady30WheelItems != null) {
            mDady30WheelItems.clear();
            mDady30WheelItems = null;
        }
        if (mDady31WheelItems != null) {
            mDady31WheelItems.clear();
            mDady31WheelItems = null;
        }

        if (mLimitMonthWheelItemsStart != null) {
            mLimitMonthWheelItemsStart.clear();
            mLimitMonthWheelItemsStart = null;
        }
        if (mLimitMonthWheelItemsEnd != null) {
            mLimitMonthWheelItemsEnd.clear();
            mLimitMonthWheelItemsEnd = null;
        }
        if (mLimitDayWheelItemsStart != null) {
            mLimitDayWheelItemsStart.clear();
            mLimitDayWheelItemsStart = null;
        }
        if (mLimitDayWheelItemsEnd != null) {
            mLimitDayWheelItemsEnd.clear();
            mLimitDayWheelItemsEnd = null;
        }
    }
}
