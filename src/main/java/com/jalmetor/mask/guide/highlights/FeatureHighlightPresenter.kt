/*
 * Shows feature tooltips as dialog fragments inside a fragment's child fragment manager and
 * carries a shown tooltip across fragment recreation. On recreation,
 * removeHighlightableTooltipIfPossible records the feature of the old dialog and removes that
 * dialog. Later, coordinateTooltipPresentation either gives that feature back to the coordinator
 * to restore or asks it to check for new highlights, so the removal must run first for a restore
 * to take place.
 */
package com.jalmetor.mask.guide.highlights

import android.app.Fragment
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import com.jalmetor.mask.guide.TooltipHighlightCoordinator
import com.jalmetor.mask.guide.WalkthroughCoordinator
import com.jalmetor.mask.guide.WalkthroughTooltipDialogFragment

class FeatureHighlightPresenter {

    /**
     * Set only when a recreated fragment has a stale tooltip, and cleared once it has been handed
     * back for restoring.
     */
    private var restorableFeatureHighlight: FeatureHighlight? = null

    fun coordinateTooltipPresentation(coordinator: FeatureHighlightHandlerCoordinator, highlightHandler: FeatureHighlightHandler,
                                      highlightableFeatures: Array<FeatureHighlight>) {
        // The 0 ms post defers the work to a later pass of the main looper, so the field is read
        // then rather than at call time.
        Handler(Looper.getMainLooper()).postDelayed({
            if (restorableFeatureHighlight != null) {
                coordinator.restoreFeatureHighlight(highlightHandler, restorableFeatureHighlight!!)
                restorableFeatureHighlight = null
            } else {
                coordinator.checkForFeatureHighlight(highlightHandler, highlightableFeatures)
            }
        }, 0)
    }

    fun showHighlightableTooltip(fragment: Fragment, featureHighlight: FeatureHighlight, coordinator: TooltipHighlightCoordinator) {
        val inputMethodManager = fragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The soft keyboard is hidden before the tooltip dialog is added.
        inputMethodManager.hideSoftInputFromWindow(fragment.activity.window.decorView.windowToken, 0)

        val tooltipDialogFragment = WalkthroughTooltipDialogFragment()
        tooltipDialogFragment.featureHighlight = featureHighlight
        // The coordinator must also be a WalkthroughCoordinator, or this cast throws.
        tooltipDialogFragment.setCoordinator(coordinator as WalkthroughCoordinator?)

        // commitAllowingStateLoss lets the tooltip be added even after the activity has saved its
        // state.
        fragment.childFragmentManager.beginTransaction()
                .add(tooltipDialogFragment, HIGHLIGHTABLE_TOOLTIP_DIALOG_TAG)
                .commitAllowingStateLoss()
    }

    fun removeHighlightableTooltipIfPossible(fragment: Fragment, savedInstanceState: Bundle?) {
        // A non-null bundle means the fragment is being recreated, and only then can a restored
        // tooltip be present.
        if (savedInstanceState != null) {
            val existingTooltipFragment = fragment.childFragmentManager?.findFragmentByTag(HIGHLIGHTABLE_TOOLTIP_DIALOG_TAG)
            if (existingTooltipFragment != null && existingTooltipFragment is WalkthroughTooltipDialogFragment) {
                restorableFeatureHighlight = existingTooltipFragment.featureHighlight

                // commitNow requires API 24, so older versions commit and then flush pending
                // transactions. Either way, the dialog is gone before this method returns.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    fragment.childFragmentManager.beginTransaction()
                            .remove(existingTooltipFragment)
                            .commit()
                    fragment.childFragmentManager.executePendingTransactions()
                } else {
                    fragment.childFragmentManager.beginTransaction()
                            .remove(existingTooltipFragment)
                            .commitNow()
                }
            }
        }
    }

    companion object {
        /**
         * The same tag is used when adding the dialog and when finding it again after recreation.
         */
        private const val HIGHLIGHTABLE_TOOLTIP_DIALOG_TAG = "highlightable_tooltip_dialog"
    }
}
