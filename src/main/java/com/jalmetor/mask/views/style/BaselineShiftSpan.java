/*
 * Text span that moves text vertically by a fixed amount, applied to both the measuring and
 * drawing paint so layout and rendering agree.
 */
package com.jalmetor.mask.views.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class BaselineShiftSpan extends MetricAffectingSpan {

    float             mShiftValue;

    public BaselineShiftSpan(float shiftValue) {
        mShiftValue = shiftValue;
    }

    @Override
    public void updateMeasureState (TextPaint textPaint) {
        textPaint.baselineShift += mShiftValue;
    }

    @Override
    public void updateDrawState (TextPaint textPaint) {
        textPaint.baselineShift += mShiftValue;
    }
}
