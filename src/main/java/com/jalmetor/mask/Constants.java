package com.jalmetor.mask;

@SuppressWarnings("JavadocReference")
public interface Constants extends com.jalmetor.library.Constants {

    /**
     * Intent extra keys. Sender and receiver must use the same constant, because the string value
     * is the actual key.
     */
    String EXTRA_CHANNEL = "com.jalmetor.mask.EXTRA_CHANNEL";

    String EXTRA_FLAG = "com.jalmetor.mask.EXTRA_FLAG";

    String EXTRA_PHONE_NUMBER = "com.jalmetor.mask.EXTRA_PHONE_NUMBER";

    String EXTRA_EMAIL = "com.jalmetor.mask.EXTRA_EMAIL";

    String EXTRA_INCLUDE_BUSINESSES = "com.jalmetor.mask.INCLUDE_BUSINESSES";

    String EXTRA_SELECTED_TAB = "com.jalmetor.mask.EXTRA_SELECTED_TAB";

    String EXTRA_BUNDLE_DATA = "com.jalmetor.mask.EXTRA_BUNDLE_DATA";

    String EXTRA_TRANSITION_PREFIX = "com.jalmetor.mask.EXTRA_TRANSITION_PREFIX";

    String EXTRA_TRANSITION_NAME = "com.jalmetor.mask.EXTRA_TRANSITION_NAME";

    String EXTRA_IN_ANIMATION = "com.jalmetor.mask.EXTRA_IN_ANIMATION";

    /**
     * The key is whatever this string holds, so code that reads it must use this constant and not
     * build the name from a pattern.
     */
    String EXTRA_OUT_ANIMATION = "com.jalmetor.mask_EXTRA_OUT_ANIMATION";

    /**
     * SharedPreferences keys. Changing a value does not migrate data: values saved under the old
     * key become unreachable.
     */
    String PREF_JSON_WEB_TOKEN = "json_web_token";

    /**
     * Changing either file name leaves existing preferences behind in the old file.
     */
    String PREF_FILE_NAME = "com_jalmetor_prefs";

    String PREF_ENCRYPTED_FILE_NAME = "com_jalmetor_encrypted_prefs";
    
    String PREF_APP_VERSION = "mask_app_version";

    String PREF_APP_LAST_BACKGROUNDED = "last_backgrounded";

    String PREF_APP_THEME = "app_theme";

    String PREF_MY_LOCATIONS_LAST_UPDATED = "my_locations_last_updated";

    String PREF_PARTICIPANTS_LAST_UPDATED = "participants_last_updated";

    String PREF_REVEALS_LAST_UPDATED = "reveals_last_updated";

    String PREF_RELATIONSHIPS_LAST_UPDATED = "relationships_last_updated";

    String PREF_CONTACTS_LAST_UPDATED = "contacts_last_updated";

    String PREF_USER_GLOBAL_ID = "user_id";

    String PREF_NEW_MESSAGE_NOTIFICATION_TAGS = "new_message_notification_tags";

    String PREF_NEW_REVEAL_NOTIFICATION_TAGS = "new_reveal_notification_tags";

    String PREF_MANUAL_GENERIC_NOTIFICATION_TAGS = "manual_generic_notification_tags";

    String PREF_CHAT_NOTIFICATION_SETTINGS = "chatroom_notification_settings";

    String PREF_LOCATION_LAST_UPLOADED = "location_last_uploaded";

    String PREF_CHECKIN_SELECTED = "checkin_selected";

    String PREF_CHANNEL_SELECTED = "channel_selected";

    String PREF_TOKEN = "session_token";

    String PREF_NEW_REGISTRANT = "new_registrant";

    String PREF_APPLE_SIGN_IN_USER_INFO = "apple_sign_in_user_info";

    String PREF_GCM_REGISTRATION_ID = "gcm_registration_id";

    String PREF_LAST_CHECKIN = "last_checkin";

    String PREF_AUTOMATIC_CHECKIN_NOTIFICATION_LAST_SENT = "automatic_checkin_notification_last_sent";

    String PREF_REQUEST_CITY_NOTIFICATION_LAST_SENT = "request_city_last_sent";

    String PREF_GENDER_EXPERTISE_TRAIT_AWARE = "include_gender_expertise_shown";

    String PREF_LAST_EXTRA_OUTPUT_URI = "last_extra_output_uri";

    String PREF_APP_NOTIFICATIONS_LAST_SAVED = "app_notifications_last_saved";

    String PREF_NOTIFICATION_TOOLTIP_SHOWN = "notification_tooltip_shown";

    String PREF_MAIN_WALKTHROUGH_TOUR_SHOWN = "main_tooltip_walkthrough_tour_shown";

    String PREF_UPDATE_ADDRESS_TOUR_SHOWN = "update_address_tour_shown";

    String PREF_LOCATION_FINDER_TOUR_SHOWN = "location_finder_tour_shown";

    String PREF_ANYWHERE_TOOLTIP_SHOWN = "anywhere_tooltip_shown";

    String PREF_EMAIL_VERIFICATION_SHOWN = "email_verification_shown";

    String PREF_NEW_CHANNEL_FEATURES_SHOWN = "new_channel_features_shown";

    String PREF_ANNOUNCEMENT_CHECKOUT_COUNTDOWN = "number_of_checkouts_until_announcement";

    String PREF_ANNOUNCEMENT_LAST_OPTIONAL_UPDATE_VERSION = "version_during_optional_update_announcement";

    String THEME_DAY = "theme_day";

    String THEME_NIGHT = "theme_night";

    String HTTP_PROTOCOL = "http://";

    String HTTPS_PROTOCOL = "https://";

    String HTTP_SCHEME = "http";

    String HTTPS_SCHEME = "https";

    /**
     * Environment.isProduction() compares this string with its own copy using exact equality, so
     * both must change together, trailing slash included.
     */
    String BASE_URL =
            System.getProperty("mask.base_url", "https://service-host.example/mask/");

    /**
     * An image or file URL (or its prefix) on the media base given by mask.media_url, its path
     * kept; without that setting, the URL unchanged.
     */
    static String mediaUrl(String url) {
        String base = System.getProperty("mask.media_url");
        return base == null ? url : url.replaceFirst("^https://[^/]+/", base);
    }

    String MASK_WEBSITE = "http://product-site.example";

    /**
     * App name then version code, e.g. "2.3.1" and 45 give "2.3.1 (45)".
     */
    String APP_VERSION_FORMAT = "%s (%d)";

    /**
     * Matches a single character that is not allowed in a channel name.
     */
    String DISALLOWED_CHANNEL_NAME_CHARACTERS_REGEX = "[^\\w\\d-_!?]";

    /**
     * The same character set as above without the enclosing negated class, so it can be placed
     * inside another character class.
     */
    String ALLOWED_CHANNEL_NAME_CHARACTERS_REGEX = "\\w\\d-_!?";

    /**
     * The Java class intersection [\w&&[^_]] keeps letters and digits but drops the underscore
     * that \w includes. Whitespace and the listed punctuation are also allowed.
     */
    String DISALLOWED_REGION_NAME_CHARACTERS_REGEX = "[^[\\w&&[^_]]\\d\\s-,.&/']";

    /**
     * Group 1 captures a topic name of 1 to 900 characters, e.g. "/topics/city12" gives "city12".
     * The pattern has no anchors, so find() also matches inside a longer string.
     */
    String FCM_SUBSCRIPTION_TOPIC_REGEX = "/topics/([a-zA-Z0-9-_.~%]{1,900})";

    String FCM_CITY_SUBSCRIPTION_TOPIC = "fcm_city_subscription_topic";

    String FCM_SITE_SUBSCRIPTION_TOPIC = "fcm_site_subscription_topic";

    String MSG_OBJECT_KEY_ANIMATE_DRAWER = "AnimateDrawerKey";

    /**
     * These fields are not compile-time constants and are computed when the interface is first
     * initialized. The first read of any of them calls Application.get(), so it must not happen
     * before the Application instance is available.
     */
    String CALLBACK_URL_LINKED_OAUTH = Application.get().getAppProtocol()+ "linkedin_oauth_callback";

    String CALLBACK_URL_APPLE_OAUTH = Application.get().getAppProtocol()+ "apple_oauth_callback";

    String CALLBACK_URL_PROFILE = Application.get().getAppProtocol()+ "profile";

    String CALLBACK_URL_CHANNEL = Application.get().getAppProtocol()+ "channels";

    String CALLBACK_URL_VERIFIED = Application.get().getAppProtocol()+ "verified";

    String CALLBACK_URL_JOIN_CHANNEL = Application.get().getAppProtocol()+ "join_channel";

    String CALLBACK_URL_CITY_REQUEST = Application.get().getAppProtocol()+ "city_request";

    String CALLBACK_URI_PHONE_LOCATION_MODE_SETTINGS =
            Application.get().getAppProtocol() + "settings_location_mode";

    String MASK_PROTOCOL = "mask://";

    String MASK_NAMESPACE_APP_ID = "mask";

    String MASK_URI_SCHEME = "mask";

    String MASK_ENTITY_URI_SCHEME = "mask://";

    String DATE_FORMAT_STANDARD = "MM/dd/yyyy";

    /**
     * hh pads the hour to two digits ("03:07PM"), while h below does not ("3:07PM"). The AM/PM
     * text depends on the locale.
     */
    String TIME_FORMAT_STANDARD = "hh:mma";

    /**
     * 'at' is a quoted literal and is copied into the output as is.
     */
    String DATE_TIME_FORMAT_STANDARD = "MM/dd/yyyy 'at' h:mma";

    String MASK_PRIVACY_POLICY_URL = Constants.MASK_WEBSITE+ "/privacy";

    String MASK_TERMS_OF_SERVICE_URL = Constants.MASK_WEBSITE+ "/terms";

    String MASK_SUPPORT_URL = Constants.MASK_WEBSITE+ "/support";

    /**
     * Abbreviated weekday name, e.g. "Mon".
     */
    String WEEKDAY_FORMAT = "EEE";

    /**
     * Abbreviated month name and unpadded day, e.g. "Mar 7".
     */
    String MONTH_DAY_FORMAT = "MMM d";

    String MONTH_DAY_YEAR_FORMAT = "MMM d, yyyy";

    /**
     * Both radii are in metres. Together they give the range 30.48–150.
     */
    double MAX_LOCATION_RADIUS_IN_METERS = 150;

    double MIN_LOCATION_RADIUS_IN_METERS = 30.48;
    
    /**
     * Built from the running app's package name when the interface is initialized, so it follows
     * the same Application.get() rule as the callback URLs.
     */
    String GOOGLE_PLAY_URL =  "http://play.google.com/store/apps/details?id=" + Application.get().getPackageName();

    /**
     * Account status values.
     */
    int ACCOUNT_STATUS_ACTIVE = 1;

    int ACCOUNT_STATUS_INACTIVE = 2;

    int ACCOUNT_STATUS_SUSPENDED = 3;

    int ACCOUNT_STATUS_UNVERIFIED = 4;

    /**
     * Guideline flags; {@link #GUIDELINE_DEFAULT} is the default combination.
     */
    int GUIDELINE_DEFAULT = 3;

    int GUIDELINE_FLAG_BULLYING = 1;

    int GUIDELINE_FLAG_DEROGATORY_SLURS = 2;

    int GUIDELINE_FLAG_PROFANITY = 4;

    /**
     * Each new flag must take an unused power of two so that combinations stay unambiguous.
     */
    int GUIDELINE_FLAG_STRICT_ADMIN = 8;

    /**
     * Values of the local notification settings stored in {@link android.content.SharedPreferences}.
     */
    interface LocalNotificationSettings {

        /**
         * These strings are what gets written to preferences. Renaming one makes stored settings
         * stop matching.
         */
        interface Value {

            /**
             * Indicates that the user will see all incoming chat messages received in the background.
             */
            String ALL_NOTIFICATIONS = "all_notifications";

            /**
             * This value indicates that user will NOT see any new notifications whatsoever
             */
            String DO_NOT_DISTURB = "do_not_disturb";

            /**
             * Indicates that the user will only see incoming chat messages received in the background if they
             * mention the user.
             */
            String ONLY_MENTIONS = "only_mentions";

        }

    }

    /**
     * Keys and values of the notification settings stored on the server.
     */
    interface ServerNotificationSettings {

        interface Key {

            /**
             * Change notification value for a {{@link com.jalmetor.mask.data.models.Chat.Channel}} entity.
             */
            String CHATROOM = "CHATROOM";

            /**
             * Change notification value for a {{@link com.jalmetor.mask.data.models.Contact}} entity.
             */
            String CONTACTS = "CONTACTS";
        }

        /**
         * Integer codes, unlike the local settings, which are strings.
         */
        interface Value {

            /**
             * Indicates that the user will NOT see any new notifications for a particular entity.
             */
            int OFF = 1;

            /**
             * Indicates that the user will see all incoming chat messages received in the background for
             * a particular entity.
             */
            int ON = 2;

            /**
             * Indicates that the user WILL receive a notification only when a new chat message associated with
             * them is received in the background.
             */
            int SPECIAL_MENTIONING = 3;
        }
    }

    /**
     * Represents the various scheduling job IDs used by the {@link android.app.job.JobService}
     */
    interface JobIdentifiers {

        /**
         * A JobScheduler job ID. Scheduling again with the same ID replaces the pending job, so
         * each kind of job needs its own value.
         */
        int FCM_REGISTRATION = 0;
    }

    /**
     * Represents the various request codes used within the app.
     */
    interface RequestCode {

        /**
         * Request code for checking the status of the location updater
         */
        int LOCATION_UPDATER_STATUS_CHECK = 2000;

        /**
         * Request code for choosing a chatroom member
         */
        int CHATROOM_MEMBER = 2001;

        /**
         * Request code for trimming a video
         */
        int TRIM_VIDEO = 2002;
    }

    /**
     * Represents the keys and values used in incoming push notifications.
     */
    interface Fcm {

        /**
         * The key within incoming push notifications whose value indicates the type of notification it is.
         */
        String TYPE = "msg_type";

        /**
         * The key within incoming push notifications whose value represents the human-readable message
         * delivered to the receiving {@link com.jalmetor.mask.data.models.User}
         */
        String CONTENT = "msg_content";

        /**
         * The key within incoming push notifications whose value identifies the sending device.
         */
        String DEVICE_ID = "device_id";

        /**
         * The type of push notifications which are recognized.
         */
        interface MessageType {

            /**
             * The incoming notification delivers a message to the {@link com.jalmetor.mask.data.models.User}
             * about a {@link com.jalmetor.mask.data.models.Chatroom.Channel} the {@link com.jalmetor.mask.data.models.User}
             * has been invited to.
             */
            String CHANNEL_INVITE = "chatroom_channel_invited";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that a {@link com.jalmetor.mask.data.models.Chatroom.Channel} they are a member of
             * has been deleted.
             */
            String CHANNEL_DELETED = "chatroom_channel_deleted";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that a {@link com.jalmetor.mask.data.models.Chatroom.Channel} they are a member of
             * has been updated in some capacity.
             */
            String CHANNEL_UPDATED = "chatroom_channel_updated";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that a {@link com.jalmetor.mask.data.models.Chatroom.Channel} they are a member of
             * has had its membership change in some capacity.
             */
            String CHANNEL_SUBSCRIPTION_CHANGED = "chatroom_channel_subscription_changed";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that a {@link com.jalmetor.mask.data.models.Chatroom.Channel} they are a member of
             * has received a new {@link com.jalmetor.mask.data.models.Chatroom.ChatMessage}.
             */
            String NEW_MESSAGE = "new_message_received";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that a {@link com.jalmetor.mask.data.models.Chatroom.Channel} they are a member of
             * has changed the number of votes for a {@link com.jalmetor.mask.data.models.Chatroom.ChatMessage}
             */
            String VOTE_CHANGED = "location_chat_message_vote_changed";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that a {@link com.jalmetor.mask.data.models.Chatroom.ChatMessage} in a
             * {@link com.jalmetor.mask.data.models.Chatroom.Channel} they are a member of
             * has been deleted.
             */
            String MSG_DELETED = "location_chat_message_deleted";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that a member has been removed from a {@link com.jalmetor.mask.data.models.Chatroom.Channel}.
             */
            String CHANNEL_MEMBER_REMOVED =  "chatroom_channel_member_removed";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that they have been introduced to another {@link com.jalmetor.mask.data.models.User}.
             */
            String INTRODUCTION = "introduction";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that another {@link com.jalmetor.mask.data.models.User} has sent them a friend request.
             */
            String FRIEND_REQUESTED = "friend_requested";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that another {@link com.jalmetor.mask.data.models.User} has accepted their friend request.
             */
            String FRIEND_ACCEPTED = "friend_accepted";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that a friend has checked into a location.
             */
            String FRIEND_CHECKIN = "friend_checked_in";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that another {@link com.jalmetor.mask.data.models.User} has removed them as a friend.
             */
            String FRIEND_REMOVED = "friend_removed";

            /**
             * The incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that a generated location has been deleted.
             */
            String GENERATED_LOCATION_DELETED = "location_generated_deleted";

            /**
             * This incoming notification informs the {@link com.jalmetor.mask.data.models.User}
             * that an identity has been revealed to them.
             */
            String IDENTITY_REVEAL = "identity_revealed";
        }
    }

    /**
     * Represent the various constants used for files.
     */
    interface Files {

        /**
         * Prefix of temporary files created for sharing content outside the app.
         */
        String TEMPORARY_EXTERNAL_CONTENT_SHARE_FILE_PREFIX = "mask_temporary_external_content_";

        /**
         * Prefix of temporary files created when compressing a video.
         */
        String TEMPORARY_VIDEO_COMPRESSION_FILE_PREFIX = "mask_video_compression_";

        /**
         * Prefix of temporary files created for videos chosen from the gallery.
         */
        String TEMPORARY_GALLERY_VIDEO_SHARE_FILE_PREFIX = "mask_gallery_video_";

        /**
         * Declared long so that size arithmetic does not overflow int, e.g. 5 * BYTES_IN_MEGABYTE
         * = 5,242,880.
         */
        interface Size {

            long BYTES_IN_KILOBYTES = 1024;
            /**
             * 1024 * 1024 = 1,048,576.
             */
            long BYTES_IN_MEGABYTE = BYTES_IN_KILOBYTES * 1024;

        }
    }

    /**
     * See {@link User}
     */
    interface EntityType {

        interface Broad {

            /**
             * An entity that represents a single, physical individual.
             */
            int PERSON = 1;

            /**
             * An entity that represents a business.
             */
            int BUSINESS = 2;

            /**
             * An entity that represents an organization.
             */
            int ORGANIZATION = 3;

        }

    }

    interface Urls {

        /**
         * Format of a link to a channel, taking its id and name.
         */
        String MASK_CHANNEL_URL_FORMAT = Constants.MASK_PROTOCOL+ "channels?id=%s&name=%s";
    }

    /**
     * Constants for chat messages.
     */
    interface Message {

        /**
         * The maximum number of characters in a chat message.
         */
        int CHARACTER_MAX = 180;

        /**
         * Each type is a single bit: 32768, 65536 and 131072. They can be tested with & and do not
         * overlap one another.
         */
        interface AutomatedMessageType {

            /**
             * Indicates that a User has joined a {@link com.jalmetor.mask.data.models.Chat.Channel}
             */
            int CHANNEL_SUBSCRIBED = 1 << 15;

            /**
             * Indicates that a User has left a {@link com.jalmetor.mask.data.models.Chat.Channel}
             */
            int CHANNEL_UNSUBSCRIBED = 1 << 16;

            /**
             * Indicates that the name of a {@link com.jalmetor.mask.data.models.Chat.Channel} was changed
             */
            int CHANNEL_NAME_CHANGED = 1 << 17;

        }
    }

    /**
     * The types of {@link com.jalmetor.mask.data.models.Chat.Attachment}s that are
     * supported.
     */
    interface AttachmentType {

        int IMAGE = 1;

        int VIDEO = 2;

        int VOICE_NOTE = 3;

        int AUDIO = 4;

        int FILE = 5;
    }

    /**
     * Handler message codes. They do not overlap the MSG_ constants below (101–109). Keep it that
     * way if both sets go through the same handler.
     */
    interface ApplicationMessage {

        /**
         * Message indicating that the check-in status has been changed.
         */
        int CHECKIN_STATUS_CHANGE = 5;

        /**
         * Message indicating that the Checkin Anywhere feature has loaded.
         */
        int CHECKIN_ANYWHERE_LOADED = 111;

        /**
         * Message indicating that the selected place has been changed.
         */
        int PLACE_SELECTION_CHANGE = 110;

        /**
         * Indicates that the user has enabled/disabled displaying their active status in the app.
         */
        int DISPLAY_ACTIVE_STATUS_CHANGE = 112;

        /**
         * Indicates that the application has succeeded in connecting to the MQTT servers.
         */
        int MQTT_CONNECTED = 113;

        /**
         * Indicates that the application has started trying to connect to the MQTT servers.
         */
        int MQTT_CONNECTION_RETRY_STARTED = 114;

        /**
         * Indicates that the application has stopped trying to connect to the MQTT servers.
         */
        int MQTT_CONNECTION_RETRY_STOPPED = 115;

        /**
         * Indicates that the user's access to the MQTT feature in the app has been enabled or disabled.
         */
        int MQTT_ENABILITY_CHANGED = 116;

        /**
         * Indicates that the application has moved to the foreground.
         */
        int APPLICATION_FOREGROUNDED = 117;

        /**
         * Indicates that the application has moved to the background.
         */
        int APPLICATION_BACKGROUNDED = 118;

        /**
         * Indicates that the application must update any views displaying the current progress of
         * a video compression operation
         */
        int VIDEO_COMPRESSION_PROGRESS_UPDATE = 119;

        /**
         * Indicates that the user has cancelled compressing a video.
         */
        int VIDEO_COMPRESSION_CANCEL = 120;

        /**
         * Indicates that the read receipts must be refreshed.
         */
        int FORCE_REFRESH_READ_RECEIPTS = 121;
    }

    interface ChannelType {

        /**
         * See {@link com.jalmetor.mask.data.models.Chat.Channel}
         */
        int STANDARD = 1;

        /**
         * See {@link com.jalmetor.mask.data.models.Chat.MessageChannel}
         */
        int PRIVATE_MESSAGING = 2;
    }

    /**
     * Preference keys. As with the PREF_ keys, renaming one loses the stored value.
     */
    interface Preferences {

        String DISPLAY_PROFILE_PICTURE_IN_CHAT = "display_profile_picture_in_chat";

        String DISPLAY_ACTIVE_STATUS = "display_active_status";

        String DISPLAY_READ_RECEIPT = "display_read_receipt";

        String ACTIVE_FEATURE_FLAG = "active_feature_flag";

        String LOCATION_ACCESS_DISCLAIMER_SHOWN = "location_access_disclaimer";

        String VIDEO_ATTACHMENT_TOOLTIP_SHOWN = "send_video_tooltip_shown";

        String FIND_FRIEND_DIALOG_SHOWN = "find_friend_dialog_shown";
    }

    /**
     * Expertise industry sectors.
     */
    int EXPERTISE_INDUSTRY_ARTS_ENTERTAINMENT = 1;

    int EXPERTISE_INDUSTRY_EDUCATION = 2;

    int EXPERTISE_INDUSTRY_ENVIRONMENT_SOCIAL = 3;

    int EXPERTISE_INDUSTRY_FOOD = 4;

    int EXPERTISE_INDUSTRY_HEALTH_MEDICINE = 5;

    int EXPERTISE_INDUSTRY_LAW_GOVERNMENT = 6;

    int EXPERTISE_INDUSTRY_MONEY_BUSINESS = 7;

    int EXPERTISE_INDUSTRY_PEOPLE_SERVICES = 8;

    int EXPERTISE_INDUSTRY_SCIENCE_ENGINEERING = 9;

    int EXPERTISE_INDUSTRY_VOCATIONAL = 10;

    /**
     * Message ID for refreshing the participants in a channel.
     */
    int MSG_REFRESH_CHANNEL = 105;

    /**
     * Message ID for having to change the channel in view.
     */
    int MSG_CHANNEL_CHANGE = 104;

    /**
     * Message ID for having to handle the first message the user has ever typed.
     */
    int MSG_FIRST_MESSAGE = 103;

    /**
     * Message ID for having to handle a new reply to a previous chat message.
     */
    int MSG_REPLY_MESSAGE = 102;

    /**
     * Message ID for a reveal.
     */
    int MSG_REVEAL = 101;

    /**
     * Indicates that the user has granted or refused access to read their contacts list
     */
    int MSG_READ_CONTACT_PERMISSION_CHANGE = 107;

    /**
     * Message ID for refreshing the chatroom info.
     */
    int MSG_REFRESH_CHATROOM_INFO = 106;

    /**
     * Message ID indicating that a verification dialog should be shown to the user.
     */
    int MSG_SHOW_VERIFICATION_DIALOG = 108;

    /**
     * Message ID indicating that the walkthrough has ended.
     */
    int MSG_WALKTHROUGH_ENDED = 109;

    String LOCATION_SETTING_AUTOMATIC_PLACE_CHECKIN = "automatic_place_checkin";

    @SuppressWarnings("unused")
    String LOCATION_SETTING_AUTOMATIC_CITY_CHECKIN = "automatic_city_checkin";

    String LOCATION_SETTING_PLACE_PRIORITY_CHECKIN = "place_priority_checkin";

    /**
     * Check-in at a particular place.
     */
    int CHECKIN_GRANULARITY_SITE = 1;

    /**
     * Check-in at the level of a city.
     */
    int CHECKIN_GRANULARITY_CITY = 2;

    /**
     * Check-in anywhere in the world.
     */
    @SuppressWarnings("unused")
    int CHECKIN_GRANULARITY_WORLDWIDE = 3;

    /**
     * These are the various social credentials which the user can add to their profile.
     */
    String SOCIAL_CREDENTIAL_LINKEDIN_ALIAS = "LINKEDIN";

    String SOCIAL_CREDENTIAL_APPLE_ALIAS = "APPLE";

    String SOCIAL_CREDENTIAL_FACEBOOK_ALIAS = "FACEBOOK";

    String SOCIAL_CREDENTIAL_GOOGLE_ALIAS = "GOOGLE_PLUS";

    /**
     * These reveal flags are used in creating a {@link com.jalmetor.mask.data.models.Reveal} between two users.
     */
    int FLAG_REVEAL_FIRST_NAME = 1;

    int FLAG_REVEAL_LAST_NAME = 1 << 1;

    int FLAG_REVEAL_IMAGE = 1 << 2;

    int FLAG_REVEAL_EMAIL = 1 << 4;

    int FLAG_REVEAL_PHONE_NUMBER = 1 << 3;

    /**
     * 1 | 2 | 4 | 8 | 16 = 31.
     */
    int FLAG_REVEAL_ALL = FLAG_REVEAL_FIRST_NAME | FLAG_REVEAL_LAST_NAME | FLAG_REVEAL_IMAGE |
            FLAG_REVEAL_PHONE_NUMBER | FLAG_REVEAL_EMAIL;

    /**
     * Types of server push notifications.
     */
    int FCM_SERVER_TYPE_MANUAL_GENERIC = -1;

    int FCM_SERVER_TYPE_NEW_PARTICIPANT = 1;

    int FCM_SERVER_TYPE_REVEAL = 2;

    int FCM_SERVER_TYPE_VOTE = 3;

    int FCM_SERVER_TYPE_NEW_CHANNEL = 4;

    int FCM_SERVER_TYPE_CONTACT_REQUEST = 5;

    int FCM_SERVER_TYPE_CONTACT_ACCEPTED = 6;

    interface Time {

        /**
         * Initial exponential back-off time is 1 second
         */
        long INITIAL_BACKOFF_TIME = 1000;

        /**
         * Maximum exponential back-off time is 1024 seconds (~17 minute)
         */
        long MAX_BACKOFF_TIME = 1024000L;
    }

    /**
     * Subscription states of a {@link User} in a {@link com.jalmetor.mask.data.models.Chat.Channel}.
     */
    int CHANNEL_SUBSCRIPTION_STATE_INVITED = 1;

    int CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED = 2;

    int CHANNEL_SUBSCRIPTION_STATE_UNSUBSCRIBED = 3;

    int CHANNEL_SUBSCRIPTION_STATE_REMOVED = 4;

    /**
     * Access types of a {@link com.jalmetor.mask.data.models.Chat.Channel}.
     */
    int CHANNEL_ACCESS_TYPE_PUBLIC = 1;

    int CHANNEL_ACCESS_TYPE_PASSCODE = 2;

    int CHANNEL_ACCESS_TYPE_PRIVATE = 3;
}
