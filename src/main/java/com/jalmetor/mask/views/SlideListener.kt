package com.jalmetor.mask.views

/**
 * Positions are normalized: 0 is the leftmost and 1 the rightmost usable timeline point. Values
 * come from the timeline edges measured inside the inset handle area.
 */
interface SlideListener {
    /**
     * Called whenever the left or right timeline bounds are changed (excluding playback indicator movement).
     *
     * @param startPosition float representing the position on the timeline for the left bounds
     * @param endPosition float representing the position on the timeline for the right bounds
     */
    fun onSlideChange(startPosition: Float, endPosition: Float)

    /**
     * Called whenever the user lifts their finger or the touch is cancelled, whether or not the bounds changed.
     *
     * @param startPosition float representing the position on the timeline for the left bounds
     * @param endPosition float representing the position on the timeline for the right bounds
     * @param boundsChanged boolean that represents if the timeline bounds did change
     */
    fun onSlideComplete(startPosition: Float, endPosition: Float, boundsChanged: Boolean)
}
