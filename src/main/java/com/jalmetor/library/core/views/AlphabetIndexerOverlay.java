/*
 * Wraps an AlphabetIndexer strip on the right edge and a large centered letter view into one
 * overlay layout. Each index change shows the chosen item name in the center for 750 ms and
 * forwards the event to an optional outside listener. While hiding is armed, each index change
 * also pushes the overlay's delayed hide further back. Callers show or hide the whole overlay
 * through scheduleVisibilityChange, which cancels any pending show or hide so only the latest
 * request runs: showing fades in at once, and hiding fades out after 2 s. Text color and slider
 * background come from the Milu styleable attributes and are shared by the strip and the letter
 * view.
 */
package com.jalmetor.library.core.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jalmetor.library.R;
import com.jalmetor.library.interfaces.ListenableRunnable;
import com.jalmetor.library.utils.Util;

public class AlphabetIndexerOverlay extends RelativeLayout {

    private final int DEFAULT_COLOR = Color.parseColor("#cccccc");
    private final int DEFAULT_BACKGROUND = Color.parseColor("#60000000");
    private AlphabetIndexer mAlphabetIndexer;
    private TypefacedTextView mLetterDisplay;
    private AlphabetIndexer.OnIndexChangeListener mPassThruIndexChangeListener;
    /**
     * Set while a hide is scheduled; index changes then re-post the hide, so the overlay stays up
     * as long as the user keeps moving along the strip.
     */
    private boolean mShouldScheduleHide;
    /**
     * Only one of these two is applied: in init a resource id above 0 wins over the color.
     */
    private int mSliderBackgroundResource;
    private int mSliderBackgroundColor;

    private int mTextColor;

    /**
     * No attributes are read here, so both background fields stay 0 and init passes color 0 to the
     * strip and the letter view.
     */
    public AlphabetIndexerOverlay(Context context){
        super(context);
        mTextColor = DEFAULT_COLOR;
        init();
    }

    public AlphabetIndexerOverlay(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Milu);
        mTextColor = ta.getColor(R.styleable.Milu_textColor, DEFAULT_COLOR);
        // A slider_background given as a drawable resource is kept as a resource id; otherwise a
        // non-zero color is kept, and a color of 0 leaves both fields at 0.
        if(ta.getResourceId(R.styleable.Milu_slider_background, 0) > 0){
            mSliderBackgroundResource = ta.getResourceId(R.styleable.Milu_slider_background, 0);
        } else if(ta.getColor(R.styleable.Milu_slider_background, 0) != 0){
            mSliderBackgroundColor = ta.getColor(R.styleable.Milu_slider_background, DEFAULT_BACKGROUND);
        }
        ta.recycle();
        // init must run after the attributes are read, because it hands the color and background
        // to the child views.
        init();
    }

    public AlphabetIndexerOverlay(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    private void init(){
        int padding = (int)Util.dpToPixel(getContext(), 7);
        setPadding(0, padding, 0, padding);

        mAlphabetIndexer = new AlphabetIndexer(getContext(), mTextColor);
        if(mSliderBackgroundResource > 0){
            mAlphabetIndexer.setSliderBackgroundResource(mSliderBackgroundResource);
        } else {
            mAlphabetIndexer.setSliderBackgroundColor(mSliderBackgroundColor);
        }
        mAlphabetIndexer.setOnIndexChangeListener(new AlphabetIndexer.OnIndexChangeListener() {
            @Override
            public void onIndexChanged(int i, String sectionTag, int itemPosition, String itemName) {
                // Show the selected letter briefly in the center
                removeCallbacks(mHideLetterDisplay);
                mLetterDisplay.setText(itemName);
                mLetterDisplay.setVisibility(View.VISIBLE);
                postDelayed(mHideLetterDisplay, 750);

                if (mPassThruIndexChangeListener != null) {
                    mPassThruIndexChangeListener.onIndexChanged(i, sectionTag, itemPosition, itemName);
                }

                if (mShouldScheduleHide) {
                    // The hide runnable's current listener is passed back in, so the caller's
                    // completion callback survives the re-post; scheduleHide sets the flag again,
                    // so each change moves the hide another 2 s out.
                    scheduleVisibilityChange(false, mHideOverlay.getListener());
                }
            }
        });

        android.widget.RelativeLayout.LayoutParams indexerParams =
                new android.widget.RelativeLayout.LayoutParams((int)Util.dpToPixel(getContext(), 40),
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // A 40 dp wide, full-height strip pinned to the right edge.
        indexerParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mAlphabetIndexer, indexerParams);


        mLetterDisplay = new TypefacedTextView(getContext());
        mLetterDisplay.setPadding(padding, padding, padding, padding);
        mLetterDisplay.setTextSize(60);
        if(mSliderBackgroundResource > 0){
            mLetterDisplay.setBackgroundResource(mSliderBackgroundResource);
        } else {
            mLetterDisplay.setBackgroundColor(mSliderBackgroundColor);
        }
        mLetterDisplay.setTextColor(mTextColor);
        android.widget.RelativeLayout.LayoutParams displayParams = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        displayParams.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        addView(mLetterDisplay, displayParams);
        // The letter view starts hidden and appears only after an index change.
        mLetterDisplay.setVisibility(View.GONE);
    }

    public AlphabetIndexer getAlphabetIndexer() {
        return mAlphabetIndexer;
    }

    public void setOnIndexChangeListener(AlphabetIndexer.OnIndexChangeListener listener) {
        mPassThruIndexChangeListener = listener;
    }

    public void scheduleVisibilityChange(boolean visible, ListenableRunnable.RunnableCompletedListener listener) {
        // Both are cancelled, so a show followed quickly by a hide, or the other way round, leaves
        // only the last request pending.
        removeCallbacks(mShowOverlay);
        removeCallbacks(mHideOverlay);
        if (visible) {
            scheduleShow(listener);
        } else {
            scheduleHide(listener);
        }
    }

    private Runnable mHideLetterDisplay = new Runnable() {
        @Override
        public void run() {
            mLetterDisplay.setVisibility(View.GONE);
        }
    };

    private ListenableRunnable mShowOverlay = new ListenableRunnable() {
        @Override
        public void run() {
            final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            setVisibility(View.VISIBLE);
           animate()
                    .setDuration(duration).alpha(1f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The overlay is made visible before the fade starts, and the
                            // completion listener fires once the fade ends.
                            setVisibility(View.VISIBLE);
                            if(mListener != null){
                                mListener.onRunnableComplete();
                            }
                        }
                    });
        }
    };

    private ListenableRunnable mHideOverlay = new ListenableRunnable() {
        @Override
        public void run() {
            final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            animate()
                    .setDuration(duration).alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Setting GONE after the fade means the fully transparent overlay no
                            // longer takes part in layout or receives touches.
                            setVisibility(View.GONE);
                            if(mListener != null){
                                mListener.onRunnableComplete();
                            }
                        }
                    });
        }
    };

    private void scheduleShow(ListenableRunnable.RunnableCompletedListener listener) {
        // Clearing the flag stops later index changes from re-arming a hide while the overlay is
        // meant to stay shown.
        setShouldScheduleHiding(false);
        mShowOverlay.setListener(listener);
        post(mShowOverlay);
    }

    private void scheduleHide(ListenableRunnable.RunnableCompletedListener listener) {
        setShouldScheduleHiding(true);
        mHideOverlay.setListener(listener);
        postDelayed(mHideOverlay, 2000);
    }

    public void setShouldScheduleHiding(boolean shouldScheduleHide){
        mShouldScheduleHide = shouldScheduleHide;
    }
}
