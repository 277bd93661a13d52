package com.jalmetor.mask.guide;

import android.animation.Animator;
import android.graphics.RectF;
import android.util.Pair;
import android.view.View;

/**
 * The dialog calls these per slide in this order: prepareBackgroundForTransition,
 * prepareUpcomingScene, showScene. clearScene runs before leaving a slide. Indices run from 0 to
 * getNumberOfSlides() - 1, and the first preparation gets currentIndex -1.
 */
public interface WalkthroughCoordinator {

    /**
     * The interface to be notified whenever any preparation is over.
     */
    public interface PreparationListener {
        /**
         * May be called synchronously or later. The dialog advances to the next scene only once it
         * fires.
         */
        public void onPreparationComplete();
    }

    /**
     * Prepares for display. perhaps, a place to initialize resources.
     */
    public void prepareForDisplay();

    /**
     * Prepares a new background image for further use.
     */
    public void prepareBackgroundForTransition(int currentIndex, int nextIndex, PreparationListener listener);

    /**
     * Prepares the current scene if necessary. This could potentially be a noop.
     */
    public void prepareUpcomingScene(View scene, int index, PreparationListener listener);

    /**
     * Shows the current scene. This could potentially be a noop.
     */
    public void showScene(View scene, int index, Animator.AnimatorListener listener);

    /**
     * Dismisses the current scene. This could potentially be a noop.
     */
    public void clearScene(View scene, int index, Animator.AnimatorListener listener);
    
    /**
     * Outlines the given scene in correspondence with the index. A null means that one should not
     * bother outlining a particular region.
     */
    public Pair<RectF, RectF> createPeekOvalRectForScene(View scene, int index);

    /**
     * Returns the number of slides in the given tour.
     */
    public int getNumberOfSlides();

    /**
     * Indicates that the user wishes to dismiss the slide, right away.
     */
    public void handleAbruptDismissal();

    /**
     * Does any processing needed before the walkthrough is dismissed.
     */
    public void prepareForDismissal();
}
