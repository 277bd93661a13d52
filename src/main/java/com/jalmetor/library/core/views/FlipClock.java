package com.jalmetor.library.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmetor.library.Application;
import com.jalmetor.library.R;
import com.jalmetor.library.helper.AnimationHelper;
import com.jalmetor.library.utils.Util;

import java.util.ArrayList;

/**
 * Shows elapsed time (timer mode) or remaining time (countdown mode) as flip cards, two digit
 * cards per segment with a colon between segments, and an optional label row above or below.
 */
public class FlipClock extends LinearLayout {
    public static final int MIN_SEGMENT_COUNT = 1;
    public static final int MAX_SEGMENT_COUNT = 3;
    public static final int DEFAULT_SEGMENT_COUNT = 3;

    /**
     * Day, hour, minute and second in milliseconds. The order must stay largest to smallest,
     * because convertTimeToString and getDifferenceForInterval walk it in that order.
     */
    private static final long[] TIMES_IN_MILLIS = {86400000, 3600000, 60000, 1000};

    public static final int DEFAULT_COLOR = Color.parseColor("#cccccc");

    public static final int INTERVAL_SECOND = 1000;
    public static final int INTERVAL_MINUTE = 60000;

    public static final int MODE_COUNTDOWN = 0;
    public static final int MODE_TIMER = 1;

    /**
     * Computed once when the class loads, so Application.get() must already return a context by
     * then. onLayout scales the clock height by this ratio to get the digit text size.
     */
    public static final double FONT_RATIO = 72.0 / Util.dpToPixel(Application.get(), 80);
    /**
     * FlipClockTextView scales its height by this ratio to get the padding it passes to
     * Util.dpToPixel.
     */
    public static final double PADDING_RATIO = 5.0 / Util.dpToPixel(Application.get(), 40);

    public int mSegments = DEFAULT_SEGMENT_COUNT;
    public int mTextColor = DEFAULT_COLOR;

    ArrayList<TextView> mForegroundViews;
    ArrayList<TextView> mBackgroundViews;

    private boolean mIncludeLabel;

    private long mStartTime;
    private long mCurrentTime;
    private int mTimeInterval; // time interval that the textviews will be refreshed
    private int mClockMode; // count up or down depends on this mode
    private boolean mShouldAutomaticallyAdjust; // whether or not the clock interval should automatically adjust from minutes to seconds and vice versa
    private boolean mIsLabelFooter; // whether or not the label is displayed on the bottom of the clock

    // callbacks when the provided "time of interest" is reached
    private TimeReachedListener mTimeReachedListener;

    // callbacks when the time interval is changed
    private TimeIntervalListener mIntervalListener;

    // to store reference to the 'header' or 'footer' label
    LinearLayout mLabelHeader;

    // to store reference to the container for all the flip clock animation views
    LinearLayout mClockLayout;

    // layout parameters for any child in the linearlayouts
    LayoutParams mChildParams;

    // code to run every {@code mTimeInterval}
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            flipClockAndRepeat();
        }
    };

    public FlipClock(final Context context) {
        super(context);
        init();
    }

    public FlipClock(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.Milu);
        // Clamps the attribute to 1..3, so 0 becomes 1 and 5 becomes 3.
        mSegments = Math.min(Math.max(styledAttributes.getInt(R.styleable.Milu_segments, DEFAULT_SEGMENT_COUNT), MIN_SEGMENT_COUNT), MAX_SEGMENT_COUNT);
        mTextColor = styledAttributes.getColor(R.styleable.Milu_textColor, DEFAULT_COLOR);
        mIncludeLabel = styledAttributes.getBoolean(R.styleable.Milu_includeLabel, false);
        mIsLabelFooter = styledAttributes.getBoolean(R.styleable.Milu_isLabelFooter, false);
        mShouldAutomaticallyAdjust = styledAttributes.getBoolean(R.styleable.Milu_autoAdjust, true);
        styledAttributes.recycle();

        // Runs after the attributes are read, because configLayout builds its views from
        // mSegments, mTextColor, mIncludeLabel and mIsLabelFooter.
        init();
    }

    /** Initializes the initial state of the flip clock. */
    private void init() {
        configLayout();
        mCurrentTime = 0;
        mStartTime = 0;
        mTimeInterval = INTERVAL_SECOND;
        mClockMode = MODE_TIMER;
    }

    /** Configures the layout of the clock, depending on the {@code mSegments} and {@code mIncludeLabel}. */
    private void configLayout() {
        setOrientation(VERTICAL);

        // Width 0 with weight 1 splits the row evenly among the label texts and digit cards. All
        // of them share this one params object.
        mChildParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        mChildParams.weight = 1;
        mBackgroundViews = new ArrayList<TextView>();
        mForegroundViews = new ArrayList<TextView>();

        createLabelHeader();
        createClockLayout();

        // add the clock and header/footer label based on the desired position of the label
        addView(mIsLabelFooter ? mClockLayout : mLabelHeader);
        addView(mIsLabelFooter ? mLabelHeader : mClockLayout);
    }

    /** Creates the label header. */
    private void createLabelHeader() {
        mLabelHeader = new android.widget.LinearLayout(getContext());

        // add a textview for each segment
        for(int index = 0; index < mSegments; index++) {
            TypefacedTextView labelText = new TypefacedTextView(getContext());
            labelText.setTypeface("myriad_pro_regular.ttf");
            labelText.setTextSize(18);
            labelText.setTextColor(mTextColor);
            labelText.setGravity(Gravity.CENTER_HORIZONTAL);
            mLabelHeader.addView(labelText, mChildParams);
        }

        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        mLabelHeader.setLayoutParams(params);

        updateHeaderVisibility();
    }

    /** Updates the visibility of the header depending on whether it should be included or not. */
    public void updateHeaderVisibility() {
        mLabelHeader.setVisibility(mIncludeLabel ? View.VISIBLE : View.GONE);
    }

    /** Convenience function to include the header if necessary from an outside source. */
    public void includeHeader(boolean header) {
        mIncludeLabel = header;
        updateHeaderVisibility();
    }

    public boolean isHeaderIncluded() {
        return mIncludeLabel;
    }

    /** Sets the text for the labels above the clock. */
    public void changeLabels(CharSequence[] labels) {
        // A label count that differs from the segment count hides the whole header instead of
        // filling some labels.
        if(labels.length != mLabelHeader.getChildCount()) {
            includeHeader(false);
        } else {
            int index = 0;
            for(CharSequence label : labels) {
                ((TextView) mLabelHeader.getChildAt(index++)).setText(label);
            }
        }
    }

    /** Creates the linear layout that contains the textviews used in the clock */
    private void createClockLayout() {
        mClockLayout = new android.widget.LinearLayout(getContext());

        // Each segment gets two cards, so both view lists hold 2 * mSegments entries, in
        // left-to-right order.
        for(int index = 0; index < mSegments; index++) {
            // create the top and bottom halves of each textview
            for(int half = 0; half < 2; half++) {
                View clockCard = View.inflate(getContext(), R.layout.flipclock_background_item, null);

                TextView bottomHalf = (TextView) clockCard.findViewById(R.id.background);
                bottomHalf.setTextColor(mTextColor);
                mBackgroundViews.add(bottomHalf);

                TextView topHalf = (TextView) clockCard.findViewById(R.id.top);
                TextView animationBottomHalf = (TextView) clockCard.findViewById(R.id.bottom);
                TextView topHalfBackground = (TextView) clockCard.findViewById(R.id.background_bottom);
                topHalf.setTextColor(mTextColor);
                animationBottomHalf.setTextColor(mTextColor);
                topHalfBackground.setTextColor(mTextColor);
                // once the animated bottom half has flipped, its text is copied to this background view
                animationBottomHalf.setTag(topHalfBackground);

                // when the top half animates, show the corresponding value in the animation bottom half
                topHalf.setTag(animationBottomHalf);
                mForegroundViews.add(topHalf);

                mClockLayout.addView(clockCard, mChildParams);
            }

            // Colons go only between segments, so the cards line up with the digit pairs of an
            // "xx:xx:xx" string.
            if(index < mSegments - 1) {
                TypefacedTextView colon = new TypefacedTextView(getContext());
                colon.setTypeface("myriad_pro_regular.ttf");
                colon.setTextSize(72);
                colon.setTextColor(mTextColor);
                colon.setText(R.string.colon);
                colon.setGravity(Gravity.CENTER);
                mClockLayout.addView(colon, new LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT)
                );
            }
        }

        // Height 0 with weight 1 gives the clock whatever vertical space the label row leaves.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        params.weight = 1.0f;
        mClockLayout.setLayoutParams(params);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Example: if the clock height equals the pixel size of 80dp, the text size is 72.
        // TextView.setTextSize(float) reads this value as sp.
        int textSize = (int) (FONT_RATIO * mClockLayout.getHeight());

        int childCount = mClockLayout.getChildCount();
        for(int index = 0; index < childCount; index++) {
            View child = mClockLayout.getChildAt(index);
            if(child instanceof TextView) {
                ((TextView) child).setTextSize(textSize);
            } else {
                ((TextView) child.findViewById(R.id.background)).setTextSize(textSize);
                ((TextView) child.findViewById(R.id.top)).setTextSize(textSize);
                ((TextView) child.findViewById(R.id.bottom)).setTextSize(textSize);
                ((TextView) child.findViewById(R.id.background_bottom)).setTextSize(textSize);
            }
        }
    }

    /**
     * Sets a new start time for the flip clock.
     */
    public void setStartTime(long startTime) {
        // stop any callbacks in process
        removeCallbacks(mUpdateRunnable);

        // set to the new start
        mStartTime = startTime;

        // animate
        updateFlipClock(false);

        // A timer waits a full interval. A countdown waits only the remainder of (start - now)
        // within the interval unit, so ticks land on boundaries. For example, 90,500 ms left at a
        // 1000 ms interval gives a 500 ms delay.
        long delay;
        if(mClockMode == MODE_TIMER) {
            delay = mTimeInterval;
        } else {
            delay = getDifferenceForInterval(mTimeInterval, System.currentTimeMillis(), mStartTime);
        }

        // Removing the callback again keeps this the only pending update, even if the update
        // above already rescheduled the clock.
        removeCallbacks(mUpdateRunnable);
        postDelayed(mUpdateRunnable, delay);
    }

    /**
     * Sets the time interval at which the flip clock refreshes and restarts the clock
     * from the current start time.
     */
    public void setTimeInterval(int interval) {
        // if listeners are registered, make sure to notify them
        if(mIntervalListener != null && mTimeInterval != interval)
            mIntervalListener.onTimeIntervalChanged(mTimeInterval, interval);

        mTimeInterval = interval;

        // Redraws and reschedules with the new interval from the unchanged start time.
        setStartTime(mStartTime);
    }

    /**
     * Reduces endTime - startTime modulo each unit down to the one equal to interval. An interval
     * matching no unit ends up reduced modulo one second.
     */
    private long getDifferenceForInterval(int interval, long startTime, long endTime) {
        long timeDiff = endTime - startTime;
        for(int index = 0, length = TIMES_IN_MILLIS.length; index < length; index++) {
            timeDiff %= TIMES_IN_MILLIS[index];
            if(TIMES_IN_MILLIS[index] == interval)
                break;
        }
        return timeDiff;
    }

    /**
     * Converts a given time {@code millis} in milliseconds to a days:hours:minutes format when the
     * interval is {@code INTERVAL_MINUTE}, otherwise to an hours:minutes:seconds format.
     */
    private String convertTimeToString(long millis) {
        // Example: 3,723,000 ms gives "00","01","02","03". That is "01:02:03" for seconds, or
        // "00:01:02" for minutes. Only single digits are zero-padded, so 120 days yields "120",
        // and only its last two digits fit the cards.
        String[] timeStrings = new String[TIMES_IN_MILLIS.length];
        for(int index = 0, length = TIMES_IN_MILLIS.length; index < length; index++) {
            int time = (int) (millis / TIMES_IN_MILLIS[index]);
            timeStrings[index] = (time > 9 ? "" : "0") + time;
            millis = millis % TIMES_IN_MILLIS[index];
        }
        // Minute interval shows days:hours:minutes. Any other interval drops days and shows
        // hours:minutes:seconds.
        if(mTimeInterval == INTERVAL_MINUTE)
            return timeStrings[0] + ":" + timeStrings[1] + ":" + timeStrings[2];
        else
            return timeStrings[1] + ":" + timeStrings[2] + ":" + timeStrings[3];
    }

    public void setTimeIntervalListener(TimeIntervalListener listener) {
        mIntervalListener = listener;
    }

    /**
     * Sets the clock mode of this flip clock.
     * @param clockMode {@code MODE_COUNTDOWN}, {@code MODE_TIMER}
     */
    public void setClockMode(int clockMode) {
        // The mode is stored before setStartTime so that the delay is computed for the new mode.
        // Any other value only stores the mode and does not restart.
        this.mClockMode = clockMode;
        long currentTime = System.currentTimeMillis();
        switch(clockMode) {
            case MODE_COUNTDOWN:
                // A countdown target already in the past snaps to now, which shows zero.
                if(mStartTime < currentTime)
                    setStartTime(currentTime);
                break;

            case MODE_TIMER:
                // A timer start in the future snaps to now.
                if(mStartTime > currentTime)
                    setStartTime(currentTime);
                break;
        }
    }

    /**
     * Sets the callback that is executed when the current time matches the time of interest
     * provided by {@code TimeReachedListener.getTimeOfInterest()}.
     */
    public void setTimeReachedListener(TimeReachedListener timeReachedListener) {
        mTimeReachedListener = timeReachedListener;
    }

    public int getClockMode() {
        return mClockMode;
    }

    public void setAutomaticallyAdjust(boolean automaticallyAdjust) {
        mShouldAutomaticallyAdjust = automaticallyAdjust;
    }

    /**
     * Updates the flip clock.
     * @param shouldAnimate whether or not the appropriate views should animate. Will be false on the initial set up of the clock.
     * @return whether the time reached listener was notified.
     */
    private boolean updateFlipClock(boolean shouldAnimate) {
        // The operands swap per mode, so currentTime - eventTime is the remaining time for a
        // countdown and the elapsed time for a timer. max(0, ...) keeps a passed target or a
        // future start at zero.
        long currentTime = mClockMode == MODE_COUNTDOWN ? mStartTime : System.currentTimeMillis();
        long eventTime = mClockMode == MODE_COUNTDOWN ? System.currentTimeMillis() : mStartTime;
        long endTime = Math.max(0, currentTime - eventTime);
        CharSequence timeString = convertTimeToString(endTime);

        // Walks the views and the string from the right and skips colons. The rightmost card
        // therefore always shows the last digit, and the leading digits drop off when there are
        // fewer than three segments.
        for(int index = mForegroundViews.size() - 1, stringIndex = timeString.length() - 1; index >= 0; index--, stringIndex--) {
            if(timeString.charAt(stringIndex) == ':') {
                stringIndex--;
            }

            final TextView currentView = mForegroundViews.get(index);

            // Only a changed digit, or an empty view on first setup, gets a flip.
            if(currentView.getText().length() == 0 || currentView.getText().charAt(0) != timeString.charAt(stringIndex)) {
                AnimationHelper.Flip3DAnimation anim = new AnimationHelper.Flip3DAnimation(0, -90, 0, currentView.getHeight(), 1);
                // Zero duration on setup still runs the listener chain, so the hidden bottom and
                // background halves receive the digit at once.
                anim.setDuration(shouldAnimate ? 250 : 0);

                // on completion, display the correct time
                anim.setAnimationListener(new FlipClockAnimationListener(currentView));
                currentView.startAnimation(anim);
            }
            // The text is set right after the animation starts. The listener reads this new digit
            // when the top half ends.
            currentView.setText(timeString.charAt(stringIndex) + "");
            mBackgroundViews.get(index).setText(timeString.charAt(stringIndex) + "");
        }

        boolean calledListener = false;
        // Fires only when the displayed time moves onto or past the time of interest in the
        // clock's direction. Repeated updates at the same value do not fire again.
        if(mCurrentTime != endTime && mTimeReachedListener != null
                && (mClockMode == MODE_COUNTDOWN
                    ? mCurrentTime > mTimeReachedListener.getTimeOfInterest() && endTime <= mTimeReachedListener.getTimeOfInterest()
                    : mCurrentTime < mTimeReachedListener.getTimeOfInterest() && endTime >= mTimeReachedListener.getTimeOfInterest())) {
            mTimeReachedListener.onTimeReached();
            calledListener = true;
        }

        // Must run before mCurrentTime is updated, because it compares against the previous value.
        changeIntervalIfNecessary(endTime);

        mCurrentTime = endTime;

        return calledListener;
    }

    /**
     * Runnable invoked every {@code mTimeInterval} to animate the clock and tell the clock to
     * again run the runnable.
     */
    private void flipClockAndRepeat() {
        updateFlipClock(true);
        // A fixed delay after each update. Unlike setStartTime, this does not realign to interval
        // boundaries.
        removeCallbacks(mUpdateRunnable);
        postDelayed(mUpdateRunnable, mTimeInterval);
    }

    private void changeIntervalIfNecessary(long currentTime) {
        // Acts only when the displayed time has changed. Under a day with a minute interval, it
        // switches to seconds. At a day or more with a non-minute interval, it switches to
        // minutes.
        if(mShouldAutomaticallyAdjust && mCurrentTime != currentTime) {
            // switch between minute and second intervals depending on whether a day or more remains
            if((currentTime < TIMES_IN_MILLIS[0] || mTimeInterval != INTERVAL_MINUTE)
                    && (currentTime >= TIMES_IN_MILLIS[0] || mTimeInterval != INTERVAL_SECOND)) {
                if (currentTime < TIMES_IN_MILLIS[0] && mTimeInterval == INTERVAL_MINUTE) {
                    setTimeInterval(INTERVAL_SECOND);
                } else {
                    setTimeInterval(INTERVAL_MINUTE);
                }
            }
        }
    }

    /**
     * Interface to allow a caller to specify code to be run when the clock has reached the desired time
     */
    public interface TimeReachedListener {
        /**
         * Milliseconds compared against the displayed elapsed or remaining time. Being an int, it
         * cannot exceed 2,147,483,647 ms.
         */
        public int getTimeOfInterest();
        public void onTimeReached();
    }

    /**
     * Interface to allow a caller to specify code to be run when the time interval changes.
     */
    public interface TimeIntervalListener {
        public void onTimeIntervalChanged(int oldInterval, int newInterval);
    }

    /**
     * Two-stage flip. The first end starts the bottom half's reverse flip, and the second end
     * copies the digit into the background view tagged on the bottom half.
     */
    private class FlipClockAnimationListener implements Animation.AnimationListener {
        View mCurrentHalf;
        TextView mBottomHalf;
        TextView mTopHalf; // this is the foreground view

        public FlipClockAnimationListener(TextView top) {
            mTopHalf = top;
            mCurrentHalf = mTopHalf;
            // Relies on the tag chain set in createClockLayout: top, then animated bottom, then
            // bottom background.
            mBottomHalf = (TextView) top.getTag();
        }

        public void onAnimationStart(Animation anim) {
            // nothing
        }

        public void onAnimationEnd(Animation anim) {
            // once the top half has flipped 90 degrees, do the bottom half
            if(mCurrentHalf == mTopHalf) {
                mCurrentHalf = mBottomHalf;
                mBottomHalf.setText(mTopHalf.getText());
                AnimationHelper.Flip3DAnimation rev = new AnimationHelper.Flip3DAnimation(90, 0, 0, 0, 1);
                // Matches the first stage, so a zero-duration setup stays instant.
                rev.setDuration(anim.getDuration());
                // The same listener handles both stages, and mCurrentHalf tells them apart.
                rev.setAnimationListener(this);
                mBottomHalf.startAnimation(rev);
            } else {
                ((TextView) mBottomHalf.getTag()).setText(mBottomHalf.getText());
            }
        }

        public void onAnimationRepeat(Animation anim) {
            // nothing
        }
    }

    public static class FlipClockTextView extends TypefacedTextView {
        public FlipClockTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            // Drawing the layout directly skips TextView.onDraw, so the paint color and state must
            // be set here.
            textPaint.drawableState = getDrawableState();

            canvas.save();
            // Text taller than the view is shifted up by the overflow plus padding, so its lower
            // part stays visible.
            if(getTextSize() > getHeight()) {
                canvas.translate(0, getHeight() - (getTextSize() + Util.dpToPixel(getContext(), (int)(PADDING_RATIO * getHeight()))));
            }

            if(getLayout() != null) {
                getLayout().draw(canvas);
            }

            canvas.restore();
        }
    }
}
