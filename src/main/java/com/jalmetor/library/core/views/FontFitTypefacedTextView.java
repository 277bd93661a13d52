/*
 * Shrinks the text of a typefaced text view until it fits its content area, and draws it at the
 * top. Text changes and size changes set a pending-resize flag, and onLayout then calls resizeText
 * with the space inside the compound paddings. resizeText lowers the paint's size by 2 px at a
 * time, starting from the original size (or the maximum, if that is lower). It stops once the size
 * is no larger than the height and the text fits on one line, or once it reaches the minimum. If
 * the text, wrapped at the minimum size, is still too tall, it is cut at the last whole line and
 * ends with an ellipsis.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Extends a TypefacedTextView to use a unique font, provided it resizes the text to fit the desired space.
 */
public class FontFitTypefacedTextView extends TypefacedTextView {
    /**
     * Floor for shrinking, compared with the paint's size in pixels; each instance starts with
     * this minimum, and setMinTextSize can change it.
     */
    public static final float MIN_TEXT_SIZE = 14.0f;

    public FontFitTypefacedTextView(Context context) {
        this(context, null);
    }

    public FontFitTypefacedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Turns off built-in ellipsizing so only resizeText truncates text, and adds top gravity to
     * whatever gravity is already set.
     */
    public FontFitTypefacedTextView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs);

        // no ellipsizing by the text view itself
        setEllipsize(null);

        setIncludeFontPadding(false);
        setGravity(getGravity() | Gravity.TOP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        // Returning before canvas.save keeps every save below paired with the restore at the end.
        if(getLayout() == null) {
            return;
        }

        canvas.save();

        float fontSpacing = textPaint.getFontSpacing();
        float descent = getPaint().descent();
        int bottomPadding = getLayout().getBottomPadding();
        int height = getLayout().getHeight();
        float height2 = getTextSize();
        int top = getLayout().getLineTop(0);

        // Moves the layout inside the padding and compound drawables, and then by half the gap
        // between text size and layout height. For example, size 40 and height 50 shift it up 5 px.
        canvas.translate(getCompoundPaddingLeft(), getCompoundPaddingTop() + (int) (getTextSize() - getLayout().getHeight()) / 2);

        if(getLayout() != null) {
            getLayout().draw(canvas);
        }

        canvas.restore();
    }

    private static final String mEllipsis = "...";

    public interface OnTextResizeListener {
        public void onTextResize(TextView textView, float currentTextSize, float newTextSize);
    }

    private OnTextResizeListener mTextResizeListener;

    // indicates whether to require that the text be resized
    private boolean mNeedsResize = false;

    private float mMaxTextSize = 0;
    private float mMinTextSize = MIN_TEXT_SIZE;

    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;

    private boolean mAddEllipsis = true;

    /**
     * The initializer runs only after the superclass constructor returns, so until then this value
     * is zero; onTextChanged and resizeText treat zero as no size recorded yet.
     */
    private float mOriginalTextSize = getTextSize();

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        mNeedsResize = true;
        // Restoring the original size on each text change lets new text start large again, and
        // resetTextSize also sets the maximum to that size.
        if(mOriginalTextSize > 0) {
            resetTextSize();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    public void setOnResizeListener(OnTextResizeListener listener) {
        mTextResizeListener = listener;
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // getTextSize reports pixels, so the original size is kept in pixels whatever unit was
        // passed.
        mOriginalTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mOriginalTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Stored so the StaticLayout measurements in resizeText use the same spacing as the view.
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    public void setMaxTextSize(float maxTextSize) {
        // A later text change overwrites this value with the original size through resetTextSize.
        mMaxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    public float getMinTextSize() {
        return mMinTextSize;
    }

    public void setAddEllipsis(boolean addElipsis) {
        mAddEllipsis = addElipsis;
    }

    public boolean getAddEllipsis() {
        return mAddEllipsis;
    }

    public void resetTextSize() {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOriginalTextSize);
        mMaxTextSize = mOriginalTextSize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(changed || mNeedsResize) {
            // Resizing runs before the superclass lays out, using the width and height left inside
            // the compound paddings.
            resizeText((right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight(), (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void resizeText() {
        // Uses plain padding, not the compound padding that onLayout subtracts.
        int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    public void resizeText(int width, int height) {
        CharSequence text = getText();

        if(text == null || text.length() == 0 || height <= 0 || width <= 0 || mOriginalTextSize <= 0) {
            return;
        }

        TextPaint textPaint = getPaint();

        float oldTextSize = textPaint.getTextSize();
        // Example: original 40 px, maximum 0, height 30 px, minimum 14 px, and text narrow enough
        // for one line. The loop tries 40, 38 and so on down to 30, and stops there because 30 is
        // not above 30.
        float targetTextSize = mMaxTextSize > 0 ? Math.min(mOriginalTextSize, mMaxTextSize) : mOriginalTextSize;

        int textHeight = getTextHeight(text, textPaint, width, targetTextSize);
        // Each check sets the paint's size as a side effect; the chosen size is written back to
        // the paint further down.
        while(targetTextSize > height || !isSingleLine(text, textPaint, width, targetTextSize)) {
            // stop shrinking once the lowest acceptable font size has been reached
            if(targetTextSize <= mMinTextSize) {
                break;
            }

            targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
        }

        // truncate the text in a nice fashion
        if(mAddEllipsis && targetTextSize == mMinTextSize && (textHeight = getTextHeight(text, textPaint, width, targetTextSize)) > height) {
            StaticLayout staticTextLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false);
            if(staticTextLayout.getLineCount() > 0) {
                // getLineForVertical returns the line holding the bottom edge, which is cut off,
                // so the line above it is the last whole line; if there is none, the text is
                // cleared.
                int lastLine = staticTextLayout.getLineForVertical(height) - 1;

                if(lastLine < 0) {
                    setText("");
                } else {
                    int startOffset = staticTextLayout.getLineStart(lastLine);
                    int endOffset = staticTextLayout.getLineEnd(lastLine);
                    float lineWidth = staticTextLayout.getLineWidth(lastLine);
                    float ellipseWidth = textPaint.measureText(mEllipsis);
                    int trimIndex = endOffset;
                    // Removes characters from the end of that line until the line plus the
                    // ellipsis fits the width or the line start is reached.
                    while(width < lineWidth + ellipseWidth && trimIndex > startOffset) {
                        lineWidth = textPaint.measureText(text.subSequence(startOffset, --trimIndex + 1).toString());
                    }
                    // setText goes through onTextChanged, which restores the original size and
                    // sets the resize flag; the paint size and the flag are both set again below.
                    setText(text.subSequence(0, trimIndex) + mEllipsis);
                }
            }
        }

        // The measurement helpers leave the paint at their last trial size, so the chosen size is
        // applied here.
        textPaint.setTextSize(targetTextSize);

        setLineSpacing(mSpacingAdd, mSpacingMult);

        if(mTextResizeListener != null) {
            // oldTextSize was read before any trial size was put on the paint.
            mTextResizeListener.onTextResize(this, oldTextSize, targetTextSize);
        }

        mNeedsResize = false;
    }

    private int getTextHeight(CharSequence text, TextPaint textPaint, int width, float textSize) {
        textPaint.setTextSize(textSize);
        // Passes includepad as true, while the truncation layout in resizeText passes false.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
        return staticLayout.getHeight();
    }

    private boolean isSingleLine(CharSequence text, TextPaint textPaint, int width, float textSize) {
        textPaint.setTextSize(textSize);
        // Compares the unwrapped width of the whole string with the available width; a ratio of 1
        // or less counts as fitting on one line.
        return (textPaint.measureText(text.toString()) / width) <= 1.0f;
    }
}
