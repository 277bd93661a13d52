/*
 * Visitor list version of the member adapter: it lists participants from a matching-participants
 * query driven by the filter and check-in, and enables option buttons per participant. Profile is
 * always on and remove always off, reveal and friend appear only without a personal relationship,
 * and chat and block are hidden on the local entity's own row.
 */
package com.jalmetor.mask.chatroom;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.HashMap;
import java.util.Map;

public class ChatroomVisitorAdapter extends ChatroomMemberAdapter {

    public ChatroomVisitorAdapter(Context context, View.OnClickListener subItemClickListener) {
        super(context, subItemClickListener);
    }

    @Override
    protected Map<Integer, Boolean> getMessageOptionsConfiguration(ViewHolder holder, ChatParticipant participant) {
        Map<Integer, Boolean> options = new HashMap<>();
        options.put(R.id.bttn_profile, true);
        options.put(R.id.bttn_reveal, !participant.doesPersonalRelationshipExist());
        options.put(R.id.bttn_chat, participant.getGlobalId() != mEntity.getGlobalId());
        options.put(R.id.bttn_friend, !participant.doesPersonalRelationshipExist());
        options.put(R.id.bttn_remove, false);
        options.put(R.id.bttn_block, participant.getGlobalId() != mEntity.getGlobalId());
        return options;
    }

    @Override
    protected String getRefreshTriggeringTable() {
        return "chat_participant";
    }

    @Override
    protected Cursor fetchDataCursor(TempCheckIn tempCheckIn, String filter) {
        // The four booleans and the trailing null are fixed; only the filter and check-in vary
        // between calls.
        return ChatParticipant.getAllMatchingParticipantsCursor(filter, true, true, true, false, tempCheckIn, null);
    }
}
