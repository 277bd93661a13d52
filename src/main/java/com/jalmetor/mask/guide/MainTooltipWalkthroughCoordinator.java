/*
 * Runs a seven-scene tooltip tour of the main screen on top of seeded local data, then restores
 * the previous state when the tour ends. prepareForDisplay pauses location updates and seeds a
 * walkthrough place, two chat posts and a channel into the fields. For each step,
 * prepareBackgroundForTransition adjusts the selected chatroom channel and hands off to
 * WalkthroughManager. prepareUpcomingScene then fills the tooltip text, positions it against the
 * highlighted area and shrinks it to zero scale, and showScene and clearScene animate that scale.
 * prepareForDismissal deletes the seeded records and reads fields that only populateForWalkthrough
 * sets, so it must come after prepareForDisplay.
 */
package com.jalmetor.mask.guide;

import android.animation.Animator;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.ChannelQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceManager;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.TransferStatus;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.views.WalkthroughTooltip;

public class MainTooltipWalkthroughCoordinator implements WalkthroughCoordinator {
    /**
     * Negative global ids for the two seeded posts; RESPONSE_MESSAGE_ID is also stored as the
     * walkthrough channel's last message id.
     */
    public static final long INITIAL_MESSAGE_ID = -1;
    public static final long RESPONSE_MESSAGE_ID = -2;

    /**
     * Scene indices double as indexes into the title and instruction arrays, so entry order in
     * those arrays must follow these values.
     */
    public static final int SCENE_INDEX_BE_SOCIAL = 0;
    public static final int SCENE_INDEX_BE_ADVENTUROUS = 1;
    public static final int SCENE_INDEX_BE_AROUND = 2;
    public static final int SCENE_INDEX_BE_KNOWLEDGEABLE = 3;
    public static final int SCENE_INDEX_BE_HEARD = 4;
    public static final int SCENE_INDEX_BE_SEEN = 5;
    public static final int SCENE_INDEX_BE_NICE = 6;

    /**
     * The scene count comes from the instructions array, and the titles array is indexed by the
     * same scene index, so it needs at least as many entries or setCurrentTooltipContent throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] mWalkthroughTitles = Application.get().getResources().getStringArray(R.array.main_tooltip_walkthrough_titles);
    private String[] mWalkthroughInstructions = Application.get().getResources().getStringArray(R.array.main_tooltip_walkthrough_instructions);

    /**
     * These fields are set in populateForWalkthrough and read on dismissal and on the forward move
     * into the BE_HEARD scene; they stay null until prepareForDisplay has run.
     */
    private TempCheckIn mWalkthroughPlace;
    private TempCheckIn mPreviouslySelectedPlace;
    private Channel mWalkthroughChannel;
    private AnonymousPostItem mInitialPostItem;
    private AnonymousPostItem mResponsePostItem;

    @Override
    public void prepareForDisplay() {
        // Updates are paused before the walkthrough check-in and resumed in prepareForDismissal.
        LocationUpdater.getInstance().pauseLocationUpdates();
        populateForWalkthrough();
    }

    @Override
    public int getNumberOfSlides() {
        return mWalkthroughInstructions.length;
    }

    @Override
    public Pair<RectF, RectF> createPeekOvalRectForScene(View sceneBackgroundView, int sceneIndex) {
        // Returns null for every scene, so no pair of peek rectangles is ever supplied.
        return null;
    }

    @Override
    public void prepareBackgroundForTransition(int fromSceneIndex, int toSceneIndex, PreparationListener preparationListener) {
        // The channel change depends on direction: forward means fromSceneIndex is below
        // toSceneIndex, backward means it is above.
        switch (toSceneIndex) {
            case SCENE_INDEX_BE_SOCIAL:
                if (fromSceneIndex < toSceneIndex) {
                    // Since toSceneIndex is 0 here, this runs only when fromSceneIndex is
                    // negative.
                    ChatroomChannelCoordinator.getInstance().forceDefaultChannel();
                }
                break;
            case SCENE_INDEX_BE_ADVENTUROUS:
                break;
            case SCENE_INDEX_BE_AROUND:
                break;
            case SCENE_INDEX_BE_KNOWLEDGEABLE:
                if (fromSceneIndex > toSceneIndex) {
                    // Going back from BE_HEARD undoes the walkthrough channel selection made when
                    // that scene was entered going forward.
                    ChatroomChannelCoordinator.getInstance().forceDefaultChannel();
                }
                break;
            case SCENE_INDEX_BE_HEARD:
                if (fromSceneIndex < toSceneIndex) {
                    // Selects the seeded channel, wrapped in a TempChannel, so mWalkthroughChannel
                    // must already be populated.
                    ChatroomChannelCoordinator.getInstance().setSelectedChannel(new TempChannel(mWalkthroughChannel));
                }
                break;
            case SCENE_INDEX_BE_SEEN:
                break;
            case SCENE_INDEX_BE_NICE:
                break;
        }

        // Runs after the channel change, and the listener is passed on so WalkthroughManager
        // reports completion.
        WalkthroughManager.getInstance().prepareInterfaceForTransition(this, toSceneIndex, preparationListener);
    }

    @Override
    public void prepareUpcomingScene(View sceneView, int toIndex, PreparationListener preparationListener) {
        // Set initial layout attributes
        WalkthroughTooltip tooltip = (WalkthroughTooltip) sceneView;
        // Text is set before any measure call below, so the measured height includes the new title
        // and instructions.
        setCurrentTooltipContent(tooltip, toIndex);

        // Resets the rules and margins a previous scene may have left, so each case starts from a
        // start-aligned tooltip with zero margins and changes only what it needs.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tooltip.getLayoutParams();
        layoutParams.topMargin = 0;
        layoutParams.setMarginStart(0);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.setMarginEnd(0);

        // Every case subtracts the parent's on-screen y from this rect's top or bottom, so its
        // vertical values are treated as screen coordinates.
        Rect targetRect = WalkthroughManager.getInstance().getSceneSynchronizer().findHighlightedArea(this, toIndex);

        // We need to know the width & height to properly position the tooltip
        // and need to lay out the view to determine this
        tooltip.setVisibility(View.VISIBLE);
        // Caps the measured width at the layout width; height is measured UNSPECIFIED so the full
        // text height is known.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.AT_MOST);

        // Filled by getLocationOnScreen; only index 1, the parent's y, is used to turn screen y
        // into a top margin.
        int[] locationOnScreenCoordinates = new int[2];

        // Arrow position 2 is the bottom arrow, 0 the top arrow
        switch (toIndex) {
            // End-aligned cases pass false to configureArrowForDisplay and start-aligned ones pass
            // true; the arrow offset for end-aligned cases is measured from the tooltip's right
            // edge.
            case SCENE_INDEX_BE_SOCIAL:
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.setMarginEnd((int) Util.dpToPx(10));

                // Distance from the tooltip's right edge to the target's center, less half an
                // arrow. Example with 10dp as 30px, parent width 1080, target centerX 900 and
                // arrow width 40: 1080 - 30 - 900 - 20 = 130.
                int tooltipArchCenterX = ((View) sceneView.getParent()).getWidth() - (int) Util.dpToPx(10) - targetRect.centerX() - tooltip.getArrowBottom().getWidth() / 2;
                tooltip.configureArrowForDisplay(2, tooltipArchCenterX, false);

                // Measuring must come before the top margin, because the tooltip sits above the
                // target and its height is subtracted.
                tooltip.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                ((View) sceneView.getParent()).getLocationOnScreen(locationOnScreenCoordinates);
                // Places the tooltip's bottom 5dp above the target's top, converted into the
                // parent's coordinates.
                layoutParams.topMargin = targetRect.top - locationOnScreenCoordinates[1] - tooltip.getMeasuredHeight() - (int) Util.dpToPx(5);

                // Turns the right-based arrow offset back into an x from the left so scaling grows
                // from the arrow. Continuing the example with measured width 600: 600 - 130 - 20 =
                // 450.
                tooltip.setPivotX(tooltip.getMeasuredWidth() - tooltipArchCenterX - tooltip.getArrowTop().getWidth() / 2);
                // Pivot at the bottom edge, where the bottom arrow sits.
                tooltip.setPivotY(tooltip.getMeasuredHeight());
                break;
            case SCENE_INDEX_BE_ADVENTUROUS:
                // Same right-based offset as BE_SOCIAL, but with a 50dp end margin and the top
                // arrow.
                tooltipArchCenterX = ((View) sceneView.getParent()).getWidth() - (int) Util.dpToPx(50) - targetRect.centerX() - tooltip.getArrowTop().getWidth() / 2;
                tooltip.configureArrowForDisplay(0, tooltipArchCenterX, false);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.setMarginEnd((int) Util.dpToPx(50));
                ((View) sceneView.getParent()).getLocationOnScreen(locationOnScreenCoordinates);
                // The tooltip's top starts 5dp above the target's bottom; because this does not
                // depend on height, measuring can come afterwards.
                layoutParams.topMargin = (int) (targetRect.bottom - locationOnScreenCoordinates[1] - Util.dpToPx(5));

                tooltip.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                tooltip.setPivotX(tooltip.getMeasuredWidth() - tooltipArchCenterX - tooltip.getArrowTop().getWidth() / 2);
                tooltip.setPivotY(0);
                break;
            case SCENE_INDEX_BE_AROUND:
                // Configure left end of arrow
                tooltipArchCenterX = targetRect.left - (int) Util.dpToPx(10);
                tooltip.configureArrowForDisplay(0, tooltipArchCenterX, true);
                layoutParams.setMarginStart((int) Util.dpToPx(10));
                ((View) sceneView.getParent()).getLocationOnScreen(locationOnScreenCoordinates);
                // Unlike the other top-arrow cases, this one adds the 5dp, leaving a gap below the
                // target.
                layoutParams.topMargin = (int) (targetRect.bottom - locationOnScreenCoordinates[1] + Util.dpToPx(5));

                tooltip.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                // Pivot at the arrow's center, measured from the left because the tooltip is
                // start-aligned.
                tooltip.setPivotX(tooltipArchCenterX + tooltip.getArrowTop().getWidth() / 2);
                tooltip.setPivotY(0);
                break;
            case SCENE_INDEX_BE_KNOWLEDGEABLE:
                // Same right-based arrow offset as the other end-aligned cases, with a 5dp end
                // margin.
                tooltipArchCenterX = ((View) sceneView.getParent()).getWidth() - (int) Util.dpToPx(5) - targetRect.centerX() - tooltip.getArrowTop().getWidth() / 2;
                tooltip.configureArrowForDisplay(0, tooltipArchCenterX, false);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.setMarginEnd((int) Util.dpToPx(5));
                ((View) sceneView.getParent()).getLocationOnScreen(locationOnScreenCoordinates);
                layoutParams.topMargin = (int) (targetRect.bottom - locationOnScreenCoordinates[1] - Util.dpToPx(5));

                tooltip.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                tooltip.setPivotX(tooltip.getMeasuredWidth() - tooltipArchCenterX - tooltip.getArrowTop().getWidth() / 2);
                tooltip.setPivotY(0);
                break;
            case SCENE_INDEX_BE_HEARD:
                // A fixed 30dp offset from the start edge; only targetRect.top is used here, for
                // the vertical position.
                tooltipArchCenterX = (int) Util.dpToPx(30);
                tooltip.configureArrowForDisplay(2, tooltipArchCenterX, true);
                layoutParams.setMarginStart((int) Util.dpToPx(15));

                tooltip.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                ((View) sceneView.getParent()).getLocationOnScreen(locationOnScreenCoordinates);
                // Places the tooltip's bottom directly on the target's top, with no extra gap.
                layoutParams.topMargin = targetRect.top - locationOnScreenCoordinates[1] - tooltip.getMeasuredHeight();

                tooltip.setPivotX(tooltipArchCenterX + tooltip.getArrowBottom().getWidth() / 2);
                tooltip.setPivotY(tooltip.getMeasuredHeight());
                break;
            case SCENE_INDEX_BE_SEEN:
                // Centers the arrow on the target, measured from the 10dp start margin.
                tooltipArchCenterX = targetRect.centerX() - (int) Util.dpToPx(10) - tooltip.getArrowTop().getWidth() / 2;
                tooltip.configureArrowForDisplay(0, tooltipArchCenterX, true);
                layoutParams.setMarginStart((int) Util.dpToPx(10));

                tooltip.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                ((View) sceneView.getParent()).getLocationOnScreen(locationOnScreenCoordinates);
                // Top overlaps the target's bottom by 5dp, the same as the other end-aligned
                // top-arrow cases.
                layoutParams.topMargin = targetRect.bottom - locationOnScreenCoordinates[1] - (int) Util.dpToPx(5);

                tooltip.setPivotX(tooltipArchCenterX + tooltip.getArrowTop().getWidth() / 2);
                tooltip.setPivotY(0);
                break;
            case SCENE_INDEX_BE_NICE: {
                // Right-based offset with a 15dp end margin, matching the margin set just below.
                tooltipArchCenterX = ((View) sceneView.getParent()).getWidth() - (int) Util.dpToPx(15) - targetRect.centerX() - tooltip.getArrowTop().getWidth() / 2;
                tooltip.configureArrowForDisplay(0, tooltipArchCenterX, false);
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.setMarginEnd((int) Util.dpToPx(15));

                tooltip.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                ((View) sceneView.getParent()).getLocationOnScreen(locationOnScreenCoordinates);
                layoutParams.topMargin = targetRect.bottom - locationOnScreenCoordinates[1] - (int) Util.dpToPx(5);

                tooltip.setPivotX(tooltip.getMeasuredWidth() - tooltipArchCenterX - tooltip.getArrowTop().getWidth() / 2);
                tooltip.setPivotY(0);
                break;
            }
        }

        // Scaled to 0 for transition
        sceneView.setScaleX(0);
        sceneView.setScaleY(0);
        sceneView.setLayoutParams(layoutParams);
        // requestLayout is posted so the new layout params are applied on a later pass rather than
        // during the current call.
        sceneView.post(() -> sceneView.requestLayout());
        // Completion is posted to the main looper, so the listener runs on a later main-thread
        // turn, after this method has returned.
        new Handler(Looper.getMainLooper()).post(() -> preparationListener.onPreparationComplete());
    }

    private void setCurrentTooltipContent(WalkthroughTooltip tooltip, int toIndex) {
        tooltip.setTitle(mWalkthroughTitles[toIndex]);
        setInstructions(tooltip, mWalkthroughInstructions[toIndex], toIndex);
    }

    /**
     * Index 0 always takes the first-tooltip form, even when there is only one instruction; the
     * last index takes the final form and every other index the intermediate form.
     */
    private void setInstructions(WalkthroughTooltip tooltip, String instructions, int stepIndex) {
        if (stepIndex == 0) {
            tooltip.setFirstTooltip(instructions);
        } else if (stepIndex == mWalkthroughInstructions.length - 1) {
            tooltip.setFinalTooltip(instructions);
        } else {
            tooltip.setIntermediateTooltip(instructions);
        }
    }

    @Override
    public void showScene(View sceneView, int sceneIndex, Animator.AnimatorListener animatorListener) {
        // The system short animation time keeps the show and clear animations the same length.
        long duration = sceneView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        sceneView.animate()
                .setDuration(duration)
                .scaleX(1)
                .scaleY(1)
                .setListener(null);
    }

    @Override
    public void clearScene(View sceneView, int sceneIndex, Animator.AnimatorListener animatorListener) {
        long duration = sceneView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The caller's listener is attached here, so it learns when the shrink animation ends.
        sceneView.animate()
                .setDuration(duration)
                .scaleX(0)
                .scaleY(0)
                .setListener(animatorListener);
    }

    @Override
    public void handleAbruptDismissal() {

    }

    @Override
    public void prepareForDismissal() {
        // All three records come from populateForWalkthrough; calling this first throws
        // NullPointerException.
        mWalkthroughChannel.delete();
        mInitialPostItem.delete();
        mResponsePostItem.delete();
        // Resumed before the check below, so areUpdatesAllowed reflects the state after the pause
        // ends.
        LocationUpdater.getInstance().resumeLocationUpdates();
        if (!LocationUpdater.getInstance().areUpdatesAllowed()) { // Without location updates, leave the walkthrough place after the tour
            PlaceManager.getInstance().checkOutIfCheckedIn(mWalkthroughPlace, false, false);
        }
        // Restores the place saved before the walkthrough check-in, then resets the channel the
        // tour may have left selected.
        PlaceManager.getInstance().selectPlace(mPreviouslySelectedPlace);
        ChatroomChannelCoordinator.getInstance().forceDefaultChannel();
        // commit writes synchronously, so both shown flags are persisted before this method
        // returns.
        Application.get().getPreferences().edit()
                .putBoolean("main_tooltip_walkthrough_tour_shown", true)
                .putBoolean("anywhere_tooltip_shown", true)
                .commit();
    }

    private void populateForWalkthrough() {
        // Store previously selected place
        mPreviouslySelectedPlace = PlaceHelper.getSelectedPlace();

        // Set new walkthrough place
        PlaceManager.getInstance().checkIntoWalkthroughPlace(Application.get().getString(R.string.old_town_road));
        // Read after the check-in, so it holds the walkthrough place that the seeded records are
        // attached to.
        mWalkthroughPlace = PlaceHelper.getSelectedPlace();

        // Clear any transferring, failed and temporary anonymous posts.
        QueryTask.build(() -> AnonymousPostItemQueries.Delete.deleteTransferringAndFailedAndTemporaryPosts(true)).run();

        // Delete walkthrough channels to ensure a clean slate.
        QueryTask.build(ChannelQueries.Delete::deleteAllWalkthroughChannels).run();

        // One timestamp for both posts keeps their order fixed: the initial post is dated two
        // minutes back and the response one minute back.
        long time = System.currentTimeMillis();

        mInitialPostItem = new AnonymousPostItem(DatabaseManager.getInstance());
        mInitialPostItem.setGlobalId(INITIAL_MESSAGE_ID);
        mInitialPostItem.setPlaceId(PlaceHelper.getPlaceIdForChat(mWalkthroughPlace));
        mInitialPostItem.setPlaceType(PlaceHelper.getPlaceTypeForChat(mWalkthroughPlace));
        mInitialPostItem.setPlaceName(PlaceHelper.getPlaceNameForChat(mWalkthroughPlace));
        // -1 matches the global id given to the walkthrough channel below.
        mInitialPostItem.setChannelId(-1L);
        // The two seeded senders use distinct ids, -1 and -2, so the posts come from different
        // senders.
        mInitialPostItem.setSenderId(-1);
        mInitialPostItem.setSenderName(Application.get().getString(R.string.visitor_1_title));
        mInitialPostItem.setTheirFlag(3);
        mInitialPostItem.setEntityType(1L);
        mInitialPostItem.setContent(Application.get().getString(R.string.does_anyone_know_where_the_horses_are_question));
        mInitialPostItem.setDate(time - 120000);
        mInitialPostItem.setTransferStatus(TransferStatus.STATUS_VALIDATED.getValue());
        // Saved with a validated transfer status, so the deletion of transferring, failed and
        // temporary posts above does not cover these.
        mInitialPostItem.save();

        mResponsePostItem = new AnonymousPostItem(DatabaseManager.getInstance());
        mResponsePostItem.setGlobalId(RESPONSE_MESSAGE_ID);
        mResponsePostItem.setPlaceId(PlaceHelper.getPlaceIdForChat(mWalkthroughPlace));
        mResponsePostItem.setPlaceType(PlaceHelper.getPlaceTypeForChat(mWalkthroughPlace));
        mResponsePostItem.setPlaceName(PlaceHelper.getPlaceNameForChat(mWalkthroughPlace));
        mResponsePostItem.setChannelId(-1L);
        mResponsePostItem.setSenderId(-2);
        mResponsePostItem.setSenderName(Application.get().getString(R.string.visitor_2_title));
        mResponsePostItem.setTheirFlag(3);
        mResponsePostItem.setEntityType(1L);
        mResponsePostItem.setContent(Application.get().getString(R.string.clearly_in_the_back_loser) + " \ud83d\ude44");
        // Dated 60000 ms back, one minute after the initial post, so it sorts after it.
        mResponsePostItem.setDate(time - 60000);
        mResponsePostItem.setTransferStatus(TransferStatus.STATUS_VALIDATED.getValue());
        mResponsePostItem.save();

        mWalkthroughChannel = new Channel(DatabaseManager.getInstance());
        mWalkthroughChannel.setGlobalId(-1L);
        mWalkthroughChannel.setChannelType(Constants.ChannelType.STANDARD);
        mWalkthroughChannel.setAccessType(Constants.CHANNEL_ACCESS_TYPE_PUBLIC);
        mWalkthroughChannel.setPlaceId(PlaceHelper.getPlaceIdForChat(mWalkthroughPlace));
        mWalkthroughChannel.setPlaceType(PlaceHelper.getPlaceTypeForChat(mWalkthroughPlace));
        mWalkthroughChannel.setPlaceName(PlaceHelper.getPlaceNameForChat(mWalkthroughPlace));
        mWalkthroughChannel.setName(Application.get().getString(R.string.general));
        mWalkthroughChannel.setUserFriendlyName(mWalkthroughChannel.getName());
        // The walkthrough channel is attributed to the current account and marked subscribed.
        mWalkthroughChannel.setCreatorId(AccountManager.getInstance().getEntityId());
        mWalkthroughChannel.setSubscriptionState(Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED);
        mWalkthroughChannel.setLastViewedTime(System.currentTimeMillis());
        // Points the channel's last message at the seeded response post.
        mWalkthroughChannel.setLastMessageId(RESPONSE_MESSAGE_ID);
        mWalkthroughChannel.save();
    }
}
