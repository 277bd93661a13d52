/*
 * Base fragment that adds optional feature-highlight tooltips, an opt-in transition animator, a
 * main-thread posting helper and picture-in-picture cleanup to the fragment lifecycle. Highlight
 * support is on only when highlightableFeatures() returns non-null: onAttach then takes the host
 * activity as coordinator, onActivityCreated builds the presenter and passes it the saved state,
 * and each onResume asks the presenter to coordinate tooltips.
 */
package com.jalmetor.mask.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jalmetor.mask.guide.TooltipHighlightCoordinator;
import com.jalmetor.mask.guide.highlights.FeatureHighlight;
import com.jalmetor.mask.guide.highlights.FeatureHighlightHandler;
import com.jalmetor.mask.guide.highlights.FeatureHighlightHandlerCoordinator;
import com.jalmetor.mask.guide.highlights.FeatureHighlightPresenter;
import com.jalmetor.mask.media.video.VideoPlayerContentHandler;

public class BaseFragment extends Fragment implements FeatureHighlightHandler {

    /**
     * Set in onAttach, like mHighlightPresenter in onActivityCreated, only when
     * highlightableFeatures() is non-null, so later highlight calls depend on that answer staying
     * the same.
     */
    private FeatureHighlightHandlerCoordinator mHighlightCoordinator;
    private FeatureHighlightPresenter mHighlightPresenter;
    /**
     * Reset in onActivityCreated and set again in onViewStateRestored, which the platform calls
     * afterwards, so it reads true only after the current view's restore step has run.
     */
    private boolean mIsViewStateRestored;
    /**
     * Bound to the main looper, so runnables from postOnUiThread run on the UI thread whichever
     * thread posts them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Latest animator from onCreateAnimator, kept so that a new transition can cancel one still
     * running.
     */
    private Animator mCurrentAnimator;
    private boolean mSmartAnimatorEnabled = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (containsHighlightableFeatures()) {
            try {
                // A host missing the coordinator type fails here at attach time instead of at the
                // first onResume.
                mHighlightCoordinator = (FeatureHighlightHandlerCoordinator) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement FeatureHighlightDelegator");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsViewStateRestored = false;
        if (containsHighlightableFeatures()) {
            // Created before the first onResume, so checkForHighlights finds the presenter already
            // built.
            mHighlightPresenter = new FeatureHighlightPresenter();
            mHighlightPresenter.removeHighlightableTooltipIfPossible(this, savedInstanceState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mIsViewStateRestored = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkForHighlights();
    }

    protected boolean isViewStateRestored() {
        return mIsViewStateRestored;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // nextAnim is an animator resource id, and 0 means none was requested; the custom path
        // also needs setSmartAnimatorEnabled(true), else the superclass default applies.
        if (nextAnim > 0 && mSmartAnimatorEnabled) {
            if (mCurrentAnimator != null) {
                // Cancelling first keeps two transitions from running on this fragment at once,
                // e.g. a quick exit right after an enter.
                mCurrentAnimator.cancel();
                mCurrentAnimator = null;
            }

            mCurrentAnimator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            mCurrentAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Animator.cancel also ends the animator, so the reference clears on either
                    // path and a later call finds nothing to cancel.
                    mCurrentAnimator = null;
                }
            });
            return mCurrentAnimator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    public void setSmartAnimatorEnabled(boolean enabled) {
        mSmartAnimatorEnabled = enabled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only subclasses returning true here also end the shared player while it is in
        // picture-in-picture.
        if (canLaunchPictureInPictureVideoPlayer()) {
            VideoPlayerContentHandler.INSTANCE.forceQuitIfRunningInPictureInPicture();
        }
    }

    protected boolean canLaunchPictureInPictureVideoPlayer() {
        return false;
    }

    public void executeAllPendingTransactions() {
        // Runs the child manager's queued transactions now, so callers can read the resulting
        // child fragments at once.
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Use this to post a Runnable task to the UI thread, optionally delayed.
     *
     * @param runnable the Runnable to post.
     * @param delay    the delay in milliseconds; zero or less posts immediately.
     */
    protected void postOnUiThread(Runnable runnable, long delay) {
        if (delay > 0)
            mHandler.postDelayed(runnable, delay);
        else
            mHandler.post(runnable);
    }


//------------------------------------------------------------
//-- Highlights
//------------------------------------------------------------

    @Override
    public void handleFeatureHighlight(FeatureHighlight feature) {

    }

    /**
     * Subclasses that implement interactive feature highlights should override
     * this method to return features.
     *
     * @return an array containing FeatureHighlights, or null if there are none.
     */
    protected FeatureHighlight[] highlightableFeatures() {
        // Read in onAttach, onActivityCreated and every checkForHighlights, so overrides must keep
        // a steady null or non-null answer.
        return null;
    }

    private boolean containsHighlightableFeatures() {
        return highlightableFeatures() != null;
    }

    protected void checkForHighlights() {
        if (containsHighlightableFeatures()) {
            mHighlightPresenter.coordinateTooltipPresentation(mHighlightCoordinator, this, highlightableFeatures());
        }
    }

    protected void showHighlightableTooltip(FeatureHighlight feature,
                                            TooltipHighlightCoordinator tooltipHighlightCoordinator) {
        // Needs the presenter from onActivityCreated, so it works only in fragments with
        // highlightable features after that callback.
        mHighlightPresenter.showHighlightableTooltip(this, feature, tooltipHighlightCoordinator);
    }

}
