/*
 * Handles a start request that carries an entity, a check-in, an optional channel and a reveal
 * flag, and sends a reveal request for that entity at the check-in's place. Before calling the API
 * it checks that the user is still at the place and the entity is still a participant there. If
 * either check fails, it shows a toast, broadcasts ACTION_CLOSE_SYSTEM_DIALOGS and stops. On
 * success it updates local reveal state through RevealStateChangeListenerImpl and cancels the
 * channel's reveal notification. On failure it shows an error toast instead. Every path ends with
 * stopSelf(startId).
 */
package com.jalmetor.mask.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.RevealStateChangeListenerImpl;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * This service is used to reciprocate a given reveal to the user. It calls the reveal api
 * for the entity passed in the intent and updates the reveal state on success.
 */
public class ReciprocateNotificationRevealService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        reciprocateReveal(intent, startId);
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    private void reciprocateReveal(Intent intent, final int startId) {
        final TempAnonymousEntity entity = intent.getParcelableExtra("com.jalmetor.EXTRA_ENTITY");
        final TempCheckIn tempCheckIn = intent.getParcelableExtra("com.jalmetor.EXTRA_CHECKIN");
        final TempChannel tempChannel = intent.getParcelableExtra("com.jalmetor.mask.EXTRA_CHANNEL");
        // The flag defaults to 0 when the extra is absent and is passed unchanged to both the API
        // call and the local listener.
        final int revealFlag = intent.getIntExtra("com.jalmetor.mask.EXTRA_FLAG", 0);

        // Return if the user is no longer checked in at the place
        if (!PlaceHelper.isHere(tempCheckIn.getIdentifier())) {
            Toast.makeText(this, R.string.cannot_reveal_checked_out_of_chatroom, Toast.LENGTH_LONG).show();
            // ACTION_CLOSE_SYSTEM_DIALOGS closes open system dialogs such as the notification
            // shade, and each exit path sends it before stopping.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // Passing startId stops the service only if no newer start request has arrived, so a
            // later reveal still in progress keeps running.
            stopSelf(startId);
            return;
        }

        if (!ChatParticipant.isParticipantPresent(entity.mId, tempCheckIn.getIdentifier())) {
            Toast.makeText(this, R.string.error_could_not_reveal_information_to_checked_out_user, Toast.LENGTH_LONG)
                    .show();
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            stopSelf(startId);
            return;
        }

        final HashMap<Long, Integer> myFlagParticipantMap = new HashMap<>();
        // The map holds only the revealed entity and its mMyFlag, and the listener receives it on
        // success.
        myFlagParticipantMap.put(entity.mId, entity.mMyFlag);

        List<Long> participantsToDisplayInsteadOfToastForForbiddenRequest = new ArrayList<>();
        participantsToDisplayInsteadOfToastForForbiddenRequest.add(entity.mId);
        ContactRetrofitClient.getInstance().revealIdentity(entity.mId, tempCheckIn.mPlaceId,
                tempCheckIn.mPlaceType,
                (tempChannel == null ? null : tempChannel.mId), revealFlag, null,
                 new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        RevealStateChangeListenerImpl revealListener = new RevealStateChangeListenerImpl();

                        revealListener.onRevealStateChanged(revealFlag, tempChannel, tempCheckIn, myFlagParticipantMap);
                        // The tag is rebuilt from the same channel, which may be null, so the
                        // matching reveal notification is cancelled.
                        String tag = NotificationManager.generateNewRevealTagForChannel(tempChannel);
                        NotificationManager.get().cancelNotification(tag, 5);
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        stopSelf(startId);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, JSONObject errorObject) {
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        // The server's error message is preferred, and a null or empty one falls
                        // back to the generic reveal error string.
                        Toast.makeText(Application.get(), TextUtils.isEmpty(errorMessage)
                            ? Application.get().getString(R.string.error_reveal_information)
                            : errorMessage, Toast.LENGTH_LONG).show();
                        stopSelf(startId);
                    }
                 });
    }
}
