/*
 * Decides which onboarding prompt or tooltip to show on the main screen, with a cap on how many
 * are counted. Three basic prompts (email verification, find friends, profile traits) are picked
 * in that priority and shown directly as dialogs. Other highlights are picked from a list the
 * caller gives and handed to a FeatureHighlightHandler 250 ms later. Whether each one has been
 * shown is a boolean in application preferences: the selection checks read these flags and the
 * dialog buttons write them. mPendingHighlights holds highlights not yet resolved, and
 * mHighlightCount adds each chosen highlight to the count passed in.
 */
package com.jalmetor.mask.guide.highlights;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.credentials.EditProfileActivity;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.location.PlaceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for handling feature highlighting logic within the Main Activity.
 */
public class MainActivityFeatureHighlighter {

    /**
     * Starts at the value passed in and goes up by one for each highlight chosen. It is compared
     * against mNumberOfAllowedHighlights.
     */
    private int mHighlightCount;
    private int mNumberOfAllowedHighlights;

    /**
     * Starts with the three basic highlights. Requested highlights join it while they wait for
     * their delayed hand-off.
     */
    private List<FeatureHighlight> mPendingHighlights;

    /**
     * Create an instance of the feature highlighter for the main activity.
     *
     * @param highlightCount Number of highlights accounted for.
     * @param allowedHighlightCount Maximum number of highlights shown.
     */
    public MainActivityFeatureHighlighter(int highlightCount, int allowedHighlightCount) {
        mHighlightCount = highlightCount;
        mNumberOfAllowedHighlights = allowedHighlightCount;
        mPendingHighlights = new ArrayList<>();
        // areHighlightsPending therefore returns true until highlightBasicFeaturesIfNecessary has
        // run once.
        mPendingHighlights.addAll(getBasicFeatureHighlights());
    }

    public boolean areHighlightsPending() {
        return !mPendingHighlights.isEmpty();
    }

    public int getHighlightCount() {
        return mHighlightCount;
    }

    /**
     * If there were any basic feature prompts not yet showed, show them.
     *
     * @param activity The activity requesting notification of feature highlighting.
     */
    public void highlightBasicFeaturesIfNecessary(Activity activity) {
        // With a count of 2 and a limit of 2, no basic prompt is shown, but the basic entries are
        // still cleared from the pending list.
        if (mHighlightCount >= mNumberOfAllowedHighlights) {
            // User has seen enough highlights.
            mPendingHighlights.removeAll(getBasicFeatureHighlights());
            return;
        }

        FeatureHighlight highlight = null;

        // The order sets priority: email verification wins even if the other two are also unshown.
        // At most one basic prompt is handled per call.
        if (shouldShowEmailVerificationDialog()) {
            highlight = FeatureHighlight.FEATURE_EMAIL_VERIFICATION;
        } else if (shouldShowFindFriendsDialog()) {
            highlight = FeatureHighlight.FEATURE_FIND_FRIENDS;
        } else if (shouldShowIncludeTraitsDialog()) {
            highlight = FeatureHighlight.FEATURE_INCLUDE_ENTITY_TRAITS;
        }

        if (highlight != null) {
            // The count goes up even for email verification on a verified account, where no dialog
            // appears and only the flag is written.
            mHighlightCount++;
            highlightBasicFeature(activity, highlight);
        }
        // The basic entries are removed whether or not a prompt was shown, so they stop counting
        // as pending after the first call.
        mPendingHighlights.removeAll(getBasicFeatureHighlights());
    }

    private void highlightBasicFeature(Activity activity, FeatureHighlight highlight) {
        switch (highlight) {
            case FEATURE_EMAIL_VERIFICATION:
                showEmailVerificationDialogIfNeeded(activity);
                break;
            case FEATURE_FIND_FRIENDS:
                showFindFriendsDialog(activity);
                break;
            case FEATURE_INCLUDE_ENTITY_TRAITS:
                showIncludeTraitsDialog(activity);
                break;
        }
    }

    private List<FeatureHighlight> getBasicFeatureHighlights() {
        // A fresh list is built on each call. removeAll matches the enum constants by equality.
        return Arrays.asList(FeatureHighlight.FEATURE_EMAIL_VERIFICATION, FeatureHighlight.FEATURE_FIND_FRIENDS,
                FeatureHighlight.FEATURE_INCLUDE_ENTITY_TRAITS);
    }

    /**
     * Delegate highlighting to be handled by the requesting handler.
     *
     * @param handler The delegate handler that will actually do the work of showing the feature highlighted.
     * @param highlights List of features that could be highlighted. The first one that can be shown is selected.
     */
    public void highlightFeaturesIfPossible(FeatureHighlightHandler handler, FeatureHighlight[] highlights) {
        if (mHighlightCount >= mNumberOfAllowedHighlights) {
            // Upper limit reached.
            return;
        }

        highlightRequestedFeature(handler, highlights);
    }

    /**
     * Attempts to highlight feature if its highlight has been dismissed.
     *
     * @param handler The delegate handler that will actually do the work of showing the feature highlighted.
     * @param highlight The feature to restore.
     */
    public void restoreFeatureHighlightIfPossible(FeatureHighlightHandler handler, FeatureHighlight highlight) {
        // Only checks that highlights are allowed at all, not the current count. With a limit of 3
        // and a count of 3, a restore still goes ahead and the count becomes 4.
        if (mNumberOfAllowedHighlights <= 0) {
            return;
        }

        highlightRequestedFeature(handler, new FeatureHighlight[] { highlight });
    }

    private void highlightRequestedFeature(FeatureHighlightHandler handler, FeatureHighlight[] highlights) {
        FeatureHighlight selectedFeature = selectFeature(highlights);
        if (selectedFeature != null) {
            // The highlight is added before the delayed hand-off and removed after the handler
            // runs, so it counts as pending for those 250 ms.
            mPendingHighlights.add(selectedFeature);
            mHighlightCount++;
            delegateFeatureHighlighting(handler, selectedFeature);
        }
    }

    private FeatureHighlight selectFeature(FeatureHighlight[] highlights) {
        // The first entry, in array order, whose dependencies are met and whose own check passes
        // is returned. Only the anywhere, video-attachment and notification tooltips can be
        // returned; any other constant is skipped.
        for (FeatureHighlight highlight : highlights) {
            if (featureDependenciesMet(highlight)) {
                if (highlight == FeatureHighlight.FEATURE_ANYWHERE_TOOLTIP && shouldShowAnywhereTooltip()) {
                    return highlight;
                }

                if (highlight == FeatureHighlight.FEATURE_VIDEO_ATTACHMENTS
                        && shouldShowVideoAttachmentTooltip()) {
                    return highlight;
                }

                if (highlight == FeatureHighlight.FEATURE_NOTIFICATION_TOOLTIP
                        && shouldShowNotificationTooltip()) {
                    return highlight;
                }
            }
        }
        return null;
    }

    private boolean featureDependenciesMet(FeatureHighlight highlight) {
        // A dependency counts as met when its own "should show" check is false. For example, a
        // dependency on find friends is met only once find_friend_dialog_shown is true.
        FeatureHighlight[] dependencies = highlight.dependencies();
        boolean dependenciesMet = true;
        for (FeatureHighlight dependency : dependencies) {
            switch (dependency) {
                case FEATURE_EMAIL_VERIFICATION:
                    dependenciesMet &= !shouldShowEmailVerificationDialog();
                    break;
                case FEATURE_FIND_FRIENDS:
                    dependenciesMet &= !shouldShowFindFriendsDialog();
                    break;
                case FEATURE_INCLUDE_ENTITY_TRAITS:
                    dependenciesMet &= !shouldShowIncludeTraitsDialog();
                    break;
                case FEATURE_ANYWHERE_TOOLTIP:
                    dependenciesMet &= !shouldShowAnywhereTooltip();
                    break;
                case FEATURE_VIDEO_ATTACHMENTS:
                    dependenciesMet &= !shouldShowVideoAttachmentTooltip();
                    break;
                case FEATURE_NOTIFICATION_TOOLTIP:
                    dependenciesMet &= !shouldShowNotificationTooltip();
                    break;
            }

            // Stops at the first unmet dependency. An empty dependency array leaves the result
            // true.
            if (!dependenciesMet) {
                break;
            }
        }

        return dependenciesMet;
    }

    private void delegateFeatureHighlighting(FeatureHighlightHandler handler, FeatureHighlight highlight) {
        // Hand the highlight over to the handler after a short delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            handler.handleFeatureHighlight(highlight);

            mPendingHighlights.remove(highlight);
        }, 250L);
    }

    private boolean shouldShowEmailVerificationDialog() {
        // The flag defaults to false, so the prompt is wanted until something sets the flag.
        return !Application.get().getPreferences().getBoolean("email_verification_shown", false);
    }

    private void showEmailVerificationDialogIfNeeded(Activity activity) {
        // Looks up the signed-in account's own entity and uses the result directly.
        Entity self = Entity.findOneByGlobalId(DatabaseManager.getInstance(),
                AccountManager.getInstance().getEntityId());

        // An unverified account gets the dialog and the flag stays unset, so this prompt keeps
        // winning on later calls. Any other status sets the flag without showing anything.
        if (self.getAccountStatus() == Constants.ACCOUNT_STATUS_UNVERIFIED) {
            AccountVerificationHelper.showSendEmailVerificationDialog(activity.getFragmentManager(),
                    activity.getString(R.string.to_use_mask_cant_be_robot_need_verification), null);
        } else {
            Application.get().getPreferences().edit().putBoolean("email_verification_shown",
                    true).apply();
        }
    }

    private boolean shouldShowFindFriendsDialog() {
        return !Application.get().getPreferences().getBoolean("find_friend_dialog_shown", false);
    }

    private void showFindFriendsDialog(Activity activity) {
        SimpleDialogFragment findFriendsPrompt = new SimpleDialogFragment();
        // Both buttons set the flag, and the dialog cannot be cancelled, so answering it either
        // way stops the prompt from returning.
        findFriendsPrompt.setCancelable(false);
        findFriendsPrompt.setTitle(activity.getString(R.string.find_friends_title));
        findFriendsPrompt.setMessage(activity.getString(R.string.find_friends_feature_highlight_desc));
        findFriendsPrompt.setPositiveButton(R.string.bttn_yes, (DialogInterface dialog, int which) -> {
            launchFriendFinderFragment();
            Application.get().getPreferences().edit().putBoolean("find_friend_dialog_shown",
                    true).apply();
        });

        findFriendsPrompt.setNegativeButton(R.string.bttn_no, (DialogInterface dialog, int which) -> {
            Application.get().getPreferences().edit().putBoolean("find_friend_dialog_shown",
                    true).apply();
        });

        findFriendsPrompt.show(activity.getFragmentManager(), "FindFriendsDialog");
    }

    private void launchFriendFinderFragment() {
        Map<String, Object> data = new HashMap<>();
        // The message asks MainActivity to open the contacts item without animating the drawer,
        // with tab 1 selected.
        data.put("com.jalmetor.EXTRA_GENERIC_TYPE",
                LeftPanelMenuFragment.LeftPanelItem.ITEM_CONTACTS);
        data.put("AnimateDrawerKey", false);

        Bundle prepopulatedData = new Bundle();
        prepopulatedData.putInt("com.jalmetor.mask.EXTRA_SELECTED_TAB", 1);
        data.put("com.jalmetor.EXTRA_PREPOPULATED_DATA", prepopulatedData);

        // The payload goes in as the message's obj with what set to 10, addressed to MainActivity.
        ApplicationMessageCenter.getInstance().sendLocalMessageOnce(Message.obtain(null,
                10, data), MainActivity.class);
    }

    private boolean shouldShowIncludeTraitsDialog() {
        return !Application.get().getPreferences()
                .getBoolean("include_gender_expertise_shown", false);
    }

    private void showIncludeTraitsDialog(Activity activity) {
        SimpleDialogFragment includeTraitsPrompt = new SimpleDialogFragment();
        includeTraitsPrompt.setCancelable(false);
        includeTraitsPrompt.setTitle(activity.getString(R.string.complete_profile_title));
        includeTraitsPrompt.setMessage(activity.getString(R.string.complete_profile_desc));
        includeTraitsPrompt.setPositiveButton(R.string.bttn_yes, (DialogInterface dialog, int which) -> {
            // Accepting opens the profile editor, and the flag is set on both answers.
            activity.startActivity(new Intent(activity, EditProfileActivity.class));
            Application.get().getPreferences().edit()
                    .putBoolean("include_gender_expertise_shown", true).apply();
        });

        includeTraitsPrompt.setNegativeButton(R.string.bttn_no, (DialogInterface dialog, int which) -> {
            Application.get().getPreferences().edit()
                    .putBoolean("include_gender_expertise_shown", true).apply();
        });

        includeTraitsPrompt.show(activity.getFragmentManager(), "IncludeEntityTraitsDialog");
    }

    private boolean shouldShowAnywhereTooltip() {
        // The anywhere tooltip also requires PlaceHelper to report an anywhere place.
        return PlaceHelper.isAnywherePlaceAvailable()
                && !Application.get().getPreferences().getBoolean("anywhere_tooltip_shown", false);
    }

    private boolean shouldShowVideoAttachmentTooltip() {
        return !Application.get().getPreferences().getBoolean("send_video_tooltip_shown",
                false);
    }

    private boolean shouldShowNotificationTooltip() {
        // The notification tooltip applies only while the default chat channel is selected.
        return ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected()
                && !Application.get().getPreferences().getBoolean(
                        "notification_tooltip_shown", false);
    }

}
