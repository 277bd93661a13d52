/*
 * Handles chatroom-wide menu actions: switching whether the user's active status is displayed, and
 * explaining that setting in a help dialog. The switch follows the same pattern as the channel
 * actions. It refuses to start while a request for the same row is pending, marks the row busy and
 * sends the flipped preference value through EntitySettingRetrofitClient. Both callbacks then
 * clear the busy mark.
 */
package com.jalmetor.mask.chatroom.menu;

import android.app.Fragment;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.net.EntitySettingRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class ChatroomMenuItemClickListener extends BaseMenuItemClickListener {

    /**
     * Sends the negation of the stored display_active_status preference, treating an unset
     * preference as true. Stored true or unset sends false; stored false sends true. This method
     * does not write the local preference; on success it only sends a local application message.
     */
    protected void toggleDisplayActiveStatus(final Fragment fragment,
                                             final ChatroomMenuFragment.MenuAdapter adapter,
                                             final int identifier) {
        // While a previous update for this row is pending, a second tap only shows a wait toast.
        if (adapter.isNetworkActionPending(identifier)) {
            Toast.makeText(Application.get(), R.string.looks_like_we_still_need_more_time_to_update_this_setting,
                    Toast.LENGTH_LONG).show();
            return;
        }

        changeNetworkCallProgress(adapter, identifier, true);
        Map<String, Object> params = new HashMap<>();
        params.put("display_active_status",
                !Application.get().getPreferences().getBoolean("display_active_status", true));
        EntitySettingRetrofitClient.getInstance().updateSettings(params,
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        changeNetworkCallProgress(adapter, identifier, false);
                        // 112: local notice that the account settings were updated
                        ApplicationMessageCenter.getInstance().sendLocalMessage(
                                Message.obtain(null, Constants.ApplicationMessage.DISPLAY_ACTIVE_STATUS_CHANGE));
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, JSONObject response) {
                        // Clears the busy mark first. An unverified e-mail shows the verification
                        // dialog while the activity is present; any other case shows a toast with
                        // the server message, or a generic fallback when that message is null or
                        // empty.
                        changeNetworkCallProgress(adapter, identifier, false);
                        // 53: the account's e-mail address is not verified yet
                        if (ActivityUtil.isActivityPresent(fragment.getActivity())
                                && errorCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                            AccountVerificationHelper.showSendEmailVerificationDialog(fragment.getFragmentManager(),
                                    null, null);
                        } else {
                            Toast.makeText(Application.get(),
                                    TextUtils.isEmpty(errorMessage)
                                            ? Application.get().getString(R.string.error_something_went_wrong_try_again_later)
                                            : errorMessage,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Explains the active-status setting; the single OK button has no listener.
     */
    protected void showActiveStatusHelpDialog(Fragment fragment) {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(fragment.getString(R.string.active_status_title));
        dialogFragment.setMessage(fragment.getString(R.string.active_status_desc));
        dialogFragment.setPositiveButton(R.string.bttn_ok, null);
        dialogFragment.show(fragment.getFragmentManager(), "active_status_help_dialog");
    }
}
