/*
 * A process-wide singleton that tracks at most one active walkthrough dialog and passes scene
 * preparation between its coordinator and a WalkthroughSceneSynchronizer. A transition request
 * records a pending key made of identifier and scene index, hands the work to the current
 * synchronizer, and waits. interfacePrepared later matches that key and calls the stored listener,
 * either at once or after a delay. Synchronizers can be scheduled to take over at given scene
 * indices. Ending the walkthrough dismisses the dialog, clears all state and broadcasts an end
 * message.
 */
package com.jalmetor.mask.guide;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;

import java.util.Collections;
import java.util.List;

public class WalkthroughManager {

    private static final WalkthroughManager ourInstance = new WalkthroughManager();

    public static WalkthroughManager getInstance() {
        return ourInstance;
    }

    /**
     * Also used as the fragment tag, which lets restoreMainTooltipWalkthrough find the dialog
     * again.
     */
    public static String MAIN_TOOLTIP = "main_tooltip_walkthrough_dialog";

    private String mActiveWalkthroughIdentifier;
    private DialogFragment mActiveWalkthroughDialog;

    private WalkthroughSceneSynchronizer mSceneSynchronizer;
    /**
     * Maps a scene index to the synchronizer that takes over when that index is prepared. The swap
     * persists for later scenes.
     */
    private SparseArray<WalkthroughSceneSynchronizer> mSynchronizerTransitionScheduler = new SparseArray<>();

    private String mPreparationSceneKey;
    private WalkthroughCoordinator.PreparationListener mPreparationListener;

    private boolean mDismissing;

    private WalkthroughManager() {
    }

    public boolean startMainTooltipWalkthrough(FragmentManager fm, WalkthroughSceneSynchronizer synchronizer) {
        // Only one walkthrough can run at a time; if one is active, this returns false and shows
        // nothing.
        if (mActiveWalkthroughDialog != null) {
            return false;
        }
        mActiveWalkthroughIdentifier = MAIN_TOOLTIP;
        WalkthroughTooltipDialogFragment walkthroughDialogFragment = new WalkthroughTooltipDialogFragment();
        walkthroughDialogFragment.setCoordinator(new MainTooltipWalkthroughCoordinator());
        walkthroughDialogFragment.show(fm, mActiveWalkthroughIdentifier);
        mActiveWalkthroughDialog = walkthroughDialogFragment;
        mSceneSynchronizer = synchronizer;

        // The new walkthrough starts with the dismissing flag cleared.
        mDismissing = false;
        return true;
    }

    public boolean restoreMainTooltipWalkthrough(FragmentManager fm, WalkthroughSceneSynchronizer synchronizer) {
        // Finds a fragment already shown under the main tag, then attaches a fresh coordinator and
        // the given synchronizer. Unlike start, this leaves the dismissing flag as it is.
        WalkthroughTooltipDialogFragment dialog = (WalkthroughTooltipDialogFragment) fm.findFragmentByTag(MAIN_TOOLTIP);
        if (dialog == null) {
            return false;
        }
        mActiveWalkthroughIdentifier = MAIN_TOOLTIP;
        dialog.setCoordinator(new MainTooltipWalkthroughCoordinator());
        mActiveWalkthroughDialog = dialog;
        mSceneSynchronizer = synchronizer;
        return true;
    }

    public void scheduleSynchronizerChange(int upcomingScene, WalkthroughSceneSynchronizer synchronizer) {
        // Ignored when no dialog is active. A later call for the same index replaces the earlier
        // synchronizer.
        if (!isWalkthroughActive(mActiveWalkthroughIdentifier)) {
            return;
        }
        mSynchronizerTransitionScheduler.put(upcomingScene, synchronizer);
    }

    public boolean isAnyWalkthroughActive() {
        return mActiveWalkthroughDialog != null;
    }

    public boolean isWalkthroughActive(String dialogIdentifier) {
        return isWalkthroughActive(dialogIdentifier, false);
    }

    public boolean isWalkthroughActive(String dialogIdentifier, boolean includeRequiredWalkthrough) {
        // With includeRequiredWalkthrough, this is also true while the stored preference says the
        // main tour has not been shown, even when no dialog is open.
        return (mActiveWalkthroughDialog != null && dialogIdentifier.equals(mActiveWalkthroughIdentifier)) ||
                (includeRequiredWalkthrough && !Application.get().getPreferences().getBoolean("main_tooltip_walkthrough_tour_shown", false));
    }


    public void prepareInterfaceForTransition(WalkthroughCoordinator coordinator, int upcomingIndex, WalkthroughCoordinator.PreparationListener listener) {
        // Only one preparation may be pending. A request made before the previous listener fires
        // is dropped, and its listener is never called.
        if (mPreparationListener != null) {
            return;
        }
        mPreparationListener = listener;
        transitionSynchronizerIfNecessary(upcomingIndex);
        // The key and listener are stored before prepareScene, so a synchronizer that calls
        // interfacePrepared during that call already finds a match. Example key:
        // main_tooltip_walkthrough_dialog:2.
        mPreparationSceneKey = createDialogSceneKey(mActiveWalkthroughIdentifier, upcomingIndex);
        mSceneSynchronizer.prepareScene(coordinator, upcomingIndex);
    }

    private void transitionSynchronizerIfNecessary(int upcomingIndex) {
        WalkthroughSceneSynchronizer synchronizer = mSynchronizerTransitionScheduler.get(upcomingIndex);
        // A scheduled synchronizer replaces the current one; if none is scheduled for this index,
        // the current one stays.
        mSceneSynchronizer = synchronizer == null ? mSceneSynchronizer : synchronizer;
    }

    public WalkthroughSceneSynchronizer getSceneSynchronizer() {
        return mSceneSynchronizer;
    }

    public void interfacePrepared(String dialogIdentifier, int upcomingIndex) {
        interfacePrepared(dialogIdentifier, upcomingIndex, 0);
    }

    public void interfacePrepared(String dialogIdentifier, int upcomingIndex, long delay) {
        interfacePrepared(dialogIdentifier, Collections.singletonList(upcomingIndex), delay);
    }

    /**
     * Only the first index whose key matches the pending one counts. Indices that do not match are
     * ignored, so stale reports do nothing.
     */
    public void interfacePrepared(String dialogIdentifier, List<Integer> sequentialUpcomingIndices, long delay) {
        for (int i = 0; i < sequentialUpcomingIndices.size(); i++) {
            String dialogSceneKey = createDialogSceneKey(dialogIdentifier, sequentialUpcomingIndices.get(i));
            if (dialogSceneKey.equals(mPreparationSceneKey)) {
                if (delay == 0) {
                    notifyPrepartionListener();
                } else {
                    // The delayed notice is posted on the main thread and checks the listener
                    // again when it runs, so a reset in between makes it do nothing.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyPrepartionListener(), delay);
                }
                return;
            }
        }
    }

    private void notifyPrepartionListener() {
        if (mPreparationListener != null) {
            // The listener runs before the fields are cleared, so a new preparation requested from
            // inside it is dropped as still pending.
            mPreparationListener.onPreparationComplete();
            mPreparationSceneKey = null;
            mPreparationListener = null;
        }
    }

    public void markAsDismissing() {
        if (mActiveWalkthroughDialog != null) {
            mDismissing = true;
        }
    }

    public boolean isDismissing() {
        return mDismissing;
    }

    public void endWalkthrough() {
        if (mActiveWalkthroughDialog != null) {
            // Set before dismiss so that code reached during dismissal sees isDismissing() as
            // true; reset then sets it back to false.
            mDismissing = true;
            // Dismiss is skipped when the fragment has no dialog, but state is cleared and the end
            // message is sent either way.
            if (mActiveWalkthroughDialog.getDialog() != null) {
                mActiveWalkthroughDialog.dismiss();
            }
            reset();
            ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_WALKTHROUGH_ENDED));
        }
    }

    public void abortWalkthrough(String dialogIdentifier) {
        if (!isWalkthroughActive(dialogIdentifier)) {
            return;
        }
        // Only the main tooltip has an abort path; other identifiers return without effect.
        if (MAIN_TOOLTIP.equals(dialogIdentifier) && mActiveWalkthroughDialog instanceof WalkthroughTooltipDialogFragment) {
            WalkthroughTooltipDialogFragment walkthroughDialogFragment =
                    (WalkthroughTooltipDialogFragment) mActiveWalkthroughDialog;
            walkthroughDialogFragment.abort();
        }
    }

    private void reset() {
        mActiveWalkthroughIdentifier = null;
        mActiveWalkthroughDialog = null;
        mSceneSynchronizer = null;
        mSynchronizerTransitionScheduler.clear();
        mPreparationSceneKey = null;
        mPreparationListener = null;
        mDismissing = false;
    }

    private String createDialogSceneKey(String identifier, int sceneIndex) {
        // For example, main_tooltip_walkthrough_dialog and 0 give
        // main_tooltip_walkthrough_dialog:0.
        return identifier + ":" + sceneIndex;
    }
}
