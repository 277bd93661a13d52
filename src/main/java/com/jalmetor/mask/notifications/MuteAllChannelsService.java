/*
 * Started by the "mute all" notification action. It sends a settings update that sets
 * chatroom_notification_setting to 1. On success it cancels the notification type given in the
 * intent, closes the notification shade and stops. On failure it closes the shade, shows a toast
 * and stops.
 */
package com.jalmetor.mask.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.jalmetor.mask.R;
import com.jalmetor.mask.net.EntitySettingRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MuteAllChannelsService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleSilenceRequest(intent, startId);
        // Not restarted if killed before the request finishes; stopSelf(startId) in the callbacks
        // stops the service only when no newer start request has arrived.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleSilenceRequest(Intent intent, final int startId) {
        Map<String, Object> params = new HashMap<>();
        params.put("chatroom_notification_setting", 1);
        EntitySettingRetrofitClient.getInstance().updateSettings(
                params,
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        int notificationType = intent.getIntExtra(
                                "com.jalmetor.EXTRA_GENERIC_TYPE", -1);
                        // -1 means the extra is missing; the builder's action passes 1.
                        if (notificationType != -1) {
                            NotificationManager.get().cancelNotification(notificationType);
                        }
                        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade after the
                        // action is handled.
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        stopSelf(startId);
                    }

                    @Override
                    public void onFailure(int errId, String errMsg,
                                          JSONObject data) {
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        Toast.makeText(MuteAllChannelsService.this, R.string.error_changes_not_saved,
                                Toast.LENGTH_LONG).show();
                        stopSelf(startId);
                    }
                });
    }
}
