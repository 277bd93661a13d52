/*
 * Started by a channel's "mute" notification action. It asks the server to set that channel's
 * notification setting to 1. On success it cancels only that channel's notification, by tag and id
 * 1, then closes the notification shade. On failure it closes the shade and shows a toast. Each
 * start stops itself with its own start id.
 */
package com.jalmetor.mask.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.jalmetor.mask.R;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;

import org.json.JSONObject;

public class MuteChannelService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleSilenceRequest(intent, startId);
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleSilenceRequest(Intent intent, final int startId) {
        // The intent must carry the channel, or reading channel.mId throws; the builder's mute
        // action always adds it.
        TempChannel channel = intent.getParcelableExtra("com.jalmetor.mask.EXTRA_CHANNEL");
        ChannelRetrofitClient.getInstance().updateChannelNotificationSetting(
                channel.mId,
                1,
                new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
                    @Override
                    public void onSuccess(TempChannel data) {
                        NotificationManager.get().cancelNotification(
                                NotificationManager.generateNewMessageTagForChannel(channel),
                                1
                        );
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        stopSelf(startId);
                    }

                    @Override
                    public void onFailure(int errId, String errMsg,
                                          JSONObject data) {
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        Toast.makeText(MuteChannelService.this, R.string.error_changes_not_saved,
                                Toast.LENGTH_LONG).show();
                        stopSelf(startId);
                    }
                });
    }
}
