/*
 * Builds the member list for a channel by extending the chatroom member adapter with channel
 * rules: which option buttons each participant row enables, which channel subscriptions fill the
 * list for a search text, and which table's changes refresh it. Each button rule compares the
 * participant's global id with mEntity from the parent adapter, and removal also checks the
 * channel's creator id.
 */
package com.jalmetor.mask.chatroom;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.ChannelSubscription;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.HashMap;
import java.util.Map;

public class ChannelMemberAdapter extends ChatroomMemberAdapter {
    /**
     * Channel whose creator id decides removal rights; it is set in the constructor.
     */
    TempChannel mTempChannel;

    public ChannelMemberAdapter(TempChannel tempChan, Context context, View.OnClickListener onClickListener) {
        super(context, onClickListener);
        mTempChannel = tempChan;
    }

    @Override
    protected Map<Integer, Boolean> getMessageOptionsConfiguration(final ViewHolder holder, final ChatParticipant chatParticipant) {
        Map<Integer, Boolean> configurationMap = new HashMap<>();

        configurationMap.put(R.id.bttn_profile, true);
        configurationMap.put(R.id.bttn_reveal, !chatParticipant.doesPersonalRelationshipExist());

        // Chat is enabled for every participant except the one whose id matches mEntity.
        boolean canChat = chatParticipant.getGlobalId() != mEntity.getGlobalId();
        configurationMap.put(R.id.bttn_chat, canChat);

        // Can't friend if already in a relationship
        configurationMap.put(R.id.bttn_friend, !chatParticipant.doesPersonalRelationshipExist());

        // Only the channel creator can remove members, and not themselves.
        boolean canRemove = chatParticipant.getGlobalId() != mEntity.getGlobalId() && mTempChannel.mCreatorId == mEntity.getGlobalId();
        // Example: when mCreatorId equals mEntity's id and the row is another participant, remove
        // is enabled; otherwise it is disabled.
        configurationMap.put(R.id.bttn_remove, canRemove);

        // Can't block yourself
        configurationMap.put(R.id.bttn_block, chatParticipant.getGlobalId() != mEntity.getGlobalId());

        return configurationMap;
    }

    @Override
    protected Cursor fetchDataCursor(TempCheckIn checkIn, String searchText) {
        // Returns the channel subscriptions matching the search text
        Cursor c = ChannelSubscription.findMatchingSubscriptions(searchText, false,
                true, true, false,
                checkIn, mTempChannel, null);
        return c;
    }

    @Override
    protected String getRefreshTriggeringTable() {
        // Refresh is keyed to chat_participant even though rows come from channel subscriptions.
        return "chat_participant";
    }
}
