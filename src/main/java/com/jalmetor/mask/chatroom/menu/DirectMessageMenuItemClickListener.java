/*
 * Turns taps on the side-drawer menu of a direct message into actions on the channel that
 * ChatroomChannelCoordinator reports as selected at tap time. Viewing the profile and revealing
 * information only open dialogs, while archive, restore, block and mute or unmute send requests to
 * the server. Each network action checks the adapter's pending flag for its menu id, sets it
 * before sending and clears it in the response callback on success and on failure, so a repeat tap
 * during a request shows a toast instead of sending a second request. Failures share one path: an
 * email verification prompt for an unverified account, otherwise a toast.
 */
package com.jalmetor.mask.chatroom.menu;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomPreferencesActivity;
import com.jalmetor.mask.chatroom.RevealInformationDialogFragment;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.contacts.ContactCardDialogFragment;
import com.jalmetor.mask.contacts.RelationshipHelper;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.fragments.DrawerLayoutEmbeddedFragment;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.settings.ServerSettingsConverter;
import com.jalmetor.mask.util.ActivityUtil;

import org.json.JSONObject;

/**
 * Handles the click events fired from {@link ChatroomMenuFragment} for a direct message.
 *
 */

public class DirectMessageMenuItemClickListener extends BaseMenuItemClickListener {
    /**
     * Dispatches on the clicked menu id, and ids not listed here are ignored. clickedView is used
     * only for its context, in the mute and unmute path.
     */
    @Override
    public void handleItemClick(Fragment parentFragment, ChatroomMenuFragment.MenuAdapter adapter, View clickedView, int menuItemId) {
        switch (menuItemId) {
            case DirectMessageMenuAdapter.ID_VIEW_PROFILE:
                launchContactCardDialog(parentFragment);
                break;

            case DirectMessageMenuAdapter.ID_REVEAL_INFORMATION:
                launchRevealInformationDialogIfPossible(parentFragment);
                break;

            case DirectMessageMenuAdapter.ID_ARCHIVE_CONVERSATION:
                archiveConversation(parentFragment, adapter, menuItemId);
                break;

            case DirectMessageMenuAdapter.ID_RESTORE_CONVERSATION:
                restoreConversation(parentFragment, adapter, menuItemId);
                break;

            case DirectMessageMenuAdapter.ID_BLOCK_USER:
                showBlockUserDialog(parentFragment, adapter, menuItemId);
                break;

            // Mute and unmute share one path, and the direction of the change is decided later
            // from the channel's current setting, not from the clicked id. When the app-wide
            // chatroom notification preference converts to OFF, no request is sent and the user is
            // offered the chatroom preferences screen instead. The preference falls back to
            // all_notifications when it has never been set.
            case DirectMessageMenuAdapter.ID_MUTE_CONVERSATION:
            case DirectMessageMenuAdapter.ID_UNMUTE_CONVERSATION:
                if (ServerSettingsConverter.convertToServerSettingsValue(Application.get().getPreferences().getString(
                        "chatroom_notification_settings", "all_notifications")) == Constants.ServerNotificationSettings.Value.OFF) {
                    showEnableChatroomNotificationsDialog(parentFragment, clickedView.getContext());
                } else {
                    toggleNotificationSettings(parentFragment, adapter, menuItemId);
                }
                break;
        }
    }

    /**
     * Builds an anonymous profile of the recipient from the selected channel's recipient id,
     * display name, avatar, place id and place type, then shows it in a contact card dialog
     * without fetching anything from the server.
     */
    private void launchContactCardDialog(Fragment parentFragment) {
        TempChannel currentChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        ContactCardDialogFragment dialogFragment = new ContactCardDialogFragment();
        Bundle bundle = new Bundle();

        TempAnonymousEntity anonymousEntity = new TempAnonymousEntity(currentChannel.mRecipientId, currentChannel.mUserFriendlyName, 1, currentChannel.mAvatar);
        anonymousEntity.mPlaceId = currentChannel.mPlaceId;
        anonymousEntity.mPlaceType = currentChannel.mPlaceType;
        bundle.putParcelable("com.jalmetor.EXTRA_ENTITY", anonymousEntity);

        dialogFragment.setArguments(bundle);
        dialogFragment.show(parentFragment.getFragmentManager(), "ProfileDialog");
    }

    private void launchRevealInformationDialogIfPossible(Fragment parentFragment) {
        TempChannel currentChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        // The recipient must still be checked in at the channel's place, so a null lookup ends
        // with a toast. A recipient for whom my flag is already FLAG_REVEAL_ALL also gets only a
        // toast, because nothing is left to reveal.
        ChatParticipant chatRecipient = ChatParticipant.findCheckedInParticipant(currentChannel.mRecipientId, currentChannel.getPlaceIdentifier());
        if (chatRecipient == null) {
            Toast.makeText(Application.get(), R.string.error_could_not_reveal_information_to_checked_out_user, Toast.LENGTH_LONG).show();
            return;
        } else if (chatRecipient.getMyFlag() == Constants.FLAG_REVEAL_ALL) {
            Toast.makeText(Application.get(), Application.get().getString(R.string.error_you_have_nothing_else_to_reveal_to, currentChannel.mUserFriendlyName), Toast.LENGTH_LONG).show();
            return;
        }

        RevealInformationDialogFragment dialogFragment = new RevealInformationDialogFragment();
        Bundle bundle = new Bundle();

        // The dialog receives three arguments: my own entity, loaded from the local database by
        // the account's entity id, the recipient under the trigger-view key, and the channel
        // itself.
        Entity myEntity = Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId());
        bundle.putParcelable("com.jalmetor.EXTRA_ENTITY", new TempEntity(myEntity));
        bundle.putParcelable("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", new TempAnonymousEntity(chatRecipient));
        bundle.putParcelable("com.jalmetor.mask.EXTRA_CHANNEL", currentChannel);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(parentFragment.getFragmentManager(), "RevealInformationDialog");
    }

    /**
     * @see com.jalmetor.mask.net.ChannelRetrofitClient#archiveConversation
     */
    private void archiveConversation(final Fragment fragment, final ChatroomMenuFragment.MenuAdapter adapter, final int menuItemId) {
        // While an archive request for this menu id is still in flight, a tap only shows a toast,
        // so no duplicate request is sent.
        if (adapter.isNetworkActionPending(menuItemId)) {
            Toast.makeText(Application.get(), R.string.looks_like_we_still_need_more_time_to_archive_conversation, Toast.LENGTH_LONG).show();
            return;
        }

        // Marking progress before the request is what lets the guard above work, and the standard
        // handler clears the flag whichever way the call ends.
        changeNetworkCallProgress(adapter, menuItemId, true);
        ChannelRetrofitClient.getInstance().archiveConversation(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId, getStandardNetworkResponseHandler(fragment, adapter, menuItemId));
    }

    /**
     * @see com.jalmetor.mask.net.ChannelRetrofitClient#restoreConversation
     */
    private void restoreConversation(final Fragment fragment, final ChatroomMenuFragment.MenuAdapter adapter, final int menuItemId) {
        // Follows the same guard-then-mark sequence as archiving, with its own toast wording.
        if (adapter.isNetworkActionPending(menuItemId)) {
            Toast.makeText(Application.get(), R.string.looks_like_we_still_need_more_time_to_restore_conversation, Toast.LENGTH_LONG).show();
            return;
        }

        changeNetworkCallProgress(adapter, menuItemId, true);
        ChannelRetrofitClient.getInstance().restoreConversation(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId, getStandardNetworkResponseHandler(fragment, adapter, menuItemId));
    }

    /**
     * Shows a dialog to validate that a user wants to block the recipient.
     */
    private void showBlockUserDialog(final Fragment fragment, final ChatroomMenuFragment.MenuAdapter adapter, final int menuItemId) {
        // Nothing is sent until the user confirms. Yes runs blockUser with the same adapter and
        // menu id, and No has no listener, so it only closes the dialog.
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(fragment.getString(R.string.block_user_title));
        dialogFragment.setMessage(fragment.getString(R.string.block_user_long_desc));
        dialogFragment.setPositiveButton(R.string.bttn_yes, (dialog, which) -> blockUser(fragment, adapter, menuItemId));
        dialogFragment.setNegativeButton(R.string.bttn_no, null);
        dialogFragment.show(fragment.getFragmentManager(), "BlockUserDialog");
    }

    /**
     * @see com.jalmetor.mask.net.ContactRetrofitClient#blockUser
     */
    private void blockUser(final Fragment fragment, final ChatroomMenuFragment.MenuAdapter adapter, final int menuItemId) {
        // The pending check runs at confirmation time, so confirming twice while a request runs
        // still sends only one request.
        if (adapter.isNetworkActionPending(menuItemId)) {
            Toast.makeText(Application.get(), R.string.looks_like_we_still_need_more_time_to_block_this_user, Toast.LENGTH_LONG).show();
            return;
        }

        // The recipient id is read once and captured by the callback, so a successful response
        // blocks that same entity locally even if another channel is selected while the request
        // runs.
        long entityId = ChatroomChannelCoordinator.getInstance().getSelectedChannel().mRecipientId;

        changeNetworkCallProgress(adapter, menuItemId, true);
        ContactRetrofitClient.getInstance().blockUser(entityId, new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // On success the local relationship data is updated first and the pending flag is
                // cleared next. The drawer is closed only when the hosting fragment is a
                // DrawerLayoutEmbeddedFragment.
                RelationshipHelper.blockContact(entityId);

                changeNetworkCallProgress(adapter, menuItemId, false);
                if (fragment instanceof DrawerLayoutEmbeddedFragment){
                    ((DrawerLayoutEmbeddedFragment)fragment).closeDrawer(Gravity.END);
                }
                Toast.makeText(Application.get(), R.string.user_has_been_blocked, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                changeNetworkCallProgress(adapter, menuItemId, false);

                // The verification dialog needs a live activity for its fragment manager, so an
                // unverified-email error that arrives after the activity is gone falls back to the
                // toast. TextUtils.isEmpty treats a null message and an empty message alike, and
                // both get the generic try-again text.
                if (ActivityUtil.isActivityPresent(fragment.getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                    AccountVerificationHelper.showSendEmailVerificationDialog(fragment.getFragmentManager(), null, null);
                } else {
                    Toast.makeText(Application.get(), TextUtils.isEmpty(errorMessage) ? Application.get().getString(R.string.error_something_went_wrong_try_again_later) : errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows a dialog explaining that chatroom notification settings must be turned on in order to
     * modify notifications for a direct message. Controls whether the user goes to the
     * {@link ChatroomPreferencesActivity} to do so.
     */
    private void showEnableChatroomNotificationsDialog(Fragment parentFragment, Context context) {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(parentFragment.getString(R.string.chatroom_notifications_title));
        // The message names the action the user attempted. A channel whose setting is OFF reads as
        // unmute and any other value reads as mute, which matches how toggleNotificationSettings
        // flips the setting.
        dialogFragment.setMessage(parentFragment.getString(R.string.chatroom_notifications_must_be_enabled_to_mute_unmute_a_conversation, parentFragment.getString(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mNotificationSetting == Constants.ServerNotificationSettings.Value.OFF ? R.string.unmute : R.string.mute)));
        // Yes opens ChatroomPreferencesActivity using the clicked view's context. Nothing here
        // retries the mute or unmute afterwards.
        dialogFragment.setPositiveButton(R.string.bttn_yes, (dialog, which) -> parentFragment.startActivity(new Intent(context, ChatroomPreferencesActivity.class)));
        dialogFragment.setNegativeButton(R.string.bttn_no, null);
        dialogFragment.show(parentFragment.getFragmentManager(), "EnableChatroomNotificationDialog");
    }

    /**
     * @see com.jalmetor.mask.net.ChannelRetrofitClient#updateChannelNotificationSetting
     */
    private void toggleNotificationSettings(final Fragment fragment, final ChatroomMenuFragment.MenuAdapter adapter, final int menuItemId) {
        if (adapter.isNetworkActionPending(menuItemId)) {
            // The toast wording follows the clicked id, mute or unmute.
            Toast.makeText(Application.get(), menuItemId == DirectMessageMenuAdapter.ID_MUTE_CONVERSATION ? R.string.looks_like_we_still_need_more_time_to_mute_this_conversation : R.string.looks_like_we_still_need_more_time_to_unmute_this_conversation, Toast.LENGTH_LONG).show();
            return;
        }

        changeNetworkCallProgress(adapter, menuItemId, true);

        TempChannel currentChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // OFF becomes ON, and any other value, ON included, becomes OFF. For example, a muted
        // channel whose setting is OFF is sent ON, so the request unmutes it.
        int newSetting = currentChannel.mNotificationSetting == Constants.ServerNotificationSettings.Value.OFF ? Constants.ServerNotificationSettings.Value.ON : Constants.ServerNotificationSettings.Value.OFF;
        ChannelRetrofitClient.getInstance().updateChannelNotificationSetting(currentChannel.mId, newSetting, getStandardNetworkResponseHandler(fragment, adapter, menuItemId));
    }

    /**
     * Shared callback for archive, restore and notification updates. Success only clears the
     * pending flag and leaves the returned channel unused. Failure clears the flag too, then
     * reports the error the same way blockUser does.
     */
    private RetrofitResponseHandlers.GenericResponseHandler<TempChannel> getStandardNetworkResponseHandler(final Fragment fragment, final ChatroomMenuFragment.MenuAdapter adapter, final int menuItemId) {
        return new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
            @Override
            public void onSuccess(TempChannel response) {
                changeNetworkCallProgress(adapter, menuItemId, false);
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                changeNetworkCallProgress(adapter, menuItemId, false);

                if (ActivityUtil.isActivityPresent(fragment.getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                    AccountVerificationHelper.showSendEmailVerificationDialog(fragment.getFragmentManager(), null, null);
                } else {
                    Toast.makeText(Application.get(), TextUtils.isEmpty(errorMessage) ? Application.get().getString(R.string.error_something_went_wrong_try_again_later) : errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        };
    }
}
