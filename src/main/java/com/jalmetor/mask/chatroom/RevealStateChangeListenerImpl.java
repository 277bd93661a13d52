/*
 * After a reveal, tells the notification client and updates the local chat participant and
 * anonymous post records. The participant map becomes a JSON object keyed by id strings, and its
 * key set is sent as a JSON array and drives both database updates. Those updates run in a single
 * async QueryTask that returns the modified table names so they can be notified.
 */
package com.jalmetor.mask.chatroom;

import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.ChatParticipantQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RevealStateChangeListenerImpl implements RevealStateChangeListener {

    @Override
    public void onRevealStateChanged(int revealFlags, TempChannel currentChannel, TempCheckIn checkIn, HashMap<Long, Integer> myFlagParticipantMap) {
        JSONObject jsonobj = new JSONObject();
        for (Long participantId : myFlagParticipantMap.keySet()) {
            try {
                // A put that throws is skipped, which leaves that participant out of the object.
                jsonobj.put(String.valueOf(participantId), myFlagParticipantMap.get(participantId));
            }
            catch (Exception ignored) {
            }
        }

        // Copied into a new set so that the same ids go to the request and to the background
        // query.
        Set<Long> participantIds = new HashSet<>(myFlagParticipantMap.keySet());
        NotificationRetrofitClient.getInstance().notifyChatroomOfReveal(currentChannel, checkIn,
                revealFlags, new JSONArray(participantIds), jsonobj);

        QueryTask.<Set<String>>build(() -> {
            Set<String> modifiedTables = ChatParticipantQueries.Update.updateChatParticipantsWithMyRevealFlag(participantIds, revealFlags);
            modifiedTables.addAll(AnonymousPostItemQueries.Update.updateAnonymousPostsWithMyRevealFlag(participantIds, revealFlags));

            return modifiedTables;
        }).async(true).notifyTables(true).run();
    }
}
