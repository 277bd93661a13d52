/*
 * Maps taps on the group chat drawer menu to actions on the channel selected at tap time. Editing,
 * viewing members and inviting friends open screens directly, with the member list and friend
 * selector hosted in FragmentContainerChildActivity by fragment class name. Join, leave, decline,
 * delete and notification settings go through methods inherited from ChannelMenuItemClickListener.
 * The string-resource overrides at the bottom supply the group chat wording for those inherited
 * flows.
 */
package com.jalmetor.mask.chatroom.menu;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.chatroom.ChatroomMemberListFragment;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.chatroom.channels.ModifyChannelActivity;
import com.jalmetor.mask.chatroom.channels.selectors.MultiEntitySelectorFragment;
import com.jalmetor.mask.objects.TempChannel;

/**
 * Handles the click events fired from {@link ChatroomMenuFragment} for a group chat.
 *
 */

public class GroupChatMenuItemClickListener extends ChannelMenuItemClickListener {
    @Override
    public void handleItemClick(Fragment parentFragment, ChatroomMenuFragment.MenuAdapter adapter, View clickedView, int menuItemId) {
        TempChannel currentChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        switch (menuItemId) {
            // The modify entries cast the adapter to ChannelMenuAdapter, so this listener must be
            // paired only with such an adapter, or the cast throws. A tap on modify just toggles
            // the adapter's modify mode.
            case ChannelMenuAdapter.ID_MODIFY_CHANNEL:
                ((ChannelMenuAdapter) adapter).setModifyingChannel(!((ChannelMenuAdapter) adapter).isModifyingChannel());
                break;

            case ChannelMenuAdapter.ID_EDIT_CHANNEL:
                parentFragment.startActivity(new Intent(parentFragment.getActivity(), ModifyChannelActivity.class).putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", currentChannel));
                // Modify mode is switched off through the clicked view's message queue 250 ms
                // after the edit screen is started, not immediately.
                clickedView.postDelayed(() -> ((ChannelMenuAdapter) adapter).setModifyingChannel(false), 250L);
                break;

            case ChannelMenuAdapter.ID_DELETE_CHANNEL:
                showDeleteConfirmationDialog(parentFragment, adapter, ChannelMenuAdapter.ID_MODIFY_CHANNEL);
                break;

            case GroupChatMenuAdapter.ID_SEE_MEMBERS:
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA", currentChannel);
                // Started for a result with request code CHATROOM_MEMBER, so the outcome returns
                // to parentFragment's onActivityResult. The channel travels inside the nested
                // bundle extra, not as a direct extra.
                parentFragment.startActivityForResult(new Intent(parentFragment.getActivity(), FragmentContainerChildActivity.class).putExtra("com.jalmetor.EXTRA_IDENTIFIER", ChatroomMemberListFragment.class.getName()).putExtra("com.jalmetor.mask.EXTRA_BUNDLE_DATA", bundle), Constants.RequestCode.CHATROOM_MEMBER);
                break;

            case GroupChatMenuAdapter.ID_INVITE_FRIENDS:
                Bundle inviteFriendsBundle = new Bundle();
                // Unlike the member list, this screen starts with an empty argument bundle and no
                // result is requested.
                parentFragment.startActivity(new Intent(parentFragment.getActivity(), FragmentContainerChildActivity.class).putExtra("com.jalmetor.EXTRA_IDENTIFIER", MultiEntitySelectorFragment.class.getName()).putExtra("com.jalmetor.mask.EXTRA_BUNDLE_DATA", inviteFriendsBundle));
                break;

            case GroupChatMenuAdapter.ID_JOIN_GROUP_CHAT:
                joinChannel(parentFragment, adapter, menuItemId);
                break;

            case GroupChatMenuAdapter.ID_LEAVE_GROUP_CHAT:
                showLeavePrivateChannelDialog(parentFragment, adapter, menuItemId);
                break;

            case GroupChatMenuAdapter.ID_DECLINE_INVITE:
                declineChannelInvite(parentFragment, adapter, menuItemId);
                break;

            case GroupChatMenuAdapter.ID_NOTIFICATION_SETTINGS:
                launchNotificationSettings(parentFragment, clickedView.getContext());
                break;
        }
    }

    /**
     * These overrides only supply string resource ids for the inherited dialogs, toasts and
     * pending-request messages, so the shared flows read as group chat text.
     */
    @Override
    int getDeleteDialogDescription() {
        return R.string.delete_group_chat_desc;
    }

    @Override
    int getDeleteDialogTitle() {
        return R.string.delete_group_chat_title;
    }

    @Override
    int getDeletionFailureString() {
        return R.string.error_group_chat_not_deleted;
    }

    @Override
    int getDeletionSuccessfulString() {
        return R.string.group_chat_successfully_deleted;
    }

    @Override
    int getEnableChatroomNotificationDialogDescription() {
        return R.string.chatroom_notifications_must_be_enabled_to_modify_a_group_chats_notifications;
    }

    @Override
    int getLeaveChannelDialogDescription() {
        return R.string.leave_group_chat_desc;
    }

    @Override
    int getLeaveChannelDialogTitle() {
        return R.string.leave_group_chat_question_mark_title;
    }

    @Override
    int getNeedMoreTimeToDeclineString() {
        return R.string.looks_like_we_still_need_more_time_to_decline_this_group_chat_invitation;
    }

    @Override
    int getNeedMoreTimeToJoinString() {
        return R.string.looks_like_we_still_need_more_time_to_join_this_group_chat;
    }

    @Override
    int getNeedMoreTimeToLeaveString() {
        return R.string.looks_like_we_still_need_more_time_to_leave_this_group_chat;
    }
}
