/*
 * Builds the menu for a direct-message conversation from the channel currently selected in
 * ChatroomChannelCoordinator. refreshMenuItems rebuilds the whole list on each call. It adds a
 * management section (profile, optional reveal, archive or restore, block), then a notifications
 * section with either mute or unmute. The ids 100–106 tag the action rows.
 */
package com.jalmetor.mask.chatroom.menu;

import android.content.Context;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.objects.TempChannel;

public class DirectMessageMenuAdapter extends BaseMenuAdapter {
    static final int ID_VIEW_PROFILE = 100;
    static final int ID_REVEAL_INFORMATION = 101;
    static final int ID_ARCHIVE_CONVERSATION = 102;
    static final int ID_RESTORE_CONVERSATION = 103;
    static final int ID_BLOCK_USER = 104;
    static final int ID_MUTE_CONVERSATION = 105;
    static final int ID_UNMUTE_CONVERSATION = 106;

    /**
     * Id of the channel the items were last built for, compared on each refresh to detect a
     * channel switch.
     */
    long mCurrentChannelId;

    DirectMessageMenuAdapter(Context context) {
        super(context);
        refreshMenuItems();
    }

    @Override
    int getAdditionalViewTypeCount() {
        return 0;
    }

    @Override
    public void refreshMenuItems() {
        mMenuItems.clear();
        TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        // Compares the old id with the new one while storing the new one. For example, with the
        // old id 7 and the new id 9, the test is true and pending actions are dropped; the next
        // refresh on 9 keeps them.
        if (mCurrentChannelId != (mCurrentChannelId = channel.mId)) {
            mPendingNetworkActionMap.clear();
        }
        // View type 0 is a section header, 1 a regular row
        mMenuItems.add(new MenuItem(R.string.conversation_management_capitalized,
                0));
        mMenuItems.add(new MenuItem(ID_VIEW_PROFILE, R.string.view_profile_title,
                1));

        ChatParticipant participant = ChatParticipant.findCheckedInParticipant(
                channel.mRecipientId, channel.getPlaceIdentifier());
        // The reveal row appears only when a participant checked in at the channel's place is
        // found and no personal relationship with them exists.
        if (participant != null && !participant.doesPersonalRelationshipExist()) {
            mMenuItems.add(new MenuItem(ID_REVEAL_INFORMATION, R.string.reveal_information_title,
                    1));
        }

        boolean archiveCurrentConversation =
                channel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED;
        mMenuItems.add(new MenuItem(archiveCurrentConversation
                ? ID_ARCHIVE_CONVERSATION : ID_RESTORE_CONVERSATION, archiveCurrentConversation
                ? R.string.archive_conversation_title : R.string.restore_conversation_title,
                1));
        mMenuItems.add(new MenuItem(ID_BLOCK_USER, R.string.block_user_title, 1));

        mMenuItems.add(new MenuItem(R.string.notifications_capitalized, 0));
        // When mNotificationSetting equals 1 the row offers unmute; any other value offers mute.
        boolean muteCurrentConversation = channel.mNotificationSetting ==
                1;
        mMenuItems.add(new MenuItem(muteCurrentConversation ? ID_UNMUTE_CONVERSATION
                : ID_MUTE_CONVERSATION, muteCurrentConversation
                ? R.string.unmute_conversation_title : R.string.mute_conversation_title,
                1));
    }
}
