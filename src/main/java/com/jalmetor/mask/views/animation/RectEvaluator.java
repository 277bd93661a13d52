package com.jalmetor.mask.views.animation;

import android.animation.TypeEvaluator;
import android.graphics.RectF;

/**
 * Interpolates each edge between the start and end rects, returning a new rect each frame.
 */
public class RectEvaluator implements TypeEvaluator<RectF> {
    @Override
    public RectF evaluate(float fraction, RectF startValue, RectF endValue) {
        return new RectF(startValue.left + (endValue.left - startValue.left) * fraction,
                startValue.top + (endValue.top - startValue.top) * fraction,
                startValue.right + (endValue.right - startValue.right) * fraction,
                startValue.bottom + (endValue.bottom - startValue.bottom) * fraction);
    }
}
