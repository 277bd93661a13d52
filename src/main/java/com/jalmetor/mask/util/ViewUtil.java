/*
 * Restarts the spinner of a progress bar when the indeterminate drawable's current frame is a
 * stopped frame animation, animated vector or AndroidX compat animated vector; a null drawable or
 * any other type is left alone.
 */
package com.jalmetor.mask.util;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

public class ViewUtil {
    public static void ensureIndeterminateProgressBarAnimates(ProgressBar progressBar) {
        Drawable drawable = progressBar.getIndeterminateDrawable();
        if (drawable != null) {
            // getCurrent returns the active child of a container drawable, so the type checks
            // apply to what is actually drawn.
            Drawable current = drawable.getCurrent();

            if (current instanceof AnimationDrawable) {
                AnimationDrawable animatableIcon = (AnimationDrawable) current;

                if (!animatableIcon.isRunning()) animatableIcon.start();
            } else if (current instanceof AnimatedVectorDrawable) {
                AnimatedVectorDrawable animatableIcon = (AnimatedVectorDrawable) current;

                if (!animatableIcon.isRunning()) animatableIcon.start();
            } else if (current instanceof AnimatedVectorDrawableCompat) {
                AnimatedVectorDrawableCompat animatableIcon = (AnimatedVectorDrawableCompat) current;

                if (!animatableIcon.isRunning()) animatableIcon.start();
            }
        }
    }
}
