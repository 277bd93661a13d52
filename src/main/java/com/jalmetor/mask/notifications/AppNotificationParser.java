/*
 * Stores a JSON array of server notifications as AppNotification records, creating new records or
 * updating existing ones. First it collects every entry's "id" and loads the matching existing
 * records in one lookup. It then walks the array and skips any entry that the inner validator
 * rejects. An entry with a stored match is updated; any other entry becomes a new record. mIsNew
 * is passed to every create and update. Only the last valid entry may trigger the listener, and
 * only when mPreventListenerNotifying is false.
 */
package com.jalmetor.mask.notifications;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AppNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppNotificationParser {

    private JSONArray mNotificationJsonArray;
    private boolean mIsNew;
    /**
     * When true, no entry triggers the listener, not even the last valid one.
     */
    private boolean mPreventListenerNotifying;

    public AppNotificationParser(JSONArray jsonArray, boolean isNew, boolean preventListenerNotifying) {
        mNotificationJsonArray = jsonArray;
        mIsNew = isNew;
        mPreventListenerNotifying = preventListenerNotifying;
    }

    public void parseNotifications() {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        List<Long> notificationIds = new ArrayList<>();

        int notificationCount = mNotificationJsonArray.length();
        for (int i = 0; i < notificationCount; i++) {
            // Ids are collected from every entry, valid or not, so the lookup may include entries
            // that are skipped later. optLong gives 0 when "id" is absent or not numeric.
            notificationIds.add(mNotificationJsonArray.optJSONObject(i).optLong("id"));
        }

        AppNotificationValidator validator = new AppNotificationValidator();

        Map<Long, AppNotification> appNotificationMap = AppNotification.createAppNotificationsMapByGlobalIds(
                databaseManager,
                notificationIds,
                "global_id ASC");

        // The listener flag is tied to the last entry that passes validation.
        notificationCount = mNotificationJsonArray.length();
        // Scans backwards for the last valid entry. With three entries where only index 1 passes,
        // this stops at 1. If none pass, it ends at -1, so no entry triggers the listener.
        int lastValidIndex = notificationCount - 1;
        while (lastValidIndex >= 0 && !validator.isValid(mNotificationJsonArray.optJSONObject(lastValidIndex))) {
            lastValidIndex--;
        }
        for (int i = 0; i < notificationCount; i++) {
            JSONObject notificationJSON = mNotificationJsonArray.optJSONObject(i);

            if (validator.isValid(notificationJSON)) {
                // Matches on the JSON "id". Manual generic entries are not required to carry one,
                // so their lookup uses optLong's default of 0.
                AppNotification existingNotification = appNotificationMap.get(notificationJSON.optLong("id"));

                if (existingNotification == null) {
                    // the last notification will trigger listener
                    AppNotification.createNewAppNotification(
                            databaseManager, notificationJSON, mIsNew, i == lastValidIndex && !mPreventListenerNotifying);
                } else {
                    // the last notification will trigger listener
                    existingNotification.update(notificationJSON, mIsNew, i == lastValidIndex && !mPreventListenerNotifying);
                }
            }
        }
    }

    // checks that the fields required for each notification type are present
    private class AppNotificationValidator {

        /**
         * An entry passes only if "type" is present and non-null and every field required for that
         * type is non-null; org.json's isNull counts a missing key as null. Types not listed reach
         * default and are rejected.
         */
        private boolean isValid(JSONObject jsonObject) {
            if (jsonObject.isNull("type")) {
                return false;
            }
            switch (jsonObject.optInt("type")) {
                case Constants.FCM_SERVER_TYPE_MANUAL_GENERIC:
                    // should have "title" and "content" fields
                    return !jsonObject.isNull("title")
                            && !jsonObject.isNull("content");
                case Constants.FCM_SERVER_TYPE_NEW_PARTICIPANT:
                    return !jsonObject.isNull("id")
                            && !jsonObject.isNull("sender_id")
                            && !jsonObject.isNull("sender_name")
                            && !jsonObject.isNull("entity_type")
                            && !jsonObject.isNull("place_id")
                            && !jsonObject.isNull("place_type_alias")
                            && !jsonObject.isNull("place_name")
                            && !jsonObject.isNull("date_created");
                // Reveal and vote share one rule: they need "additional_info" but not
                // "sender_name".
                case Constants.FCM_SERVER_TYPE_REVEAL:
                case Constants.FCM_SERVER_TYPE_VOTE:
                    return !jsonObject.isNull("id")
                            && !jsonObject.isNull("sender_id")
                            && !jsonObject.isNull("entity_type")
                            && !jsonObject.isNull("place_id")
                            && !jsonObject.isNull("place_type_alias")
                            && !jsonObject.isNull("place_name")
                            && !jsonObject.isNull("additional_info")
                            && !jsonObject.isNull("date_created");
                // Channel entries need place fields but no sender fields.
                case Constants.FCM_SERVER_TYPE_NEW_CHANNEL:
                    return !jsonObject.isNull("id")
                            && !jsonObject.isNull("place_id")
                            && !jsonObject.isNull("place_type_alias")
                            && !jsonObject.isNull("place_name")
                            && !jsonObject.isNull("additional_info")
                            && !jsonObject.isNull("date_created");
                // Both contact types need sender fields but no place fields.
                case Constants.FCM_SERVER_TYPE_CONTACT_REQUEST:
                case Constants.FCM_SERVER_TYPE_CONTACT_ACCEPTED:
                    return !jsonObject.isNull("id")
                            && !jsonObject.isNull("sender_id")
                            && !jsonObject.isNull("sender_name")
                            && !jsonObject.isNull("entity_type")
                            && !jsonObject.isNull("date_created");
                default:
                    return false;
            }
        }
    }
}
