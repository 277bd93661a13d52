/*
 * Static helpers for image touch handling: drawable presence, scale-type acceptance and
 * pointer-index extraction from motion-event actions.
 */
package com.jalmetor.mask.views.photoview;

import android.view.MotionEvent;
import android.widget.ImageView;

public class Util {
    static boolean hasDrawable(ImageView imageView) {
        return imageView.getDrawable() != null;
    }

    static boolean isSupportedScaleType(final ImageView.ScaleType scaleType) {
        if (scaleType == null) {
            return false;
        }
        // Null returns false, MATRIX throws instead of returning false, and every other type
        // returns true.
        switch (scaleType) {
        case MATRIX:
            throw new IllegalStateException("Matrix scale type is not supported");
        }

        return true;
    }

    static int getPointerIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
