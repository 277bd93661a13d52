/*
 * Lays out a month as a vertical stack of an optional header and up to six week rows of seven day
 * cells, which subclasses style through the abstract resource and color getters and resetCell.
 * configureCalendar builds or reuses the rows and cells, stores each cell's start-of-day millis in
 * its tag, marks today, disables days outside the month, and reports each in-month day and then
 * the month to the CalendarChangedListener. Horizontal flings caught by the two touch handlers
 * call monthForward or monthBackward, which rerun configureCalendar for the adjacent month and
 * refresh the header. Cell clicks pass through this view to the day click listener.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public abstract class BaseCalendarView extends LinearLayout implements View.OnClickListener {

    /**
     * Pattern used to compare a cell's day with today's by formatted string, ignoring the time of
     * day.
     */
    private static final String DAY_VALUE = "MMddyyyy";

    private Calendar mCalendar = null;
    /**
     * Midnight on the 1st of the displayed month; updateMonth steps from this value.
     */
    private Date mFirstOfCurrentMonth;
    /**
     * Last second of the displayed month (hh:mm:ss 23:59:59, millis 0), set by configureCalendar.
     */
    private Date mLastOfCurrentMonth;
    /**
     * Obtained lazily by either touch handler and recycled on up or cancel, so it is null between
     * gestures.
     */
    private VelocityTracker mVelocityTracker = null;

    private float mStartingX = 0.0f;
    private float mLastMotionX = 0.0f;
    private float mLastMotionY = 0.0f;
    /**
     * Minimum horizontal travel in pixels before a move can be intercepted; it is 0 as
     * initialized.
     */
    private int mTouchSlop = 0;

    private View mHeader;
    private View mTodayView;
    /**
     * Cell whose tag getSelectedDate reads; configureCalendar clears it and then selects today's
     * cell when today falls in the displayed month.
     */
    private View mSelectedView;

    private OnClickListener mOnDayClickListener;
    private CalendarChangedListener mCalendarChangedListener;

    /**
     * Plain FrameLayout subtype that adjustCellForEvent receives; it adds no behavior of its own.
     */
    public static class CalendarCell extends FrameLayout {

        public CalendarCell(Context context) {
            super(context);
        }

        public CalendarCell(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CalendarCell(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    public interface CalendarChangedListener {

        void onMonthChanged(BaseCalendarView monthView);

        /**
         * Called once per in-month day cell with that day's first and last millisecond, from
         * configureCalendar and invalidateAllCells.
         */
        void onDayChanged(final View view, long startTimeMillis, long endTimeMillis);
    }

    public BaseCalendarView(Context context) {
        super(context);
        init();
    }

    public BaseCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Moves the calendar in place to midnight on the 1st of its current month, keeping month and
     * year.
     */
    public static void rollToFirstOfMonth(Calendar calendar) {
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
    }

    /**
     * Returns the last millisecond of the day starting at startMillis: one calendar day later
     * minus 1, so midnight of the 5th gives 23:59:59.999 on the 5th. Adding a calendar day rather
     * than a fixed 86400000 ms keeps days of 23 or 25 hours correct.
     */
    private static long endOfDay(long startMillis) {
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(startMillis);
        end.add(Calendar.DAY_OF_MONTH, 1);
        return end.getTimeInMillis() - 1;
    }

    /**
     * Runs from both constructors, so the abstract getters it reaches are called before any
     * subclass constructor body and must not depend on subclass fields. The header is added before
     * the week rows so it stays the first child.
     */
    private void init() {
        if (getHeaderLayout() > 0) {
            mHeader = View.inflate(getContext(), getHeaderLayout(), null);
            addView(mHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            // setHeaderText finds getMonthTextResId among this view's children, so that id must
            // exist in the header layout.
            setHeaderText(System.currentTimeMillis());
        }

        setOrientation(VERTICAL);
        configureCalendar(new Date());
    }

    public void setHeaderText(long timeInMillis) {
        // Formats the full month name followed by the four-digit year.
        CharSequence month = DateFormat.format("MMMM yyyy", timeInMillis);

        TextView monthText = (TextView) findViewById(getMonthTextResId());
        monthText.setText(month);
    }

    public View getHeader() {
        return mHeader;
    }

    public Date getFirstOfMonthDate() {
        return mFirstOfCurrentMonth;
    }

    public Date getLastOfMonthDate() {
        return mLastOfCurrentMonth;
    }

    public Date getSelectedDate() {
        if (mSelectedView != null) {
            // The tag is the Long start-of-day millis written by configureCalendar.
            return new Date((Long) mSelectedView.getTag());
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the grid for the month containing date, or for the current month when date is null;
     * every later step relies on mCalendar advancing exactly one day per cell.
     */
    public void configureCalendar(Date date) {

        // Reinitialize this on new calendar
        mTodayView = null;
        mSelectedView = null;
      
        // Today's date as MMddyyyy, compared against each cell's formatted date below.
        String DAY_VAL = DateFormat.format(DAY_VALUE, System.currentTimeMillis()).toString();

        mCalendar = Calendar.getInstance();
        if (date != null) {
            mCalendar.setTime(date);
        }

        rollToFirstOfMonth(mCalendar);
        mFirstOfCurrentMonth = mCalendar.getTime();
        // lastAllowedClone ends up as the last second of the previous month and firstAllowedClone
        // as the last second of the displayed month; cells strictly between them belong to the
        // displayed month.
        Calendar lastAllowedClone = (Calendar) mCalendar.clone();

        lastAllowedClone.add(Calendar.SECOND, -1);
        Calendar firstAllowedClone = (Calendar) mCalendar.clone();

        firstAllowedClone.add(Calendar.MONTH, 1);
        firstAllowedClone.add(Calendar.SECOND, -1);
        mLastOfCurrentMonth = firstAllowedClone.getTime();

        // Steps back to the Sunday on or before the 1st: DAY_OF_WEEK runs from 1 (Sunday) to 7, so
        // a 1st that falls on a Wednesday (4) moves back 3 days.
        mCalendar.add(Calendar.DAY_OF_WEEK, -(mCalendar.get(Calendar.DAY_OF_WEEK) - 1));

        // Set once today's cell is found inside the month, so every later cell takes the else
        // branch and loses any old selection.
        boolean withinRange = false;

        // Fill in 6 rows of 7 columns
        for (int i = 0; i < 6; ++i) {
            String tag = "week" + i;

            // Inflate or find week row
            LinearLayout row = (LinearLayout) findViewWithTag(tag);
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setTag(tag);
                row.setOrientation(LinearLayout.HORIZONTAL);

                // Zero height with weight 1 shares the vertical space equally among the visible
                // rows.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, 0);
                lp.weight = 1;
                addView(row, lp);
            }

            // Rows 0 to 3 always show; rows 4 and 5 are hidden when their first day falls after
            // the month's last second. For a 28-day month starting on a Sunday, rows 0 to 3 hold
            // the whole month and row 4 starts on the next month's 1st, so rows 4 and 5 become
            // GONE.
            if (i > 3) {
                boolean afterAllowed = mCalendar.after(firstAllowedClone);
                row.setVisibility(afterAllowed ? View.GONE : View.VISIBLE);
                if (afterAllowed) {
                    continue;
                }
            }

            // Fill in 7 days per row
            for (int j = 0; j < 7; ++j) {
                View v = null;

                // Reused cells go through resetCell before they are filled again; new cells are
                // inflated with this view as their click listener.
                if (row.getChildCount() > j) {
                    v = row.getChildAt(j);
                    resetCell(v);
                } else {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                            LayoutParams.MATCH_PARENT);
                    lp.weight = 1;

                    v = View.inflate(getContext(), getCellResource(), null);
                    v.setOnClickListener(this);
                    row.addView(v, lp);
                }

                // Start-of-day millis, read back by getSelectedDate, invalidateAllCells and the
                // day click listener.
                v.setTag(mCalendar.getTimeInMillis());

                TextView dateText = (TextView) v.findViewById(getDateTextResId());
                dateText.setText("" + mCalendar.get(Calendar.DAY_OF_MONTH));

                // Mark today's cell (once) and select it if nothing is selected yet
                if (!withinRange
                        && DateFormat.format(DAY_VALUE, mCalendar.getTimeInMillis()).toString()
                        .equals(DAY_VAL)) {

                    // Today is marked only when it lies in the displayed month, not when it
                    // appears as a leading or trailing day of a neighbouring month.
                    if (mCalendar.after(lastAllowedClone) && mCalendar.before(firstAllowedClone)) {
                        withinRange = true;
                        mTodayView = v;
                        if (mSelectedView == null) {
                            setSelectedView(v);
                        }
                    }
                } else {
                    // Clears any selection left on a reused cell.
                    v.findViewById(getCellBackgroundId()).setSelected(false);
                }

                // Gray out dates outside the current month
                if (mCalendar.before(lastAllowedClone) || mCalendar.after(firstAllowedClone)) {
                    dateText.setTextColor(getDisabledDateColor());
                    v.findViewById(getCellBackgroundId()).setEnabled(false);
                } else {
                    dateText.setTextColor(getDefaultDateColor());

                    v.findViewById(getCellBackgroundId()).setEnabled(true);
                    if (mCalendarChangedListener != null) {
                        mCalendarChangedListener
                                .onDayChanged(v, mCalendar.getTimeInMillis(),
                                        endOfDay(mCalendar.getTimeInMillis()));
                    }
                }

                mCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        // Reported after every cell is filled, so the listener sees the final first and last dates
        // of the month.
        if (mCalendarChangedListener != null) {
            mCalendarChangedListener.onMonthChanged(this);
        }

    }

    public View getTodayView() {
        return mTodayView;
    }

    /**
     * Only marks the new cell's background as selected; the previous cell's background is left as
     * it was.
     */
    public void setSelectedView(View v) {
        mSelectedView = v;
        if (v != null) {
            v.findViewById(getCellBackgroundId()).setSelected(true);
        }
    }

    public View getSelectedView() {
        return mSelectedView;
    }

    public boolean isDaySelected() {
        return mSelectedView != null;
    }

    public abstract int getHeaderLayout();

    public abstract int getCellResource();

    public abstract int getMonthTextResId();

    public abstract int getDateTextResId();

    public abstract int getCellBackgroundId();

    public abstract int getDisabledDateColor();

    public abstract int getDefaultDateColor();

    public abstract void resetCell(View cellView);

    /**
     * Calls resetCell on every existing cell of each week row, including rows that are currently
     * hidden.
     */
    public void resetAllCells() {
        for (int i = 0; i < 6; ++i) {
            String tag = "week" + i;

            LinearLayout row = (LinearLayout) findViewWithTag(tag);
            if (row != null) {
                for (int j = 0; j < 7; ++j) {
                    if (row.getChildCount() > j) {
                        View v = row.getChildAt(j);
                        resetCell(v);
                    }
                }
            }
        }
    }

    /**
     * Resends onDayChanged for every enabled cell in the shown rows, using its stored tag, so a
     * listener can redraw days without a rebuild. Depends on configureCalendar having already
     * created the rows and their seven cells, which the constructor ensures.
     */
    public void invalidateAllCells() {
        for (int i = 0; i < 6; ++i) {
            String tag = "week" + i;

            LinearLayout row = (LinearLayout) findViewWithTag(tag);
            if (i <= 3 || row.getVisibility() == View.VISIBLE) {
                for (int j = 0; j < 7; ++j) {

                    View v = row.getChildAt(j);
                    if (mCalendarChangedListener != null
                            && v.findViewById(getCellBackgroundId()).isEnabled()) {
                        Long tagTime = (Long) v.getTag();
                        mCalendarChangedListener.onDayChanged(v, tagTime, endOfDay(tagTime));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnDayClickListener != null) {
            mOnDayClickListener.onClick(v);
        }
    }

    public void setDayOnClickListener(OnClickListener listener) {
        mOnDayClickListener = listener;
    }

    public abstract void adjustCellForEvent(CalendarCell cell, boolean hasEvent);

    private static final int SWITCH_VELOCITY = 1500;
    private static final int MONTH_FORWARD = 1;
    private static final int MONTH_BACKWARD = -1;

    /**
     * Starts from the 1st of the displayed month and adds monthDelta months, then updates the
     * header before rebuilding the grid.
     */
    private void updateMonth(int monthDelta) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mFirstOfCurrentMonth);
        cal.add(Calendar.MONTH, monthDelta);

        if (mHeader != null) {
            setHeaderText(cal.getTimeInMillis());
        }
        configureCalendar(cal.getTime());
    }

    public void monthBackward() {
        updateMonth(MONTH_BACKWARD);
    }

    public void monthForward() {
        updateMonth(MONTH_FORWARD);
    }

    public void setCalendarChangedListener(CalendarChangedListener calendarChangedListener) {
        mCalendarChangedListener = calendarChangedListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The tracker may already exist from an earlier event of the same gesture.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                mLastMotionX = x;
                mLastMotionY = y;
                mStartingX = x;
                mVelocityTracker.addMovement(ev);
                // Down is never intercepted, so the child cells still receive taps.
                return false;
            case MotionEvent.ACTION_MOVE:
                // mLastMotionX and mLastMotionY are set only on down, so these measure total
                // travel from the touch-down point.
                final int dX = (int) Math.abs(x - mLastMotionX);
                final int dY = (int) Math.abs(y - mLastMotionY);

                boolean xMoved = dX > mTouchSlop;

                if (xMoved && dX > dY) {
                    // Intercept if the user moved far enough along the X axis
                    float diff = Math.abs(x - mStartingX);
                    // Beyond the slop check, the move must also be more than 10 px horizontally
                    // from the start; returning true sends the rest of the gesture to
                    // onTouchEvent.
                    if (diff > 10) {
                        return true;
                    }

                }
                // Either really small moment or Y move
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float x = ev.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = mVelocityTracker;
                // Velocity is in pixels per second. A rightward fling faster than 1500 shows the
                // previous month and a leftward one below -1500 shows the next, so -2000 calls
                // monthForward while 800 does nothing.
                velocityTracker.computeCurrentVelocity(1000);
                int initialVelocity = (int) velocityTracker.getXVelocity();
                if (initialVelocity > SWITCH_VELOCITY) {
                    monthBackward();
                } else if (initialVelocity < -SWITCH_VELOCITY) {
                    monthForward();
                }

                // Release the drag
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture, including the up that
        // triggers the month change.
        return true;
    }
}
