/*
 * Rebuilds the side-drawer menu for the selected group chat on every refresh, choosing entries
 * from the current user's subscription state and from whether that user created the chat. The list
 * mixes rows created without an id and clickable rows carrying the ID_ constants below, which
 * GroupChatMenuItemClickListener switches on.
 */
package com.jalmetor.mask.chatroom.menu;

import android.content.Context;
import android.view.View;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.objects.TempChannel;

/**
 * An adapter that populates menu items for the side drawer when a group chat is selected.
 *
 */
public class GroupChatMenuAdapter extends ChannelMenuAdapter {
    static final int ID_SEE_MEMBERS = 10001;
    static final int ID_INVITE_FRIENDS = 10002;

    static final int ID_JOIN_GROUP_CHAT = 10003;
    static final int ID_LEAVE_GROUP_CHAT = 10004;
    static final int ID_DECLINE_INVITE = 10005;

    static final int ID_NOTIFICATION_SETTINGS = 10006;

    GroupChatMenuAdapter(Context context, View.OnClickListener listener) {
        super(context, listener);
    }

    @Override
    protected String getEmptyPurposeString() {
        return getContext().getString(R.string.no_description_provided);
    }

    @Override
    public void refreshMenuItems() {
        mMenuItems.clear();

        TempChannel currentChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        // The inherited pending-request map and modify mode belong to one channel. When the
        // selected channel's id differs from the cached one, both are reset, so a request still
        // running for the previous channel neither blocks nor marks items of the new one.
        long cachedChannelId = mCurrentChannelId;
        mCurrentChannelId = currentChannel.mId;
        if (cachedChannelId != mCurrentChannelId) {
            mPendingNetworkActionMap.clear();
            mModifyingChannel = false;
        }

        // A removed subscription leaves the list empty, because it was already cleared above.
        if (currentChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_REMOVED) {
            return;
        }

        mMenuItems.add(new MenuItem(R.string.description_capitalized, 0));
        mMenuItems.add(new MenuItem(0, 2));
        mMenuItems.add(new MenuItem(R.string.members_capitalized, 0));
        mMenuItems.add(new MenuItem(ID_SEE_MEMBERS, R.string.see_members_title, 1));

        boolean isMember = currentChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED;
        if (isMember) {
            mMenuItems.add(new MenuItem(ID_INVITE_FRIENDS, R.string.invite_friends_title, 1));
        }

        mMenuItems.add(new MenuItem(R.string.group_chat_management_capitalized, 0));
        if (isMember) {
            mMenuItems.add(new MenuItem(100, R.string.modify_group_chat_title, 1));
        }
        // The creator never gets leave or join. A non-creator sees leave when subscribed and join
        // otherwise. An invited non-creator, for example, gets see members, join and decline, but
        // no invite, modify or notification entries.
        if (currentChannel.mCreatorId != AccountManager.getInstance().getEntityId()) {
            mMenuItems.add(new MenuItem(isMember ? ID_LEAVE_GROUP_CHAT : ID_JOIN_GROUP_CHAT, isMember ? R.string.leave_group_chat_title : R.string.join_group_chat_title, 1));
        }
        if (currentChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_INVITED) {
            mMenuItems.add(new MenuItem(ID_DECLINE_INVITE, R.string.decline_invitation_title, 1));
        }
        if (currentChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED) {
            mMenuItems.add(new MenuItem(R.string.group_chat_settings_capitalized, 0));
            mMenuItems.add(new MenuItem(ID_NOTIFICATION_SETTINGS, R.string.group_chat_notification_settings_title, 1));
        }
    }
}
