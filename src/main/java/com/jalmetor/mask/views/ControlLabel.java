package com.jalmetor.mask.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.jalmetor.library.core.views.TypefacedTextView;

/**
 * The word for a control whose art is a placeholder: the control is the view named by
 * android:labelFor, the nearest one up the layout. The word shows, hides, enables and takes taps
 * as the control does, and a tap on it is a tap on the control.
 */
public class ControlLabel extends TypefacedTextView implements ViewTreeObserver.OnPreDrawListener {
    View mControl;

    public ControlLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> mControl.performClick());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (View parent = (View) getParent(); mControl == null; parent = (View) parent.getParent()) {
            mControl = parent.findViewById(getLabelFor());
        }
        // A list attaches a recycled row again without detaching it first: the listener is kept once.
        getViewTreeObserver().removeOnPreDrawListener(this);
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        mControl = null;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        // A frame under way still calls the listener removed at detach.
        if (!isAttachedToWindow()) {
            return true;
        }
        setEnabled(mControl.isEnabled());
        setClickable(mControl.isClickable());
        // The control is hidden by its own visibility or by a hidden parent; the word then takes
        // no room.
        int visibility = mControl.isShown() ? VISIBLE : GONE;
        if (getVisibility() == visibility) {
            return true;
        }
        // A change of visibility moves the word and what sits beside it, so this frame is drawn
        // again after layout.
        setVisibility(visibility);
        return false;
    }
}
