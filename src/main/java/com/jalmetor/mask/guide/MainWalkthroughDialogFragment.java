/*
 * Runs a full-screen walkthrough dialog that cannot be cancelled, and steps through slides
 * supplied by a WalkthroughCoordinator, which must be set before beginWalkthrough. Two scene views
 * take turns: even indices use scene one and odd indices use scene two, so one scene can leave
 * while the other is prepared. Each step chains callbacks in order: background preparation, scene
 * preparation, an optional blur of the activity behind, showing the scene, and animating the
 * background's oval path toward the coordinator's rectangles. A shared flag blocks taps while a
 * step runs. A tap past the last slide, or any long press, ends the walkthrough through the
 * coordinator's dismissal hooks.
 */
package com.jalmetor.mask.guide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

import com.jalmetor.mask.R;
import com.jalmetor.mask.util.media.BlurUtil;
import com.jalmetor.mask.views.MainWalkthroughBackgroundView;

public class MainWalkthroughDialogFragment extends DialogFragment{

    private MainWalkthroughBackgroundView mBackgroundView;
    private View mSceneOne, mSceneTwo;

    private MainWalkthroughCoordinator mCoordinator;

    /**
     * Index of the slide on screen. It is -1 until the first transition completes, and it only
     * advances, by one, inside the preparation callbacks.
     */
    private int mCurrentIndex = -1;
    /**
     * Starts true so taps are ignored until the first scene has finished showing. It is set true
     * at the start of each transition and false when showScene's listener reports the end.
     */
    boolean mIsPerformingSceneTransition = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot close the dialog; only the tap and long-press
        // handlers end it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the host activity is embedded in a parent activity, the dialog is built on the
        // parent instead.
        Activity activity = getActivity().getParent() != null ? getActivity().getParent() : getActivity();
        Dialog dialog = new Dialog(activity,
                R.style.NonFloatingDimDisabledFullscreenDialog);
        dialog.setContentView(createAndInitDialogView(activity));
        return dialog;
    }

    private View createAndInitDialogView(Context context) {
        View walkthroughView = View.inflate(context, R.layout.main_walkthrough, null);

        // Setup the layout.
        walkthroughView.setOnClickListener((view) -> {
            this.onWalkthroughClicked(view);
        });
        // Returning true consumes the long press, so the click listener does not also fire.
        walkthroughView.setOnLongClickListener((view) -> {
            this.onWalkthroughLongPressed(view);
            return true;
        });
        mBackgroundView = (MainWalkthroughBackgroundView) walkthroughView.findViewById(R.id.background);
        mSceneOne = walkthroughView.findViewById(R.id.scene_one);
        mSceneTwo = walkthroughView.findViewById(R.id.scene_two);

        // Finally, return the created view.
        return walkthroughView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void setCoordinator(MainWalkthroughCoordinator coordinator) {
        mCoordinator = coordinator;
    }

    /**
     * prepareForDisplay runs once, before the first transition, which starts from index -1.
     */
    public void beginWalkthrough() {
        mCoordinator.prepareForDisplay();
        performSceneTransition();
    }

    /**
     * Java keeps the sign of the remainder, so at index -1 the result is -1 and scene two is
     * returned, while indices 0, 2 and 4 give scene one.
     */
    public View getCurrentScene() {
        return mCurrentIndex % 2 == 0 ? mSceneOne : mSceneTwo;
    }

    private void performSceneTransition() {
        // A non-negative index means a scene is on screen, so it is cleared before the next one
        // comes in; index -1 takes the first-display branch below.
        if (mCurrentIndex >= 0) {
            // Clear out the current scene.
            Pair<RectF, RectF> backgroundPath = mCoordinator.createPeekOvalRectForScene(getCurrentScene(),
                    mCurrentIndex);
            // A null pair animates the background to null rectangles, meaning no outlined region,
            // over 200 ms.
            if (backgroundPath == null) {
                mBackgroundView.animatePath(null, null, 200L);
            } else {
                // The pair is applied as second then first here, while the entering scene later
                // uses first then second, so the outline runs backwards as the scene leaves.
                mBackgroundView.animatePath(backgroundPath.second, backgroundPath.first,
                        200L);
            }
            mIsPerformingSceneTransition = true;
            mCoordinator.clearScene(getCurrentScene(), mCurrentIndex, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The old scene is hidden after its clear animation ends but before the index
                    // moves, so getCurrentScene still returns the old view here.
                    getCurrentScene().setVisibility(View.INVISIBLE);
                    mCoordinator.prepareBackgroundForTransition(mCurrentIndex, mCurrentIndex + 1,
                            new WalkthroughCoordinator.PreparationListener() {
                                @Override
                                public void onPreparationComplete() {
                                    // Advancing flips getCurrentScene to the other view, so every
                                    // later call in this callback refers to the new scene.
                                    mCurrentIndex++;
                                    getCurrentScene().setVisibility(View.VISIBLE);
                                    mCoordinator.prepareUpcomingScene(getCurrentScene(), mCurrentIndex, null);

                                    requestBlurredBackground();
                                    // The new scene starts fully transparent and fades in.
                                    // showScene and the forward path animation begin only once the
                                    // fade ends.
                                    getCurrentScene().setAlpha(0.0f);
                                    getCurrentScene().animate().alpha(1.0f)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    mCoordinator.showScene(getCurrentScene(), mCurrentIndex, new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            super.onAnimationEnd(animation);
                                                            // Taps are accepted again only here, after the
                                                            // coordinator's show animation reports its end.
                                                            mIsPerformingSceneTransition = false;
                                                        }

                                                    });
                                                    // The path is recomputed for the new scene and
                                                    // index, then animated forward as first then second.
                                                    Pair<RectF, RectF> backgroundPath = mCoordinator.createPeekOvalRectForScene(getCurrentScene(), mCurrentIndex);
                                                    mBackgroundView.animatePath(backgroundPath == null ? null : backgroundPath.first,
                                                            backgroundPath != null ? backgroundPath.second : null,
                                                            200L);
                                                }
                                            });
                                }
                            });
                }
            });
        } else {
            // On first display there is no scene to clear, so preparation goes straight from index
            // -1 to 0.
            mIsPerformingSceneTransition = true;
            mCoordinator.prepareBackgroundForTransition(mCurrentIndex, mCurrentIndex + 1, new WalkthroughCoordinator.PreparationListener() {
                @Override
                public void onPreparationComplete() {
                    mCurrentIndex++;
                    mCoordinator.prepareUpcomingScene(getCurrentScene(), mCurrentIndex, null);

                    requestBlurredBackground();
                    // Unlike later steps, there is no alpha fade here; showScene alone brings the
                    // first scene in.
                    mCoordinator.showScene(getCurrentScene(), mCurrentIndex, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mIsPerformingSceneTransition = false;
                        }
                    });
                    final View currentScene = getCurrentScene();
                    // The outline is computed after the next layout pass, once the prepared scene
                    // has been laid out. The listener removes itself so this runs only once.
                    currentScene.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    	@Override
                    	public void onGlobalLayout() {
                    		currentScene.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    		Pair<RectF, RectF> backgroundPath = mCoordinator.createPeekOvalRectForScene(currentScene, mCurrentIndex);
                            // Here a null pair skips the path animation altogether, whereas the
                            // other branch animates to null rectangles.
                            if (backgroundPath != null) {
                                mBackgroundView.animatePath(backgroundPath == null ? null : backgroundPath.first, backgroundPath != null ? backgroundPath.second : null,
                                          200L);
                            }
                    	}
                    });
                }
            });
        }
    }

    public void onWalkthroughClicked(View v) {
        // Taps made during a transition are dropped, not queued.
        if (mIsPerformingSceneTransition) {
            return;
        }

        // Example: with 3 slides, taps at index 0 and 1 advance and a tap at index 2 ends the
        // walkthrough; with 1 slide, the first accepted tap ends it.
        if (mCurrentIndex < mCoordinator.getNumberOfSlides() - 1) {
            performSceneTransition();
        } else {
            endWalkthrough();
        }
    }

    /**
     * A long press ends the walkthrough even mid-transition, since the transition flag is not
     * checked. handleAbruptDismissal runs before the regular dismissal hook.
     */
    public void onWalkthroughLongPressed(View v) {
        mCoordinator.handleAbruptDismissal();
        endWalkthrough();
    }

    private void endWalkthrough() {
        mCoordinator.prepareForDismissal();
        dismiss();
    }

    private void requestBlurredBackground() {
        // If we support blurring, shoot off a background request image.
        if (!mCoordinator.shouldRequestBlurredBackground(mCurrentIndex)) {
            return;
        }
        // Posting to the decor view defers the capture to a later main-thread message, after the
        // current callback has returned.
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Render out the image and blur it in the view over the background.
                BlurUtil.createUnderlyingBlurredActivityImage(getActivity(), mBackgroundView,
                        8, null);
            }
        });
    }
}
