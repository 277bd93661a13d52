package com.jalmetor.mask.settings;

public class ServerSettingsConverter {

    /**
     * Maps a preference string to its server code 1 to 3. Unknown strings give 0, and a null
     * string throws when switched on.
     */
    public static int convertToServerSettingsValue(String settingsValue) {
        int convertedValue = 0;
        switch (settingsValue) {
            case "do_not_disturb":
                convertedValue = 1;
                break;
            case "all_notifications":
                convertedValue = 2;
                break;
            case "only_mentions":
                convertedValue = 3;
                break;
        }
        return convertedValue;
    }

    /**
     * Inverse of the mapping above. Any code outside 1 to 3, including 0, gives null.
     */
    public static String convertFromServerSettingsValue(int settingsValue) {
        String convertedValue = null;
        switch (settingsValue) {
            case 1:
                convertedValue = "do_not_disturb";
                break;
            case 2:
                convertedValue = "all_notifications";
                break;
            case 3:
                convertedValue = "only_mentions";
                break;
        }
        return convertedValue;
    }

    /**
     * Only "CHATROOM" is mapped, and every other key gives null.
     */
    public static String convertFromServerSettingsKey(String settingsKey) {
        String convertedKey = null;
        switch (settingsKey) {
            case "CHATROOM":
                convertedKey = "chatroom_notification_settings";
                break;
        }
        return convertedKey;
    }
}
