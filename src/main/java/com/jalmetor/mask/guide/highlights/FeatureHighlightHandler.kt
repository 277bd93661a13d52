package com.jalmetor.mask.guide.highlights

/**
 * Interface implemented by activities/fragments that react upon the acknowledgment of a highlightable tooltip.
 */
interface FeatureHighlightHandler {

    /**
     * An implementer should handle the [FeatureHighlight] that has been acknowledged by the user based on the coordinated
     * restriction that the tooltip is meant to trigger.
     *
     * @param feature The coordinated [FeatureHighlight].
     */
    fun handleFeatureHighlight(feature: FeatureHighlight)
}
