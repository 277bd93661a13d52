package com.jalmetor.mask.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.jalmetor.library.utils.Util

/**
 * View that allows the user to select time bounds within a range. In the context of video editing, this view could be
 * used to allow the user to select which part of a video they would like to trim.
 *
 * This view does not track the actual millisecond timings/durations. Instead, it uses normalized float values on the a
 * range of `0` to `1` in order to determine bound positions on the timeline.
 *
 * You can set the Timeline programatically with [setTimeline]; for example, `0.4f` could represent
 * the `startPosition` of the timeline and `0.6f` the `endPosition`.
 *
 * You can attach a [SlideListener] to listen for movement.
 *
 * You can set a playback indicator position with [playbackPosition].
 *
 * You can also reset the current playback indicator position with [resetPlaybackPosition].
 */
class SlidingTrimView : View {
    /**
     * The direction/type of movement that corresponds with the [SlidingTrimView].
     */
    enum class SlideType {
        RESIZE_LEFT, // user is sliding the left handle on the timeline
        RESIZE_RIGHT, // user is sliding the right handle on the timeline
        POSITION // user is sliding the entire bounds of the timeline
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaints()
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    constructor(context: Context) : this(context, null) {}

    /**
     * The listener reference for [SlideListener] callbacks.
     */
    var slideListener: SlideListener? = null
    private val handlePaint = Paint()
    private val backgroundPaint = Paint()
    private val timelinePaint = Paint()
    private val arrowPaint = Paint()
    private val playbackIndicatorPaint = Paint()

    // The following rects are from the context of the outer view bounds. For example, `leftHandleRect.left` will be `0`
    // but `leftHandleRect.right` will be >= `HANDLE_WIDTH`
    private val leftHandleRect = RectF()
    private val rightHandleRect = RectF()

    // Represents the middle portion of the view while the timeline bounds are set as the entire view
    private val timelineRect = RectF()

    /**
     * The type/direction of slide that the user is currently doing.
     */
    private var slideType: SlideType? = null
    private var previousX = 0f

    /**
     * Initial rect of the timeline when the user starts swiping. This is to detect if the timeline has changed positions.
     */
    private var downTouchTimelineRect: RectF? = null
    private val leftArrowPath = Path()
    private val rightArrowPath = Path()
    private fun initPaints() {
        backgroundPaint.color = Color.parseColor("#40ffffff")
        handlePaint.color = Color.WHITE
        val handleArrowColor = Color.parseColor("#3399ff")
        arrowPaint.color = handleArrowColor
        arrowPaint.strokeWidth = Util.dpToPx(2f)
        arrowPaint.style = Paint.Style.STROKE
        timelinePaint.color = handleArrowColor
        playbackIndicatorPaint.color = Color.WHITE
        playbackIndicatorPaint.strokeWidth = Util.dpToPx(1.5f)
    }

    /**
     * Sets the timeline position within the bounds of `0` to `1`.
     *
     * `0` represents the start of the timeline, whereas `1` represents the end. if [startPosition]
     * is greater than [endPosition], an [IllegalArgumentException] will be thrown.
     *
     * @param startPosition float representing the start position of the timeline
     * @param endPosition float representing the end position of the timeline
     */
    fun setTimeline(startPosition: Float, endPosition: Float) {
        // Equal positions are accepted and give a zero-width range.
        if (startPosition > endPosition) throw IllegalArgumentException("startPosition cannot be greater than endPosition")

        // Usable width excludes the handle width (less the corner radius) on each side
        val startXOffset = HANDLE_WIDTH - CORNER_RADIUS
        // Each handle overlaps the timeline by CORNER_RADIUS, so the inset on each side is
        // HANDLE_WIDTH - CORNER_RADIUS. At 1 px/dp and width 300: inset 25, usableWidth 250, and
        // startPosition 0.4 gives startX 125.
        val usableWidth = width - (HANDLE_WIDTH - CORNER_RADIUS) * 2
        val startX = startXOffset + startPosition * usableWidth
        val endX = startXOffset + endPosition * usableWidth
        timelineRect[startX, 0f, endX] = height.toFloat()
        // The handle ends CORNER_RADIUS inside the timeline. The timeline is drawn over that
        // overlap, so only the handle's outer rounded corners show.
        leftHandleRect[startX + CORNER_RADIUS - HANDLE_WIDTH, 0f, startX + CORNER_RADIUS] =
            height.toFloat()
        rightHandleRect[endX - CORNER_RADIUS, 0f, endX - CORNER_RADIUS + HANDLE_WIDTH] =
            height.toFloat()
        invalidate()
    }

    var playbackPosition =
        0f
        /**
         * Sets the `0` to `1` view-scoped value of the current playback progress.
         *
         * @param playbackPosition float representing the position value of the playback indicator
         */
        set(value) {
            // The raw value is compared before clamping, so an out-of-range value is stored as 0
            // or 1.
            if (field != value) {
                val newValue = value.coerceIn(0f, 1f)
                field = newValue
                invalidate()
            }
        }

    /**
     * Resets [playbackPosition] back to `0`.
     */
    fun resetPlaybackPosition() {
        playbackPosition = 0f
    }

    /**
     * `true` when no touch is in progress or the timeline has not moved since the touch began.
     *
     * `false` if the user is actively changing the time range.
     */
    val stationary: Boolean
        get() = downTouchTimelineRect == null || downTouchTimelineRect == timelineRect

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> handleActionDownEvent(event)
            MotionEvent.ACTION_MOVE -> handleActionMoveEvent(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // If no DOWN preceded this event, the snapshot is null and boundsChanged is
                // reported as true.
                dispatchSlideComplete(timelineRect != downTouchTimelineRect)
                downTouchTimelineRect = null
            }
        }
        // Every event is consumed so this view keeps receiving MOVE and UP after DOWN.
        return true
    }

    private fun handleActionDownEvent(event: MotionEvent?) {
        // The timeline is tested first. Touches in the CORNER_RADIUS overlap with a handle
        // therefore move the whole range instead of resizing it.
        if (timelineRect.contains(event!!.x, event.y)) {
            slideType = SlideType.POSITION
        } else if (leftHandleRect.contains(event.x, event.y)) {
            slideType = SlideType.RESIZE_LEFT
        } else if (rightHandleRect.contains(event.x, event.y)) {
            slideType = SlideType.RESIZE_RIGHT
        } else {
            slideType = null
        }
        previousX = event.x
        // This is a copy, because timelineRect is mutated in place while dragging.
        downTouchTimelineRect = RectF(timelineRect)
    }

    private fun handleActionMoveEvent(event: MotionEvent?) {
        val startX = timelineRect.left
        val endX = timelineRect.right
        when (slideType) {
            SlideType.RESIZE_LEFT -> {
                val eventX = event!!.x
                // This equals HANDLE_WIDTH / 2 - CORNER_RADIUS (10 at 1 px/dp). eventX + diff is
                // where the timeline's left edge would land.
                val diff = timelineRect.left - leftHandleRect.centerX()
                if (eventX - HANDLE_WIDTH / 2 < 0) {
                    // Should not be allowed to go negative
                    leftHandleRect.right = HANDLE_WIDTH
                    leftHandleRect.left = 0f
                } else if (eventX + diff > timelineRect.right) {
                    // Should not be allowed to go past right handle
                    leftHandleRect.right = rightHandleRect.left + CORNER_RADIUS + CORNER_RADIUS
                    leftHandleRect.left = leftHandleRect.right - HANDLE_WIDTH
                } else {
                    leftHandleRect.right = eventX + HANDLE_WIDTH / 2
                    leftHandleRect.left = eventX - HANDLE_WIDTH / 2
                }
                // The timeline edge is always derived from the handle, keeping the CORNER_RADIUS
                // overlap.
                timelineRect.left = leftHandleRect.right - CORNER_RADIUS
            }

            SlideType.RESIZE_RIGHT -> {
                val xLocationOfTouch = event!!.x
                val differenceBetweenRightBoundAndRightHandle = timelineRect.right - rightHandleRect.centerX()
                // The handle's right edge must stay within the view width.
                if (xLocationOfTouch + HANDLE_WIDTH / 2 > width) {
                    // Should not be allowed to go past end position
                    rightHandleRect.left = width - HANDLE_WIDTH
                    rightHandleRect.right = width.toFloat()
                } else if (xLocationOfTouch + differenceBetweenRightBoundAndRightHandle < timelineRect.left) {
                    // Should not be allowed to go past the left, same amount of pixels before overlapping occurs
                    rightHandleRect.left = leftHandleRect.right - CORNER_RADIUS - CORNER_RADIUS
                    rightHandleRect.right = rightHandleRect.left + HANDLE_WIDTH
                } else {
                    rightHandleRect.left = xLocationOfTouch - HANDLE_WIDTH / 2
                    rightHandleRect.right = xLocationOfTouch + HANDLE_WIDTH / 2
                }
                timelineRect.right = rightHandleRect.left + CORNER_RADIUS
            }

            SlideType.POSITION -> {
                // This is half the distance from the left handle's outer edge to the right
                // handle's outer edge. The outer edges sit at centre ± this value.
                val widthObscuredByHandles = timelineRect.centerX() - leftHandleRect.left
                val diff = event!!.x - previousX
                val viewWouldBeBeyondBounds = timelineRect.centerX() + diff - widthObscuredByHandles < 0
                val viewWouldBePastRightBounds = timelineRect.centerX() + diff + widthObscuredByHandles > width
                // When clamping, the pair is pinned to one view edge and the total span is
                // preserved, so dragging never resizes the selection.
                if (viewWouldBeBeyondBounds) {
                    // Left side should not go beyond 0
                    leftHandleRect.left = 0f
                    leftHandleRect.right = HANDLE_WIDTH
                    rightHandleRect.left = widthObscuredByHandles * 2 - HANDLE_WIDTH
                    rightHandleRect.right = widthObscuredByHandles * 2
                } else if (viewWouldBePastRightBounds) {
                    // Right side should not go beyond end position
                    rightHandleRect.right = width.toFloat()
                    rightHandleRect.left = rightHandleRect.right - HANDLE_WIDTH
                    leftHandleRect.left = rightHandleRect.right - widthObscuredByHandles * 2
                    leftHandleRect.right = leftHandleRect.left + HANDLE_WIDTH
                } else {
                    leftHandleRect.left = timelineRect.centerX() + diff - widthObscuredByHandles
                    leftHandleRect.right = leftHandleRect.left + HANDLE_WIDTH
                    rightHandleRect.right = timelineRect.centerX() + diff + widthObscuredByHandles
                    rightHandleRect.left = rightHandleRect.right - HANDLE_WIDTH
                }

                // correct for width of the handles
                timelineRect.left = leftHandleRect.right - CORNER_RADIUS
                timelineRect.right = rightHandleRect.left + CORNER_RADIUS
                // Only POSITION uses relative movement. The resize branches use the absolute touch
                // x, so previousX is advanced here alone.
                previousX = event.x
            }

            else -> {}
        }
        // Listeners are notified only when a timeline edge actually moved, so clamped moves at a
        // boundary are silent.
        if (startX != timelineRect.left || endX != timelineRect.right) {
            invalidate()
            dispatchSlideChange()
        }
    }

    private fun dispatchSlideChange() {
        val startAndEndPositionRange = createStartAndEndPositionRange()
        if (slideListener != null) {
            slideListener!!.onSlideChange(startAndEndPositionRange.start, startAndEndPositionRange.endInclusive)
        }
    }

    private fun dispatchSlideComplete(changeInBounds: Boolean) {
        val startAndEndPositionRange = createStartAndEndPositionRange()
        if (slideListener != null) {
            slideListener!!.onSlideComplete(
                startAndEndPositionRange.start,
                startAndEndPositionRange.endInclusive,
                changeInBounds
            )
        }
    }

    private fun createStartAndEndPositionRange(): ClosedFloatingPointRange<Float> {
        val startXOffset = HANDLE_WIDTH - CORNER_RADIUS
        val usableWidth = width - (HANDLE_WIDTH - CORNER_RADIUS) * 2
        // This is the inverse of setTimeline. With left 125, offset 25 and usableWidth 250,
        // startPos is 0.4.
        val startPos: Float = (timelineRect.left - startXOffset) / usableWidth.toFloat()
        val endPos: Float = (timelineRect.right - startXOffset) / usableWidth.toFloat()
        return startPos.rangeTo(endPos)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // background
        canvas?.drawRoundRect(
            0f, 0f, width.toFloat(),
            height.toFloat(), CORNER_RADIUS, CORNER_RADIUS, backgroundPaint
        )

        // handles
        sizeRectsIfNeeded()
        // Handles are drawn before the timeline so the timeline hides their inner overlap.
        canvas?.drawRoundRect(leftHandleRect, CORNER_RADIUS, CORNER_RADIUS, handlePaint)
        canvas?.drawRoundRect(rightHandleRect, CORNER_RADIUS, CORNER_RADIUS, handlePaint)
        populateArrowArrays()
        canvas?.drawPath(leftArrowPath, arrowPaint)
        canvas?.drawPath(rightArrowPath, arrowPaint)
        canvas?.drawRect(timelineRect, timelinePaint)

        // playback indicator
        if (stationary && playbackPosition > 0) {
            val startXOffset = HANDLE_WIDTH - CORNER_RADIUS
            val usableWidth = width - (HANDLE_WIDTH - CORNER_RADIUS) * 2
            // This uses the same mapping as setTimeline, so playback 0.5 at width 300 (1 px/dp)
            // draws at x 150.
            val x = startXOffset + playbackPosition * usableWidth
            if (timelineRect.contains(x, timelineRect.centerY())) {
                canvas?.drawLine(x, 0f, x, height.toFloat(), playbackIndicatorPaint)
            }
        }
    }

    /**
     * Sizes rects if they are currently empty rects. This should only be done once in the lifetime of the view.
     */
    private fun sizeRectsIfNeeded() {
        // RectF starts empty (all zero). A rect already set by setTimeline or dragging is left
        // untouched here.
        if (leftHandleRect.isEmpty) {
            leftHandleRect[0F, 0F, HANDLE_WIDTH] = height.toFloat()
        }
        if (rightHandleRect.isEmpty) {
            rightHandleRect[width - HANDLE_WIDTH, 0F, width.toFloat()] = height.toFloat()
        }
        if (timelineRect.isEmpty) {
            // By default the range spans the whole usable width, which is positions 0 to 1.
            timelineRect[leftHandleRect.right - CORNER_RADIUS, 0F, rightHandleRect.left + CORNER_RADIUS] =
                height.toFloat()
        }
    }

    /**
     * Sets the arrow paths based on size and positions of the handle rectangles. This is called every [onDraw] call.
     */
    private fun populateArrowArrays() {
        val halfLength = Util.dpToPx(5f)
        leftArrowPath.reset()
        // The inner CORNER_RADIUS of the handle is covered by the timeline. Shifting by half of it
        // centres the arrow on the visible part.
        val center: Float = leftHandleRect.centerX() - CORNER_RADIUS / 2
        leftArrowPath.moveTo(center + halfLength / 2, leftHandleRect.centerY() - halfLength)
        leftArrowPath.lineTo(center - halfLength / 2, leftHandleRect.centerY())
        leftArrowPath.lineTo(center + halfLength / 2, leftHandleRect.centerY() + halfLength)
        rightArrowPath.reset()
        // This mirrors the left arrow, shifted outward past the covered overlap.
        val center2: Float = rightHandleRect.centerX() + CORNER_RADIUS / 2
        rightArrowPath.moveTo(center2 - halfLength / 2, rightHandleRect.centerY() - halfLength)
        rightArrowPath.lineTo(center2 + halfLength / 2, rightHandleRect.centerY())
        rightArrowPath.lineTo(center2 - halfLength / 2, rightHandleRect.centerY() + halfLength)
    }

    companion object {
        /**
         * These are evaluated once, when the companion object is initialized.
         */
        val CORNER_RADIUS = Util.dpToPx(5f)
        val HANDLE_WIDTH = Util.dpToPx(30f)
    }
}
