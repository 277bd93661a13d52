package com.jalmetor.library.core.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * TypefacedTextView that shrinks its text, down to a minimum size, until the text fits the
 * view's width (within its line limit) and height. The size set from XML or through setTextSize is
 * the largest size used, and every change of text or size starts again from it.
 */
public class AutoResizeTextView extends TypefacedTextView {
    /**
     * Smallest text size in pixels; 0 until setMinTextSize, which allows shrinking to 1 px.
     */
    private float mMinTextSize;
    /**
     * Size requested from XML or setTextSize, in pixels. It is read after the super constructor,
     * which may already have changed the text.
     */
    private float mMaxTextSize = getTextSize();
    private boolean mNeedsResize = true;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param minTextSize the smallest text size, in pixels
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        mNeedsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
        requestLayout();
        // New text is measured at the requested size again, so shorter text can grow back. The
        // size is still 0 while the super constructor sets the first text.
        if (mMaxTextSize > 0 && getTextSize() != mMaxTextSize) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mNeedsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mNeedsResize) {
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mMaxTextSize <= 0) {
            return;
        }
        mNeedsResize = false;

        final float minSize = Math.max(1f, Math.min(mMinTextSize, mMaxTextSize));
        final TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // Shrinks 1 px at a time. For example, 30 px text that fits only at 24 px ends at 24.
        while (size > minSize && !fits(text, paint, size, width, height)) {
            size = Math.max(minSize, size - 1);
        }
        if (size != getTextSize()) {
            // super keeps mMaxTextSize as the requested size.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // getMaxLines() is -1 when the limit is a height, which the height check covers.
        final int maxLines = getMaxLines();
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        // A single line must also fit whole, without being broken inside a word.
        if (maxLines == 1 && paint.measureText(text, 0, text.length()) > width) {
            return false;
        }
        return layout.getHeight() <= height;
    }
}
