/*
 * Started service that sends the user's accept or decline answer to a contact request and reports
 * the result with a toast. It reads the sender id and the answer from the start intent and calls
 * confirmRelationship. On success it clears notification group 3 and closes system dialogs. If the
 * server returns a personal relationship state, it records the contact and notifies the sender. It
 * then refreshes contacts from the API. Every path calls stopSelf(startId) only after its network
 * callbacks finish.
 */
package com.jalmetor.mask.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.contacts.RelationshipHelper;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempAnonymousEntity;

import org.json.JSONObject;

public class ContactRequestResponseService
        extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // -1 is used when the extra is absent.
        final long requestSenderId = intent.getLongExtra("com.jalmetor.EXTRA_ENTITY", -1);
        // A missing extra reads as false, so it is sent as a decline.
        final boolean isAccepted = intent.getBooleanExtra("com.jalmetor.EXTRA_GENERIC_TYPE", false);

        ContactRetrofitClient.getInstance().confirmRelationship(requestSenderId, isAccepted, new RetrofitResponseHandlers.GenericResponseHandler<TempAnonymousEntity>() {
            @Override
            public void onSuccess(TempAnonymousEntity entityForResponse) {
                NotificationManager.get().removeNotificationsInGroup(3);
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade and system dialogs.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                // The contact is recorded and the sender notified only when the server's returned
                // state is personal. The toast below still follows isAccepted.
                if (entityForResponse.mMyRelationshipState == Constants.RELA_FLAG_PERSONAL) {
                    RelationshipHelper.acceptContact(entityForResponse);
                    NotificationRetrofitClient.getInstance().notifyContact(requestSenderId, "accept");
                }

                Toast.makeText(ContactRequestResponseService.this, getString(isAccepted ? R.string.contact_accepted : R.string.contact_declined), Toast.LENGTH_LONG).show();
                // Refresh from api
                ContactRetrofitClient.getInstance().fetchContacts(new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The service stops whether the refresh succeeds or fails.
                        // stopSelf(startId) stops only if no newer start has arrived since.
                        stopSelf(startId);
                    }

                    @Override
                    public void onFailure(int statusCode, String failureMessage, JSONObject errorResponse) {
                        stopSelf(startId);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String failureMessage, JSONObject errorResponse) {
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                // Without a server message, builds one that names the attempted action, accept or
                // decline.
                if (TextUtils.isEmpty(failureMessage)) {
                    failureMessage = getString(R.string.error_could_not_respond_to_contact_request, getString(isAccepted ? R.string.accept : R.string.decline));
                }
                Toast.makeText(ContactRequestResponseService.this, failureMessage, Toast.LENGTH_LONG).show();
                stopSelf(startId);
            }
        });

        // Not restarted if the process is killed, so an interrupted response is not retried.
        return Service.START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
