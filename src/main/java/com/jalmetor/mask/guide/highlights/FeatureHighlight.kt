/*
 * Lists the features that can be highlighted, each with an integer value, and lets a feature name
 * the other features it depends on.
 */
package com.jalmetor.mask.guide.highlights

enum class FeatureHighlight(val value: Int) {

    FEATURE_EMAIL_VERIFICATION(1),
    FEATURE_FIND_FRIENDS(2),
    FEATURE_INCLUDE_ENTITY_TRAITS(3),
    FEATURE_ANYWHERE_TOOLTIP(4) {
        override fun dependencies(): Array<FeatureHighlight> {
            return arrayOf(FEATURE_EMAIL_VERIFICATION, FEATURE_FIND_FRIENDS, FEATURE_INCLUDE_ENTITY_TRAITS)
        }
    },
    FEATURE_VIDEO_ATTACHMENTS(5) {
        override fun dependencies(): Array<FeatureHighlight> {
            return arrayOf(FEATURE_FIND_FRIENDS, FEATURE_ANYWHERE_TOOLTIP)
        }
    },
    FEATURE_NOTIFICATION_TOOLTIP(6) {
        override fun dependencies(): Array<FeatureHighlight> {
            return arrayOf(FEATURE_VIDEO_ATTACHMENTS)
        }
    };

    /**
     * Only three constants override this. Dependencies are listed directly and not expanded, so
     * FEATURE_NOTIFICATION_TOOLTIP names just FEATURE_VIDEO_ATTACHMENTS.
     */
    open fun dependencies(): Array<FeatureHighlight> {
        return arrayOf()
    }
}
