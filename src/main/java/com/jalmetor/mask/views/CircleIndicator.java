package com.jalmetor.mask.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled, anti-aliased circle whose color is set from outside through setColor.
 */
public class CircleIndicator extends View {
    // to draw the circle
    private Paint mPaint;

    // the constructors are the standard ones you'd define for a view (see the docs for View class)
    public CircleIndicator(Context context) {
        super(context);
        init();
    }

    public CircleIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public CircleIndicator(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    private void init() {
        // initialize the paint Object to draw the color
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    // this method is how the walkthrough will inform us to change the color of the indicator
    public void setColor(int colorInt) {
        mPaint.setColor(colorInt);
        // The paint is only read in onDraw, so without invalidate() the new color would not appear
        // until something else redraws the view.
        invalidate();
    }

    public int getCurrentColor() {
        // Before the first setColor this is the default color of a new Paint.
        return mPaint.getColor();
    }

    // override onDraw() to actually draw the circle on the Canvas

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius below comes from the width only, and the divisions are integer ones: a
        // 25px-wide view gives center x 12 and radius 12. If the view is shorter than it is wide,
        // the circle is clipped at the top and bottom.
        super.onDraw(canvas);
        // draw a circle (same width as the view) in the center of the view (half the width as the radius) with mPaint
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, mPaint);
    }
}
