/*
 * Translates notification settings between three string option names and integer codes from
 * Constants.ServerNotificationSettings.Value, in both directions, and maps the server key
 * "CHATROOM" to a local key name.
 */
package com.jalmetor.mask.settings;

import com.jalmetor.mask.Constants;

public class ServerSettingsConverter {

    /**
     * Unrecognised strings return 0; a null argument throws NullPointerException, as any switch on
     * a String does.
     */
    public static int convertToServerSettingsValue(String settingsValue) {
        int convertedValue = 0;
        switch (settingsValue) {
            case "do_not_disturb":
                convertedValue = Constants.ServerNotificationSettings.Value.OFF;
                break;
            case "all_notifications":
                convertedValue = Constants.ServerNotificationSettings.Value.ON;
                break;
            case "only_mentions":
                convertedValue = Constants.ServerNotificationSettings.Value.SPECIAL_MENTIONING;
                break;
        }
        return convertedValue;
    }

    public static String convertFromServerSettingsValue(int settingsValue) {
        // Any code other than the three constants returns null.
        String convertedValue = null;
        switch (settingsValue) {
            case Constants.ServerNotificationSettings.Value.OFF:
                convertedValue = "do_not_disturb";
                break;
            case Constants.ServerNotificationSettings.Value.ON:
                convertedValue = "all_notifications";
                break;
            case Constants.ServerNotificationSettings.Value.SPECIAL_MENTIONING:
                convertedValue = "only_mentions";
                break;
        }
        return convertedValue;
    }

    public static String convertFromServerSettingsKey(String settingsKey) {
        // Only "CHATROOM" is mapped; any other key returns null, and a null key throws
        // NullPointerException.
        String convertedKey = null;
        switch (settingsKey) {
            case "CHATROOM":
                convertedKey = "chatroom_notification_settings";
                break;
        }
        return convertedKey;
    }
}
