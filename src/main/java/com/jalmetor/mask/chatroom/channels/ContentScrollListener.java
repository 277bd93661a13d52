/*
 * Watches list scrolling to show or hide a floating hint that offers a jump to the bottom or
 * counts new messages. onScroll compares the previous first visible position and first child top
 * with the new ones: moving toward the top while away from the bottom shows the hint, and reaching
 * the bottom with the last child fully visible hides it. Showing slides and fades the hint in,
 * then widens its text view from zero to the measured text width; hiding shrinks the width, then
 * fades out. mIsAnimating serializes these steps, and a request arriving mid-animation is stored
 * in mNextAnimationType and replayed by playNextScheduledAnimation once the running chain ends.
 */
package com.jalmetor.mask.chatroom.channels;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalmetor.mask.R;
import com.jalmetor.mask.helper.list.ListHelper;

/**
 * A scroll listener for our list views that keeps track of the first visible
 * list item in order to detect any changes in content visibility.
 * Content comes in and out of view and we want to alert and indicate when new
 * content is available and where it may lie.
 */
public class ContentScrollListener implements AbsListView.OnScrollListener {

    /**
     * Marker annotation with no elements or retention policy, applied to the queued animation
     * values.
     */
    private @interface AnimationType {
    }

    /**
     * Values stored in mNextAnimationType and switched on in playNextScheduledAnimation.
     */
    private static final int ANIMATION_HIDE = 0;
    private static final int ANIMATION_SHOW = 1;
    private static final int ANIMATION_CONTENT_COUNT = 2;
    /**
     * First visible adapter position and pixel top of that row's view, refreshed by
     * updatePositionTrackers and compared in onScroll.
     */
    private int mCurrentFirstPosition;
    private int mCurrentFirstChildTop;
    private View mHint;
    private TextView mHintTextView;
    /**
     * The same params object is mutated in place on each width animation frame.
     */
    private ViewGroup.LayoutParams mHintTextViewLayoutParams;
    /**
     * True from the start of any show, hide or count animation until its last end listener runs.
     */
    private boolean mIsAnimating;
    /**
     * Null when nothing is queued; only one request is kept, so a later one overwrites an earlier
     * one.
     */
    private @AnimationType
    Integer mNextAnimationType;
    /**
     * Last count displayed; showNewContent(int) ignores a repeat of it.
     */
    private int mNewContentCount;
    private HintVisibilityChangeListener mListener;
    /**
     * Gates onScroll only; onScrollStateChanged still refreshes the trackers.
     */
    private boolean mEnabled = true;

    interface HintVisibilityChangeListener {
        void onHintVisibilityChanged(boolean isVisible);

        void evaluateScrollPositionForDelayedAnimation();
    }

    public void setHintVisibilityChangeListener(HintVisibilityChangeListener listener) {
        mListener = listener;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Changes no text; it only lets the next call with the same count animate again.
     */
    public void resetContentCount() {
        mNewContentCount = 0;
    }

    /**
     * newMessageViewId must name a child of hint, since its layout params are read at once.
     */
    public ContentScrollListener(View hint, int newMessageViewId) {
        super();
        mHint = hint;
        mHintTextView = hint.findViewById(newMessageViewId);
        mHintTextViewLayoutParams = mHintTextView.getLayoutParams();
        // INVISIBLE keeps the hint laid out, so its height is known when performShowAnimation
        // offsets it.
        mHint.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With no adapter or no rows there is nothing to track, so trackers keep their old values.
        if (view.getAdapter() == null || view.getAdapter().isEmpty()) {
            return;
        }

        updatePositionTrackers(view);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (totalItemCount == 0 || !mEnabled) {
            return;
        }

        // Snapshot before updatePositionTrackers overwrites the fields.
        int previousFirstPosition = mCurrentFirstPosition;
        int previousFirstItemHeight = mCurrentFirstChildTop;
        updatePositionTrackers(view);

        // E.g. first 17 plus 5 visible equals 22 total, so the last row is on screen.
        boolean isListAtBottom = (firstVisibleItem + visibleItemCount == totalItemCount);

        // Show when the first position drops (10 to 9) or stays the same while its top grows (-40
        // to -10), both meaning the content moved toward the top.
        if (mHint.getVisibility() != View.VISIBLE
                && (!isListAtBottom)
                && (previousFirstPosition > mCurrentFirstPosition
                || (previousFirstPosition == mCurrentFirstPosition
                && previousFirstItemHeight < mCurrentFirstChildTop))) {
            showContentHint();
        } else if (mHint.getVisibility() == View.VISIBLE
                && isListAtBottom
                && ListHelper.isBottomChildCompletelyVisible(view)) {
            hideContentHint();
        }
    }

    private void updatePositionTrackers(AbsListView view) {
        mCurrentFirstPosition = view.getFirstVisiblePosition();
        // With no children the previous top is kept rather than reset.
        if (view.getChildCount() > 0) {
            mCurrentFirstChildTop = view.getChildAt(0).getTop();
        }
    }

    private void showContentHint() {
        if (mHint.getVisibility() == View.VISIBLE) {
            return;
        }

        // Queued rather than dropped; replay goes through the listener's scroll re-check.
        if (mIsAnimating) {
            mNextAnimationType = ANIMATION_SHOW;
            return;
        }

        // Text is set before the width animation measures it.
        mHintTextView.setText(R.string.scroll_to_bottom);

        mIsAnimating = true;
        int shortAnimTime = mHint.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        performShowAnimation(shortAnimTime, null);
    }

    public void showNewContent(int newContentCount) {
        // A repeated count, e.g. 3 then 3, skips the animation.
        if (mNewContentCount == newContentCount) {
            return;
        }

        mNewContentCount = newContentCount;

        showNewContent();
    }

    private void showNewContent() {
        if (mIsAnimating) {
            mNextAnimationType = ANIMATION_CONTENT_COUNT;
            return;
        }

        final Context context = mHint.getContext();
        // Only a count of exactly 1 uses the singular string; any other value, including 0, is
        // formatted as a number.
        final String message = ((mNewContentCount == 1) ? context.getString(R.string.one_new_message)
                : context.getString(R.string.number_new_messages, mNewContentCount));

        mIsAnimating = true;

        final long duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // When already shown, collapse the width, swap the text, then expand to the new width;
        // otherwise set the text and run the full show.
        if (mHint.getVisibility() == View.VISIBLE) {
            performUpdateHintTextViewWidthAnimation(false, duration, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mHintTextView.setText(message);
                    performUpdateHintTextViewWidthAnimation(true, duration,
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mIsAnimating = false;
                                    playNextScheduledAnimation();
                                }
                            });
                }
            });
        } else {
            mHintTextView.setText(message);
            performShowAnimation(duration, null);
        }
    }

    /**
     * Public entry; clears the count first so the same count can show again later.
     */
    public void hideContentHint() {
        if (mHint.getVisibility() != View.VISIBLE) {
            return;
        }

        if (mIsAnimating) {
            mNextAnimationType = ANIMATION_HIDE;
            return;
        }

        resetContentCount();
        mIsAnimating = true;

        final long duration = mHint.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // Width collapses first, then the hint fades over the same duration.
        performUpdateHintTextViewWidthAnimation(false, duration, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mHint.animate()
                        .alpha(0)
                        .setDuration(duration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Alpha is restored while the view is invisible; the next show
                                // sets its own start alpha anyway.
                                mHint.setAlpha(1);
                                mHint.setVisibility(View.INVISIBLE);
                                mIsAnimating = false;

                                if (mListener != null) {
                                    mListener.onHintVisibilityChanged(false);
                                }

                                playNextScheduledAnimation();
                            }
                        });
            }
        });
    }

    /**
     * Both callers pass a null listener, so the default end listener clears mIsAnimating, reports
     * visibility and replays any queued request.
     */
    private void performShowAnimation(final long duration, final Animator.AnimatorListener listener) {
        mHint.setVisibility(View.VISIBLE);
        // Width starts at 0 so the later widen animation grows from nothing.
        mHintTextViewLayoutParams.width = 0;
        mHintTextView.setLayoutParams(mHintTextViewLayoutParams);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mHint
                .getLayoutParams();
        // E.g. height 48 and bottom margin 16 start the hint 64 px below its rest position.
        mHint.setTranslationY(mHint.getHeight() + layoutParams.bottomMargin);
        mHint.setAlpha(0);
        mHint.animate()
                .alpha(1)
                .translationY(0)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        performUpdateHintTextViewWidthAnimation(true, duration,
                                (listener == null) ? new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        mIsAnimating = false;

                                        if (mListener != null) {
                                            mListener.onHintVisibilityChanged(true);
                                        }

                                        playNextScheduledAnimation();
                                    }
                                } : listener);
                    }
                });
    }

    private void performUpdateHintTextViewWidthAnimation(boolean show, long duration,
                                                         Animator.AnimatorListener listener) {
        // The compound drawable padding is counted twice, plus the width of the drawable at index
        // 0, which the text view must therefore have; padding 8 and drawable 24 give 40.
        int totalPadding = mHintTextView.getCompoundDrawablePadding() * 2
                + mHintTextView.getCompoundDrawables()[0].getBounds().width();
        // Measured text 100.4 rounds to 100, so the full width is 140 with that padding.
        int fullTextWidth = Math.round(mHintTextView.getPaint()
                .measureText(mHintTextView.getText().toString())) + totalPadding;

        ValueAnimator animator = ValueAnimator.ofInt((show) ? new int[]{0, fullTextWidth}
                : new int[]{fullTextWidth, 0});
        animator.setDuration(duration);
        animator.addUpdateListener(valueAnimator -> {
            int value = (Integer) valueAnimator.getAnimatedValue();
            // Each frame writes the width into the shared params and requests layout on the hint
            // so its container resizes too.
            mHintTextViewLayoutParams.width = value;
            mHintTextView.setLayoutParams(mHintTextViewLayoutParams);
            mHint.requestLayout();
        });
        animator.addListener(listener);
        animator.start();
    }

    private void playNextScheduledAnimation() {
        if (mNextAnimationType == null) {
            return;
        }

        // Unboxed into an int so the switch works on the constant values.
        @AnimationType
        int nextAnimation = mNextAnimationType;
        switch (nextAnimation) {
            case ANIMATION_HIDE:
            case ANIMATION_SHOW:
                // Show and hide are not replayed directly; the listener re-checks the scroll
                // position and decides.
                if(mListener != null) {
                    mListener.evaluateScrollPositionForDelayedAnimation();
                }
                break;
            // mIsAnimating is already false here, so showNewContent starts at once instead of
            // queuing again.
            case ANIMATION_CONTENT_COUNT:
                showNewContent();
                break;
            default:
                break;
        }

        // Cleared after dispatch so the same request is not replayed twice.
        mNextAnimationType = null;
    }
}
