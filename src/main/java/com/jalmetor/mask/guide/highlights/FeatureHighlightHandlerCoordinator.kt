package com.jalmetor.mask.guide.highlights

/**
 * A presentation coordinator that an implementing activity/fragment should leverage to check when to present a feature highlight
 * to an end user and when not to present.
 */
interface FeatureHighlightHandlerCoordinator {

    /**
     * Triggered when a fragment is paused, but needs to be restored.
     */
    fun restoreFeatureHighlight(handler: FeatureHighlightHandler, feature: FeatureHighlight)

    /**
     * Evaluates if a new feature can be presented to the end user or if it should withheld until an appropriate
     * time.
     */
    fun checkForFeatureHighlight(handler: FeatureHighlightHandler, features: Array<FeatureHighlight>)
}
