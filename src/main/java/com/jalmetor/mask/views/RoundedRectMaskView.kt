/*
 * Paints the whole view in one color, then clears a rounded rectangle the size of the view so that
 * only the four corners stay painted. The constructors read the corner radius and color from
 * styled attributes, onMeasure sizes the rectangle, and onDraw fills and then clears on every
 * frame.
 */
package com.jalmetor.mask.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.jalmetor.mask.R

class RoundedRectMaskView : View {

    companion object {
        const val DEFAULT_PAINT_BACKGROUND_COLOR = Color.BLACK
    }

    private val rect = RectF()
    private val paint = Paint()

    /**
     * The radius of the corners, in pixels.
     */
    var cornerRadius = 0f

    /**
     * The color to be used in the paint. Defaults to [DEFAULT_PAINT_BACKGROUND_COLOR].
     */
    var paintBackgroundColor = DEFAULT_PAINT_BACKGROUND_COLOR


    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedRectMaskView)
        // getDimension converts the attribute to pixels, matching the unit of cornerRadius.
        cornerRadius = typedArray.getDimension(0, 0f)
        paintBackgroundColor = typedArray.getColor(1, DEFAULT_PAINT_BACKGROUND_COLOR)
        typedArray.recycle()
        // The software layer keeps the CLEAR pass on this view's own pixels, so the cleared area
        // becomes transparent.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The rectangle always spans the full measured size, so a radius of 0 clears the whole
        // view.
        rect[0f, 0f, measuredWidth.toFloat()] = measuredHeight.toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The paint is shared between both passes, and the previous draw left CLEAR on it, so it
        // is reset here or the fill would erase everything.
        paint.xfermode = null
        paint.color = paintBackgroundColor
        canvas?.drawPaint(paint)
        paint.xfermode = porterDuffModeMask
        canvas?.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }

    private val porterDuffModeMask = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
}
