/*
 * Shows a full-screen, non-cancelable dialog that steps a WalkthroughTooltip through slides
 * supplied by a WalkthroughCoordinator. onStart begins the walkthrough and every step calls the
 * coordinator, so setCoordinator must be called before the dialog starts. Forward, back and close
 * buttons move an index that starts at -1, meaning no slide is shown. Each transition chains
 * through callbacks: clear the current scene, prepare the background, update the index, then
 * prepare and show the new scene. Moving past the last slide, or aborting, clears the scene and
 * then either lets WalkthroughManager end the walkthrough or dismisses the dialog.
 */
package com.jalmetor.mask.guide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jalmetor.mask.R;
import com.jalmetor.mask.guide.highlights.FeatureHighlight;
import com.jalmetor.mask.views.WalkthroughTooltip;

/**
 * Fragment responsible for displaying and managing walkthrough tooltips.
 */
public class WalkthroughTooltipDialogFragment extends DialogFragment {

    private FeatureHighlight mFeatureHighlight;
    private WalkthroughCoordinator mCoordinator;

    private WalkthroughTooltip mWalkthroughTooltip;

    private final String INSTANCE_FEATURE_HIGHLIGHT = "feature_highlight";

    /**
     * -1 means no slide is shown yet, so the first forward step moves to slide 0.
     */
    private int mCurrentTooltipIndex = -1;

    /**
     * Makes beginWalkthrough run once per instance, whether it is called explicitly or from
     * onStart.
     */
    boolean mWalkthroughStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches cannot close the dialog, so only the close button or finishing
        // the slides ends the walkthrough.
        setCancelable(false);
        if (savedInstanceState != null) {
            // Only the highlight is restored. A recreated fragment needs setCoordinator again
            // before onStart.
            mFeatureHighlight = (FeatureHighlight) savedInstanceState.getSerializable(INSTANCE_FEATURE_HIGHLIGHT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the activity is embedded in a parent activity, the dialog is built on the parent's
        // context.
        Activity parent = getActivity().getParent() != null ? getActivity().getParent() : getActivity();

        Dialog walkthroughDialog = new Dialog(parent, R.style.NonFloatingDimDisabledFullscreenDialog);
        // Must happen here, because createAndInitDialogView assigns mWalkthroughTooltip, which
        // every scene call uses.
        walkthroughDialog.setContentView(createAndInitDialogView(parent));
        return walkthroughDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(INSTANCE_FEATURE_HIGHLIGHT, mFeatureHighlight);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mWalkthroughStarted) {
            beginWalkthrough();
        }
    }

    private View createAndInitDialogView(final Context context) {
        View view = View.inflate(context, R.layout.dialog_tooltip_walkthrough, null);

        mWalkthroughTooltip = (WalkthroughTooltip) view.findViewById(R.id.walkthrough_tooltip);
        mWalkthroughTooltip.findViewById(R.id.bttn_positive).setOnClickListener((View v) -> moveTutorialForward());
        mWalkthroughTooltip.findViewById(R.id.bttn_negative).setOnClickListener((View v) -> moveTutorialBackward());
        mWalkthroughTooltip.findViewById(R.id.ex).setOnClickListener((View v) -> abort());

        return view;
    }

    public void setFeatureHighlight(FeatureHighlight featureHighlight) {
        mFeatureHighlight = featureHighlight;
    }

    public FeatureHighlight getFeatureHighlight() {
        return mFeatureHighlight;
    }

    public void setCoordinator(WalkthroughCoordinator coordinator) {
        mCoordinator = coordinator;
    }

    public void beginWalkthrough() {
        beginWalkthrough(0L);
    }

    /**
     * A null delay shows the first slide at once on the calling thread. Any non-null delay,
     * including the 0L from the no-argument overload, posts to the main looper, so the slide
     * appears on a later main-loop turn.
     */
    public void beginWalkthrough(Long showWalkthroughDelay) {
        if (mWalkthroughStarted) {
            return;
        }

        mWalkthroughStarted = true;

        // The coordinator is prepared before any slide is requested.
        mCoordinator.prepareForDisplay();

        if (showWalkthroughDelay == null) {
            moveTutorialForward();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> moveTutorialForward(), showWalkthroughDelay);
        }
    }

    private void moveTutorialBackward() {
        // On slide 0 this gives -1, which performSceneTransition rejects, so Back on the first
        // slide does nothing.
        int index = mCurrentTooltipIndex - 1;
        performSceneTransition(index);
    }

    private void moveTutorialForward() {
        // With 3 slides, from index 2 the check 3 < 3 fails, so Forward on the last slide ends the
        // walkthrough.
        if (mCurrentTooltipIndex + 1 < mCoordinator.getNumberOfSlides()) {
            int index = mCurrentTooltipIndex + 1;
            performSceneTransition(index);
        } else {
            endWalkthrough();
        }
    }

    private void performSceneTransition(final int index) {
        if (index < 0 || index >= mCoordinator.getNumberOfSlides()) {
            return;
        }

        // On the first transition -1 is passed as the "from" index, and there is no scene to
        // clear.
        if (mCurrentTooltipIndex == -1) {
            // There is no current slide, so just do the display transition.
            mCoordinator.prepareBackgroundForTransition(mCurrentTooltipIndex, index, () -> {
                mCurrentTooltipIndex = index;
                mCoordinator.prepareUpcomingScene(mWalkthroughTooltip, mCurrentTooltipIndex,
                        () -> mCoordinator.showScene(mWalkthroughTooltip, mCurrentTooltipIndex, null));
            });
        } else {
            // There is a current slide, so clear it first and then show the upcoming one.
            mCoordinator.clearScene(mWalkthroughTooltip, mCurrentTooltipIndex, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // The index is still the old slide here, so the background transition gets the
                    // old and new indexes.
                    mCoordinator.prepareBackgroundForTransition(mCurrentTooltipIndex, index, () -> {
                        // The index changes only after the background is ready, so the scene calls
                        // below use the new slide.
                        mCurrentTooltipIndex = index;
                        mCoordinator.prepareUpcomingScene(mWalkthroughTooltip, mCurrentTooltipIndex,
                                () -> mCoordinator.showScene(mWalkthroughTooltip, mCurrentTooltipIndex, null));
                    });
                }
            });
        }
    }

    public void abort() {
        // The coordinator sees the abort first, then the normal ending path runs.
        mCoordinator.handleAbruptDismissal();
        endWalkthrough();
    }

    private void endWalkthrough() {
        // Without a dialog there is no scene to animate out, so dismissal happens immediately.
        if (getDialog() == null) {
            performDismissal();
        } else {
            mCoordinator.clearScene(mWalkthroughTooltip, mCurrentTooltipIndex, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    performDismissal();
                }
            });
        }
    }

    private void performDismissal() {
        WalkthroughManager.getInstance().markAsDismissing();

        mCoordinator.prepareForDismissal();

        if (WalkthroughManager.getInstance().isAnyWalkthroughActive()) {
            // A walkthrough is still active, so let the manager end it.
            WalkthroughManager.getInstance().endWalkthrough();
        } else {
            // No walkthroughs queued or being displayed.
            dismiss();
        }
    }

}
