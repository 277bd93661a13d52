/*
 * Routes taps on a standard channel's menu to actions on the channel currently selected in the
 * ChatroomChannelCoordinator singleton. Some items act directly: they toggle modify mode on the
 * adapter, open the editor, member list or visitor selector screens, or show the guidelines
 * dialog. Join, leave, decline, delete and notification items go to helpers this class does not
 * define, so they come from ChannelMenuItemClickListener. The int getters override base-class
 * hooks and return the channel-specific string resource ids.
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
import com.jalmetor.mask.chatroom.channels.ViewGuidelinesDialogFragment;
import com.jalmetor.mask.chatroom.channels.selectors.MultiEntitySelectorFragment;
import com.jalmetor.mask.objects.TempChannel;

public class StandardChannelMenuItemClickListener extends ChannelMenuItemClickListener{

    /**
     * Reads the selected channel once on entry, so every branch acts on the channel that was
     * selected at tap time. An itemId that matches no case does nothing. The modify and edit
     * branches cast menuAdapter, so it must be a ChannelMenuAdapter when those items are tapped.
     */
    @Override
    public void handleItemClick(final Fragment fragment, final ChatroomMenuFragment.MenuAdapter menuAdapter, final View view, int itemId) {
        final TempChannel tempChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        switch (itemId){
            case ChannelMenuAdapter.ID_MODIFY_CHANNEL:
                ChannelMenuAdapter channelMenuAdapter = (ChannelMenuAdapter) menuAdapter;
                // Flips the current mode: the first tap turns modify mode on, and a second tap
                // turns it off.
                channelMenuAdapter.setModifyingChannel(!channelMenuAdapter.isModifyingChannel());
                break;

            case ChannelMenuAdapter.ID_EDIT_CHANNEL:
                fragment.startActivity(new Intent(fragment.getActivity(), ModifyChannelActivity.class)
                        .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", tempChannel));

                // Leave modify mode shortly after opening the editor
                view.postDelayed(() -> ((ChannelMenuAdapter)menuAdapter).setModifyingChannel(false), 250);
                break;

            case ChannelMenuAdapter.ID_DELETE_CHANNEL:
                showDeleteConfirmationDialog(fragment, menuAdapter, ChannelMenuAdapter.ID_MODIFY_CHANNEL);
                break;

            case StandardChannelMenuAdapter.ID_SEE_MEMBERS:
                // The channel goes into a nested Bundle. That bundle rides in the intent next to
                // the class name of the fragment that FragmentContainerChildActivity should host.
                Bundle memberListFragmentBundle = new Bundle();
                memberListFragmentBundle.putParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA", tempChannel);

                // Started for a result with request code CHATROOM_MEMBER, so whatever the member
                // screen returns is delivered to this fragment's onActivityResult under that code.
                fragment.startActivityForResult(new Intent(fragment.getActivity(), FragmentContainerChildActivity.class)
                                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", ChatroomMemberListFragment.class.getName())
                                .putExtra("com.jalmetor.mask.EXTRA_BUNDLE_DATA", memberListFragmentBundle),
                        Constants.RequestCode.CHATROOM_MEMBER);
                break;

            case StandardChannelMenuAdapter.ID_INVITE_VISITORS:
                // The selector gets an empty bundle, so unlike the member list it is handed no
                // channel data.
                Bundle bundle = new Bundle();
                fragment.startActivity(new Intent(fragment.getActivity(), FragmentContainerChildActivity.class)
                        .putExtra("com.jalmetor.EXTRA_IDENTIFIER", MultiEntitySelectorFragment.class.getName())
                        .putExtra("com.jalmetor.mask.EXTRA_BUNDLE_DATA", bundle));
                break;

            case StandardChannelMenuAdapter.ID_JOIN_CHANNEL:
                joinChannel(fragment, menuAdapter, itemId);
                break;

            case StandardChannelMenuAdapter.ID_LEAVE_CHANNEL:
                // Private channels get a confirmation dialog before leaving, and any other access
                // type leaves at once. The coordinator is asked again here, which is the same call
                // that produced tempChannel.
                if(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mAccessType == Constants.CHANNEL_ACCESS_TYPE_PRIVATE){
                    showLeavePrivateChannelDialog(fragment, menuAdapter, itemId);
                }else{
                    leaveChannel(fragment, menuAdapter, itemId);
                }
                break;

            case StandardChannelMenuAdapter.ID_DECLINE_INVITE:
                declineChannelInvite(fragment, menuAdapter, itemId);
                break;

            case StandardChannelMenuAdapter.ID_VIEW_GUIDELINES:
                new ViewGuidelinesDialogFragment().show(fragment.getFragmentManager(), "ViewGuidelinesDialog");
                break;

            case StandardChannelMenuAdapter.ID_NOTIFICATION_SETTINGS:
                // Uses the tapped view's context rather than the fragment's activity.
                launchNotificationSettings(fragment, view.getContext());
                break;
        }
    }

    /**
     * This and the following overrides only return string resource ids, giving the base class its
     * channel wording for the join, decline, leave, delete and notification messages.
     */
    @Override
    int getNeedMoreTimeToJoinString() {
        return R.string.looks_like_we_still_need_more_time_to_join_this_channel;
    }

    @Override
    int getNeedMoreTimeToDeclineString() {
        return R.string.looks_like_we_still_need_more_time_to_decline_this_channel_invitation;
    }

    @Override
    int getNeedMoreTimeToLeaveString() {
        return R.string.looks_like_we_still_need_more_time_to_leave_this_channel;
    }

    @Override
    int getDeleteDialogTitle() {
        return R.string.delete_channel_title;
    }

    @Override
    int getDeleteDialogDescription() {
        return R.string.delete_channel_desc;
    }

    @Override
    int getDeletionSuccessfulString() {
        return R.string.channel_successfully_deleted;
    }

    @Override
    int getDeletionFailureString() {
        return R.string.error_channel_not_deleted;
    }

    @Override
    int getLeaveChannelDialogTitle() {
        return R.string.leave_private_channel_title;
    }

    @Override
    int getLeaveChannelDialogDescription() {
        return R.string.leave_private_channel_desc;
    }

    @Override
    int getEnableChatroomNotificationDialogDescription() {
        return R.string.chatroom_notifications_must_be_enabled_to_modify_a_channels_notifications;
    }
}
