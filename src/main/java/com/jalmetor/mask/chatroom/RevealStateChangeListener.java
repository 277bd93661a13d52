/*
 * Receives a successful reveal: its bits, the channel, the place, and a map of participant ids to
 * flags.
 */
package com.jalmetor.mask.chatroom;

import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.HashMap;

public interface RevealStateChangeListener {

    void onRevealStateChanged(int revealFlags, TempChannel currentChannel, TempCheckIn checkIn, HashMap<Long, Integer> myFlagParticipantMap);
}
