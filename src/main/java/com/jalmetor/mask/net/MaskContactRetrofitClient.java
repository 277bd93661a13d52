/*
 * Sends the user's phone numbers and email addresses to the server and merges the matching
 * accounts it returns into the locally stored phone contacts. The merge runs on the app executor
 * inside one database transaction, so the updates from a reply are committed together or rolled
 * back together. Listeners for the "phone_contact" table are notified in a finally block, whether
 * or not the merge succeeded, and the caller's handler is posted to the main thread.
 */
package com.jalmetor.mask.net;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.PhoneContact;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class MaskContactRetrofitClient extends BaseRetrofitClient {
    private static MaskContactRetrofitClient ourInstance = new MaskContactRetrofitClient();
    private ContactService mContactService;

    public static MaskContactRetrofitClient getInstance() {
        return ourInstance;
    }

    private MaskContactRetrofitClient() {
        mContactService = mRetrofit.create(ContactService.class);
    }

    public void fetchContactsFromPhoneBook(long userId, List<String> phoneNumbers, List<String> emails, final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", userId);
            // Both lists are wrapped as JSON arrays and sent in one POST together with the user
            // id.
            json.put("phone_numbers", new JSONArray(phoneNumbers));
            json.put("emails", new JSONArray(emails));
            mContactService.fetchContactsFromAddressBook(convertToRequestBody(json)).enqueue(new BaseCallback(new RetrofitResponseHandlers.JSONResponseHandler() {
                @Override
                public void onSuccess(final JSONObject jsonResponse) {
                    Application.get().getExecutorService().execute(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            // The database is opened outside the try block so the finally block
                            // can reach it to end the transaction.
                            SQLiteDatabase database = DatabaseManager.getInstance().getWritableDatabase();

                            try {
                                // The lookups below use both phone numbers and emails as keys in
                                // this map.
                                Map<String, PhoneContact> phoneContacts = PhoneContact.createPhoneContactsWithContactInfo(DatabaseManager.getInstance());
                                // All updates below share this transaction and are committed
                                // together when it ends.
                                database.beginTransaction();

                                JSONArray maskContactsJSON = jsonResponse.getJSONArray("contacts");
                                int maskContactsJSONLength = maskContactsJSON.length();
                                for (int i = 0; i < maskContactsJSONLength; i++) {
                                    JSONObject contactJSON = maskContactsJSON.getJSONObject(i);
                                    // getString throws if either key is missing, which abandons
                                    // the whole reply; the transaction is then rolled back.
                                    String phoneNumber = contactJSON.getString("phone_number");
                                    String email = contactJSON.getString("email");
                                    if (phoneContacts.containsKey(phoneNumber)) {
                                        // A phone-number match updates the contact regardless of
                                        // its save count, unlike the email match below.
                                        phoneContacts.get(phoneNumber).update(contactJSON, false);
                                    }
                                    if (phoneContacts.containsKey(email)) {
                                        PhoneContact phoneContact = phoneContacts.get(email);

                                        // Only apply the email match if the contact hasn't been saved yet.
                                        if (phoneContact.getSaveCount() == 0) {
                                            phoneContact.update(contactJSON, false);
                                        }
                                    }
                                }

                                if (responseHandler != null) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            responseHandler.onSuccess(jsonResponse);
                                        }
                                    });
                                }
                                // Marking the transaction successful is what makes endTransaction
                                // commit rather than roll back.
                                database.setTransactionSuccessful();
                            } catch (final Exception ex) {
                                // Report the failure to the caller on the main thread.
                                if (responseHandler != null) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The failure carries the exception's message and a
                                            // null result, so handlers must accept a null JSON
                                            // object here.
                                            responseHandler.onFailure(0, ex.getMessage(), null);
                                        }
                                    });
                                }
                            } finally {
                                // Without the successful mark set above, ending the transaction
                                // rolls back every update from this reply; listeners are notified
                                // in both cases.
                                database.endTransaction();
                                DatabaseManager.getInstance().notifyDataChangeListeners("phone_contact");
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, String error, JSONObject result) {
                    if (responseHandler != null) {
                        // HTTP failures skip the merge entirely and are forwarded to the caller
                        // unchanged.
                        responseHandler.onFailure(statusCode, error, result);
                    }
                }
            }));
        } catch (JSONException e) {
        }
    }

    private interface ContactService {
        @POST("api/contacts/externals")
        Call<ResponseBody> fetchContactsFromAddressBook(@Body RequestBody body);
    }
}
