/*
 * Carries out the channel actions offered in the chatroom menu: deleting, joining, leaving,
 * declining an invitation and opening notification settings, each for the channel currently
 * selected in ChatroomChannelCoordinator. Subclasses supply the dialog and toast text through the
 * abstract string-resource getters. Deleting and leaving a private channel first go through a
 * yes/no SimpleDialogFragment whose positive button starts the request. Each request marks the
 * menu row busy via changeNetworkCallProgress before calling ChannelRetrofitClient and clears it
 * in both the success and failure callbacks. Join, leave and decline refuse to start while the row
 * already has a pending action.
 */
package com.jalmetor.mask.chatroom.menu;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomPreferencesActivity;
import com.jalmetor.mask.chatroom.channels.ChannelNotificationSettingsActivity;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.fragments.DrawerLayoutEmbeddedFragment;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.settings.ServerSettingsConverter;
import com.jalmetor.mask.util.ActivityUtil;

import org.json.JSONObject;

public abstract class ChannelMenuItemClickListener extends BaseMenuItemClickListener {

    /**
     * Each getter returns a string resource id: the delete dialog uses the first two, and the
     * result toasts use the last two.
     */
    abstract int getDeleteDialogTitle();
    abstract int getDeleteDialogDescription();
    abstract int getDeletionSuccessfulString();
    abstract int getDeletionFailureString();

    /**
     * Nothing is sent unless the user taps yes; the no button is given no listener.
     */
    protected void showDeleteConfirmationDialog(final Fragment fragment,
                                                final ChatroomMenuFragment.MenuAdapter adapter,
                                                final int identifier) {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(fragment.getString(getDeleteDialogTitle()));
        dialogFragment.setMessage(fragment.getString(getDeleteDialogDescription()));
        dialogFragment.setPositiveButton(R.string.bttn_yes,
                (dialog, which) -> deleteChannel(fragment, adapter, identifier));
        dialogFragment.setNegativeButton(R.string.bttn_no, null);
        dialogFragment.show(fragment.getFragmentManager(), "DeleteChannelConfirmation");
    }

    private void deleteChannel(final Fragment fragment,
                               final ChatroomMenuFragment.MenuAdapter adapter,
                               final int identifier) {
        // Marks the row busy before the request, and both callbacks below clear it again.
        changeNetworkCallProgress(adapter, identifier, true);

        // The channel is read once here, so the callbacks use the same id, place id and place type
        // even if another channel is selected before the response arrives.
        final TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        ChannelRetrofitClient.getInstance().deleteChannel(channel.mId,
                new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // On success the row is cleared and the chatroom is told about the deleted channel
                // at the channel's place. A toast confirms the deletion, and the end-side drawer
                // closes when the fragment embeds one.
                changeNetworkCallProgress(adapter, identifier, false);
                NotificationRetrofitClient.getInstance().notifyChatroomOfDeletedChannel(channel.mId,
                        new TempCheckIn(channel.mPlaceId, channel.mPlaceType));
                Toast.makeText(Application.get(), getDeletionSuccessfulString(),
                        Toast.LENGTH_LONG).show();
                if (fragment instanceof DrawerLayoutEmbeddedFragment) {
                    ((DrawerLayoutEmbeddedFragment)fragment).closeDrawer(Gravity.END);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, JSONObject response) {
                // Clears the busy mark before any message, so the row is usable again whichever
                // message appears.
                changeNetworkCallProgress(adapter, identifier, false);
                // 53: the account's e-mail address is not verified yet
                if (ActivityUtil.isActivityPresent(fragment.getActivity())
                        && errorCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                    AccountVerificationHelper.showSendEmailVerificationDialog(fragment.getFragmentManager(),
                            null, null);
                } else {
                    // The toast uses the application context, so it does not depend on the
                    // activity. It also covers an unverified e-mail when the activity is gone. A
                    // null or empty server message falls back to the subclass's failure string.
                    Toast.makeText(Application.get(),
                            TextUtils.isEmpty(errorMessage)
                                    ? Application.get().getString(getDeletionFailureString())
                                    : errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    abstract int getNeedMoreTimeToJoinString();
    /**
     * Subscribes to the selected channel. A tap while the row's previous request is still pending
     * only shows the subclass's wait message and returns, so this method never starts a second
     * request for a row already marked pending.
     */
    protected void joinChannel(final Fragment fragment,
                               final ChatroomMenuFragment.MenuAdapter adapter,
                               final int identifier) {
        if (adapter.isNetworkActionPending(identifier)) {
            Toast.makeText(Application.get(), getNeedMoreTimeToJoinString(),
                    Toast.LENGTH_LONG).show();
            return;
        }

        changeNetworkCallProgress(adapter, identifier, true);
        ChatroomChannelCoordinator coordinator = ChatroomChannelCoordinator.getInstance();
        ChannelRetrofitClient.getInstance().subscribeToChannel(coordinator.getSelectedChannel().mId,
                getStandardNetworkResponseHandler(fragment, adapter, identifier));
    }

    abstract int getLeaveChannelDialogTitle();
    abstract int getLeaveChannelDialogDescription();
    /**
     * Asks for confirmation before leaving a private channel. Yes calls leaveChannel, which still
     * applies its own pending check.
     */
    protected void showLeavePrivateChannelDialog(final Fragment fragment,
                                                 final ChatroomMenuFragment.MenuAdapter adapter,
                                                 final int identifier) {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(fragment.getString(getLeaveChannelDialogTitle()));
        dialogFragment.setMessage(fragment.getString(getLeaveChannelDialogDescription()));
        dialogFragment.setPositiveButton(R.string.bttn_yes,
                (dialog, which) -> leaveChannel(fragment, adapter, identifier));
        dialogFragment.setNegativeButton(R.string.bttn_no, null);
        dialogFragment.show(fragment.getFragmentManager(), "LeavePrivateChannel");
    }

    abstract int getNeedMoreTimeToLeaveString();
    /**
     * Unsubscribes from the selected channel, with the same pending guard and shared response
     * handler as joinChannel.
     */
    protected void leaveChannel(final Fragment fragment,
                                final ChatroomMenuFragment.MenuAdapter adapter,
                                final int identifier) {
        if (adapter.isNetworkActionPending(identifier)) {
            Toast.makeText(Application.get(), getNeedMoreTimeToLeaveString(),
                    Toast.LENGTH_LONG).show();
            return;
        }

        changeNetworkCallProgress(adapter, identifier, true);
        ChannelRetrofitClient.getInstance().unsubscribeFromChannel(
                ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId,
                getStandardNetworkResponseHandler(fragment, adapter, identifier));
    }

    abstract int getNeedMoreTimeToDeclineString();
    /**
     * Declines the selected channel's invitation, guarded and handled like joinChannel.
     */
    protected void declineChannelInvite(final Fragment fragment,
                                        final ChatroomMenuFragment.MenuAdapter adapter,
                                        final int identifier) {
        if (adapter.isNetworkActionPending(identifier)) {
            Toast.makeText(Application.get(), getNeedMoreTimeToDeclineString(),
                    Toast.LENGTH_LONG).show();
            return;
        }

        changeNetworkCallProgress(adapter, identifier, true);
        ChannelRetrofitClient.getInstance().declineChannelInvitation(
                ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId,
                getStandardNetworkResponseHandler(fragment, adapter, identifier));
    }

    abstract int getEnableChatroomNotificationDialogDescription();
    /**
     * Reads the stored chatroom notification preference, treating an unset value as all
     * notifications, and converts it to its server value. When chatroom notifications are off, the
     * per-channel settings are not opened; the user is asked to turn them on instead. Otherwise
     * ChannelNotificationSettingsActivity starts with the selected channel as prefilled data.
     */
    protected void launchNotificationSettings(Fragment fragment, Context context) {
        int notificationSetting
                = ServerSettingsConverter.convertToServerSettingsValue(Application.get().
                getPreferences().getString("chatroom_notification_settings",
                "all_notifications"));
        // 1: chatroom notifications are turned off
        if (notificationSetting == Constants.ServerNotificationSettings.Value.OFF) {
            showEnableChatroomNotificationsDialog(fragment, context);
        } else {
            context.startActivity(new Intent(context, ChannelNotificationSettingsActivity.class)
                    .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA",
                            ChatroomChannelCoordinator.getInstance().getSelectedChannel()));
        }
    }

    /**
     * The positive button opens ChatroomPreferencesActivity, and the message text comes from the
     * subclass.
     */
    private void showEnableChatroomNotificationsDialog(Fragment fragment, Context context) {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(fragment.getString(R.string.chatroom_notifications_title));
        dialogFragment.setMessage(fragment.getString(getEnableChatroomNotificationDialogDescription()));
        dialogFragment.setPositiveButton(R.string.bttn_yes,
                (dialog, which) -> fragment.startActivity(new Intent(context,
                        ChatroomPreferencesActivity.class)));
        dialogFragment.setNegativeButton(R.string.bttn_no, null);
        dialogFragment.show(fragment.getFragmentManager(), "EnableChatroomNotificationDialog");
    }

    /**
     * Builds the handler shared by join, leave and decline, and every outcome clears the row's
     * busy mark. On success the drawer closes only when the server returns no channel and the
     * fragment embeds a drawer; a returned channel leaves the drawer open. Failures follow the
     * same rules as deletion, except that the fallback toast is a generic try-again-later message
     * instead of a subclass string.
     */
    private RetrofitResponseHandlers.GenericResponseHandler<TempChannel>
    getStandardNetworkResponseHandler(final Fragment fragment,
                                      final ChatroomMenuFragment.MenuAdapter adapter,
                                      final int identifier) {
        return new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
            @Override
            public void onSuccess(TempChannel tempChannel) {
                changeNetworkCallProgress(adapter, identifier, false);
                if (tempChannel == null && fragment instanceof DrawerLayoutEmbeddedFragment) {
                    ((DrawerLayoutEmbeddedFragment)fragment).closeDrawer(Gravity.END);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, JSONObject response) {
                changeNetworkCallProgress(adapter, identifier, false);
                // 53: the account's e-mail address is not verified yet
                if (ActivityUtil.isActivityPresent(fragment.getActivity())
                        && errorCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                    AccountVerificationHelper.showSendEmailVerificationDialog(fragment.getFragmentManager(),
                            null, null);
                } else {
                    Toast.makeText(Application.get(),
                            TextUtils.isEmpty(errorMessage)
                                    ? Application.get().getString(R.string.error_something_went_wrong_try_again_later)
                                    : errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        };
    }
}
