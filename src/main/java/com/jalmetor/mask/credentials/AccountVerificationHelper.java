package com.jalmetor.mask.credentials;

import android.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;

import org.json.JSONObject;

/**
 * Helper class that facilitates interaction with the entity retrofit client base on
 * the current entity state.
 */

public class AccountVerificationHelper {

    /**
     * Shows the "verify your email address" dialog, which gives users the
     * option not to send a verification link.
     *
     * @param manager {@link android.app.FragmentManager} retrieved from an
     * activity.
     * @param message The description message that will give users context
     * as to why they need to verify their email. Can be null.
     * <strong> Note </strong> Do not hardcode this message.
     * @param responseHandler A response handler which reacts to the derived
     * response after the operation has finished. Can be null (if you're not
     * concerned about the response).
     */

    public static void showSendEmailVerificationDialog(final FragmentManager manager,
                                        final String message,
                                        final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        fragment.setTitle(Application.get().getString(R.string.verify_email_address_title));
        fragment.setMessage(message == null ? Application.get()
                .getString(R.string.you_cannot_perform_this_action_until_you_have_verified_your_email_address)
                : message);
        fragment.setPositiveButton(R.string.send_email_capital_first_letters, (dialog, which) -> {
             EntityRetrofitClient.getInstance()
             .sendEmailVerification(AccountManager.getInstance().getEntityId(),
                    new RetrofitResponseHandlers.JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            String email = JSONUtil.optString(response,
                                    "email");

                            Toast.makeText(Application.get(),
                                    getEmailVerificationSuccessString(email),
                                    Toast.LENGTH_LONG)
                                    .show();

                            if (responseHandler != null) {
                                responseHandler.onSuccess(response);
                            }

                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage, JSONObject response) {
                            Toast.makeText(Application.get(),
                                    getEmailVerificationFailureString(errorCode, response),
                                    Toast.LENGTH_LONG)
                                    .show();
                            if (responseHandler != null) {
                                responseHandler.onFailure(errorCode, errorMessage, response);
                            }
                        }
                    });
        });
        fragment.setNegativeButton(R.string.bttn_cancel, null);
        fragment.show(manager, "email_verification_dialog");
        Application.get().getPreferences()
                .edit()
                .putBoolean("email_verification_shown", true)
                .apply();
    }

    /***
     * @param email The email string. <em>Do not hardcode. </em>
     * @return The message telling that a verification link was sent to the given email.
     */

    public static String getEmailVerificationSuccessString(final String email) {
        return Application.get().getString(R.string.a_verification_link_has_been_sent, email);
    }

    /***
     * @param responseCode The response code retrieved from the failed response.
     * @param response The response {@link org.json.JSONObject}.
     * @return The failure message based on the response code and the email in the response.
     */

    public static String getEmailVerificationFailureString(final int responseCode,
                                                           final JSONObject response) {


        if (responseCode == ErrorCodes.VERIFICATION_CODE_REQUEST_RATE_EXCEEDED) {
            // We'll display a placeholder message instead if there
            // was an error retrieving the email
            String email = response.isNull("data")
                    ? ""
                    : JSONUtil.optString(response.optJSONObject("data"),
                    "email");

            return TextUtils.isEmpty(email) ?
                    Application.get().getString(R.string.multiple_verification_links_already_sent_to_your_email_address) :
                    Application.get().getString(R.string.multiple_verification_links_already_sent_to_blank, email);
        } else {
            return Application.get().getString(R.string.a_verification_link_could_not_be_sent);
        }
    }
}
