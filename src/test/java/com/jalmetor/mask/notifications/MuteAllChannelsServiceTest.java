package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuteAllChannelsServiceTest {

    @Test
    public void muteAllTurnsChatroomNotificationsOffOnTheServer() {
        Backend.signIn("mute.all@example.com", "Moe");
        // The settings fetched at sign-in are in before the action is tapped; a later reply would
        // write the old setting back.
        Backend.waitFor(() -> Application.get().getPreferences().contains("chatroom_notification_settings"));

        // The intent the message notification's "mute all" action carries.
        Intent action = new Intent(Application.get(), MuteAllChannelsService.class).putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", 1);
        Robolectric.buildService(MuteAllChannelsService.class, action).create().startCommand(0, 1);

        Backend.waitFor(() -> "do_not_disturb".equals(Application.get().getPreferences().getString("chatroom_notification_settings", null)));
        assertEquals("do_not_disturb", Application.get().getPreferences().getString("chatroom_notification_settings", null));
    }
}
