/*
 * Rebuilds the side-drawer menu for the selected standard channel on every refresh, in the same
 * way as the group chat adapter but with channel rules. The creator always gets the modify entry
 * instead of leave or join, inviting is limited on private channels, and viewing guidelines is
 * offered in every non-removed state.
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
 * An adapter that populates menu items for the side drawer when a standard channel is selected.
 *
 */
public class StandardChannelMenuAdapter extends ChannelMenuAdapter {
    /**
     * These values overlap with GroupChatMenuAdapter's ids but name other items. 10002 is invite
     * friends there and invite visitors here, and 10006 is notification settings there but
     * guidelines here, so an id only has meaning together with the adapter that produced it.
     */
    static final int ID_SEE_MEMBERS = 10001;
    static final int ID_INVITE_VISITORS = 10002;

    static final int ID_JOIN_CHANNEL = 10003;
    static final int ID_LEAVE_CHANNEL = 10004;
    static final int ID_DECLINE_INVITE = 10005;

    static final int ID_VIEW_GUIDELINES = 10006;
    static final int ID_NOTIFICATION_SETTINGS = 10007;

    StandardChannelMenuAdapter(Context context, View.OnClickListener listener){
        super(context, listener);
    }

    @Override
    protected String getEmptyPurposeString() {
        return getContext().getString(R.string.no_purpose_provided);
    }

    @Override
    public void refreshMenuItems() {
        mMenuItems.clear();

        TempChannel currentChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        // Resets pending requests and modify mode when the selected channel changes, so state from
        // the previous channel does not carry over.
        long cachedChannelId = mCurrentChannelId;
        mCurrentChannelId = currentChannel.mId;
        if (cachedChannelId != mCurrentChannelId) {
            mPendingNetworkActionMap.clear();
            mModifyingChannel = false;
        }

        if (currentChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_REMOVED) {
            return;
        }

        mMenuItems.add(new MenuItem(R.string.purpose_capitalized, 0));
        mMenuItems.add(new MenuItem(0, 2));
        mMenuItems.add(new MenuItem(R.string.members_capitalized, 0));
        mMenuItems.add(new MenuItem(ID_SEE_MEMBERS, R.string.see_members_title, 1));

        boolean isAcceptedMember = currentChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED;
        // Inviting needs an accepted subscription, and on a private channel only the creator may
        // invite. For example, a subscribed non-creator of a private channel gets no invite entry
        // and sees leave below.
        if (isAcceptedMember && (currentChannel.mAccessType != Constants.CHANNEL_ACCESS_TYPE_PRIVATE || currentChannel.mCreatorId == AccountManager.getInstance().getEntityId())) {
            mMenuItems.add(new MenuItem(ID_INVITE_VISITORS, R.string.invite_chatroom_visitors_title, 1));
        }

        mMenuItems.add(new MenuItem(R.string.channel_management_capitalized, 0));
        if (currentChannel.mCreatorId == AccountManager.getInstance().getEntityId()) {
            mMenuItems.add(new MenuItem(100, R.string.modify_channel_title, 1));
        } else {
            mMenuItems.add(new MenuItem(isAcceptedMember ? ID_LEAVE_CHANNEL : ID_JOIN_CHANNEL, isAcceptedMember ? R.string.leave_channel_title : R.string.join_channel_title, 1));
        }
        if (currentChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_INVITED) {
            mMenuItems.add(new MenuItem(ID_DECLINE_INVITE, R.string.decline_invitation_title, 1));
        }
        // The settings section with guidelines is always added, while notification settings are
        // added only for subscribed users.
        mMenuItems.add(new MenuItem(R.string.channel_settings_capitalized, 0));
        mMenuItems.add(new MenuItem(ID_VIEW_GUIDELINES, R.string.view_guidelines_title, 1));
        if (currentChannel.mSubscriptionState == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED) {
            mMenuItems.add(new MenuItem(ID_NOTIFICATION_SETTINGS, R.string.channel_notification_settings_title, 1));
        }
    }
}
