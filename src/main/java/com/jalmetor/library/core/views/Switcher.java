/*
 * Builds a two-state toggle from two full-size text views stacked in a frame: an "off" view
 * underneath and an "on" view drawn above it. Only the on view moves, and its horizontal offset
 * shows the state: slid almost fully out to the right, or covering all but a thin strip on the
 * left. A click on the frame calls toggleSwitcher, which repositions the on view through
 * setSwitcher and then notifies the listener. onLayout reapplies the offset after each layout
 * pass, because the parent layout puts children back at their layout positions.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalmetor.library.Application;
import com.jalmetor.library.R;
import com.jalmetor.library.utils.Util;

public class Switcher extends FrameLayout {
    /**
     * Width of the visible strip: 5 dp, converted to pixels once with the application context when
     * the class loads.
     */
    public static int SWITCHER_OFFSET = (int) Util.dpToPixel(Application.get(), 5);
    private boolean mIsOn;
    private TypefacedTextView mOnView;
    private TypefacedTextView mOffView;
    private OnSwitcherToggledListener mListener;

    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Milu);

        int backgroundOff = a.getResourceId(R.styleable.Milu_backgroundOff, R.drawable.settings_switch_inner_shadow);
        int backgroundOn = a.getResourceId(R.styleable.Milu_backgroundOn, R.drawable.switcher_background_on);

        // The initial state is applied during construction, before any listener can be registered,
        // so it produces no callback.
        boolean isSwitcherOn = a.getBoolean(R.styleable.Milu_switchOn, false);
        String ttf = a.getString(R.styleable.Milu_ttf_name);
        a.recycle();

        initToggleView(backgroundOff, backgroundOn, isSwitcherOn, ttf);

        // The off view is added first so that the on view is drawn on top and hides it where they
        // overlap.
        addView(mOffView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mOnView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    private void initToggleView(int backgroundOff, int backgroundOn, boolean isSwitcherOn, String ttf) {
        mOffView = new TypefacedTextView(getContext());
        if(ttf != null) mOffView.setTypeface(ttf);
        //noinspection deprecation
        mOffView.setTextAppearance(getContext(), R.style.switcher);
        mOffView.setGravity(Gravity.CENTER);
        int paddings = (int) Util.dpToPixel(getContext(), 2);
        mOffView.setPadding(paddings, paddings, paddings, paddings);
        mOffView.setBackgroundResource(backgroundOff);
        mOffView.setText(R.string.off_capital_all);

        mOnView = new TypefacedTextView(getContext());
        if(ttf != null) mOnView.setTypeface(ttf);
        //noinspection deprecation
        mOnView.setTextAppearance(getContext(), R.style.switcher);
        mOnView.setGravity(Gravity.CENTER);
        mOnView.setTextColor(Color.WHITE);
        mOnView.setPadding(paddings, paddings, paddings, paddings);
        mOnView.setBackgroundResource(backgroundOn);
        mOnView.setText(R.string.on_capital_all);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSwitcher(!mIsOn);
            }
        });

        toggleSwitcher(isSwitcherOn);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mIsOn) {
            // These match the positions set by setSwitcher. When off, only SWITCHER_OFFSET pixels
            // of the on view stay inside the frame, at its right edge. When on, the view is
            // shifted right by SWITCHER_OFFSET.
            mOnView.offsetLeftAndRight(mOnView.getWidth() - SWITCHER_OFFSET);
        } else {
            mOnView.offsetLeftAndRight(SWITCHER_OFFSET);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Clickability follows the enabled flag, so a disabled switcher ignores taps.
        setClickable(enabled);
        super.setEnabled(enabled);
    }

    public void setSwitcher(boolean value) {
        mIsOn = value;
        // Offsets are measured from the current left, so calling this twice with the same value
        // leaves the view in place. For example, with a width of 100 px and an offset of 5, on
        // sets left to 5 and off sets it to 95.
        if (value) {
            mOnView.offsetLeftAndRight(SWITCHER_OFFSET - mOnView.getLeft());
        } else {
            mOnView.offsetLeftAndRight(mOnView.getWidth() - SWITCHER_OFFSET - mOnView.getLeft());
        }
    }

    public void toggleSwitcher(boolean value) {
        setSwitcher(value);
        // The listener fires on every call, even when the state did not change.
        if (mListener != null) mListener.onToggled(Switcher.this, value);
    }

    public boolean isOn() {
        return mIsOn;
    }

    public void setOnSwitcherToggledListener(OnSwitcherToggledListener listener) {
        mListener = listener;
    }

    public OnSwitcherToggledListener getSwitcherToggledListener() {
        return mListener;
    }

    public static interface OnSwitcherToggledListener {
        public void onToggled(Switcher switcher, boolean state);
    }

}
