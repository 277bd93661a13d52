/*
 * Shared compile-time constants, implicitly public static final because they are declared in an
 * interface. They are grouped by prefix: gender and entity-type codes, relationship bit flags,
 * activity and permission request codes, time and distance units, map defaults, handler message
 * codes, intent extra keys and an entity-name filter pattern.
 */
package com.jalmetor.library;

public interface Constants {

    int PASSWORD_MIN = 6;

    /**
     * Gender codes run contiguously from 0 to 3, with 0 meaning unknown.
     */
    int GENDER_UNKNOWN = 0;
    int GENDER_FEMALE = 1;
    int GENDER_MALE = 2;
    int GENDER_NEUTROIS = 3;

    /**
     * Each entity-type id is paired with an alias string, except NEWS (6) and EVENT (8), which
     * have no alias here.
     */
    int ENTITY_TYPE_STANDARD_ID = 1;
    String ENTITY_TYPE_STANDARD_ALIAS = "STANDARD";
    int ENTITY_TYPE_PUBLIC_ID = 2;
    String ENTITY_TYPE_PUBLIC_ALIAS = "PUBLIC";
    int ENTITY_TYPE_DIGNITARY_ID = 3;
    String ENTITY_TYPE_DIGNITARY_ALIAS = "DIGNITARY";
    int ENTITY_TYPE_RETAIL_ID = 4;
    String ENTITY_TYPE_RETAIL_ALIAS = "RETAIL";
    int ENTITY_TYPE_CORPORATE_ID = 5;
    String ENTITY_TYPE_CORPORATE_ALIAS = "CORPORATE";
    int ENTITY_TYPE_NEWS_ID = 6;
    int ENTITY_TYPE_ORGANIZATION_ID = 7;
    String ENTITY_TYPE_ORGANIZATION_ALIAS = "ORGANIZATION";
    int ENTITY_TYPE_EVENT_ID = 8;

    /**
     * Each flag is a distinct power of two, so flags combine with OR and are tested with AND; for
     * example, PENDING | PERSONAL is 10, and 10 & PERSONAL is non-zero.
     */
    int RELA_FLAG_REQUEST = 1;
    int RELA_FLAG_PENDING = 2;
    int RELA_FLAG_IMPERSONAL = 4;
    int RELA_FLAG_PERSONAL = 8;
    int RELA_FLAG_BLOCKED = 16;
    int RELA_FLAG_INTRODUCED = 32;
    int RELA_FLAG_DECLINED = 64;

    /**
     * Activity request codes are not contiguous; 1005, 1008 and several others are not defined
     * here.
     */
    int REQ_CODE_REGISTER = 1001;
    int REQ_CODE_SNAP_PICTURE = 1002;
    int REQ_CODE_RECORD_VIDEO = 1003;
    int REQ_CODE_CHOOSE_PICTURE = 1004;
    int REQ_CODE_GALLERY_CHOOSE = 1006;
    int REQ_CODE_SELECT_LOCATION = 1007;
    int REQ_CODE_NETWORK_PROVIDER_SETTINGS = 1009;
    int REQ_CODE_EDIT_PROFILE = 1010;
    int REQ_CODE_RESET_PASSWORD = 1015;
    int REQ_CODE_LINKEDIN_OAUTH = 1017;
    int REQ_CODE_PLAY_SERVICES_RESOLUTION = 1019;
    int REQ_CODE_CHOOSE_CONTACT = 1020;

    long SECOND_IN_MILLIS = 1000L;
    /**
     * These are long because SECOND_IN_MILLIS is long; for example, a minute is 60 × 1000 = 60,000
     * ms.
     */
    long MINUTE_IN_MILLIS = 60 * SECOND_IN_MILLIS;
    long HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS;
    long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;
    long WEEK_IN_MILLIS = 7 * DAY_IN_MILLIS;
    /**
     * A month is taken as a flat 30 days, which is 2,592,000,000 ms.
     */
    long MONTH_IN_MILLIS = 30 * DAY_IN_MILLIS;
    /**
     * A year is 365.25 days: 365 × 86,400,000 + 6 × 3,600,000 = 31,557,600,000 ms.
     */
    long YEAR_IN_MILLIS = 365 * DAY_IN_MILLIS + 6 * HOUR_IN_MILLIS;

    float FEET_IN_MILE = 5280;
    float METERS_IN_MILE = 1609.344f;
    float FEET_IN_METER = 3.28084f;

    String LOCATION_PROVIDER_CELL = "CELL";
    String LOCATION_PROVIDER_GPS = "GPS";
    String LOCATION_PROVIDER_WIFI = "WIFI";

    long DEMO_PORTION_DURATION = 1000;

    long SLIDE_ANIMATION_DURATION = 250;

    double CENTER_US_LAT = 39.50;
    double CENTER_US_LONG = -98.35;

    /**
     * Zoom levels in ascending order: 4 for the base view, 17 for standard and 19 as the maximum.
     */
    int ZOOM_BASE = 4;
    int ZOOM_STANDARD = 17;
    int ZOOM_MAX = 19;

    /**
     * Message codes are not contiguous; 1, 5, 6 and 7 are not defined.
     */
    int MSG_LOCATION_CHANGED = 0;
    int MSG_REFRESH_CHAT = 2;
    int MSG_ENTITY_CHANGED = 3;
    int MSG_UPDATE_CONTACTS = 4;
    int MSG_RESOLVE_CONNECTION_FAILURE = 8;
    int MSG_CHECKIN_EDITED = 9;
    int MSG_LAUNCH_PANEL_FRAGMENT = 10;

    int PENDING_REQ_CODE_LOCATION_SERVICE = 2000;

    /**
     * This uses int arithmetic, unlike the long time units above: 1000 × 60 × 2 = 120,000 ms,
     * which is two minutes.
     */
    int MIN_REFRESH_TIME = 1000 * 60 * 2;

    String PHONE = "ANDROID";

    /**
     * Extra keys are matched by their string value; EXTRA_TITLE and EXTRA_TRIGGER_OBJECT hold
     * values that differ from their constant names, so code should use the constants rather than
     * retyping the names.
     */
    String EXTRA_NOTIFICATION_TAG = "com.jalmetor.EXTRA_NOTIFICATION_TAG";
    String EXTRA_NOTIFICATION_TYPE = "com.jalmetor.EXTRA_NOTIFICATION_TYPE";

    String EXTRA_TEMP_PASSWORD = "com.jalmetor.EXTRA_TEMP_PASSWORD";

    String EXTRA_ADDRESS = "com.jalmetor.EXTRA_ADDRESS";

    String EXTRA_ABSTRACT_ADDRESS = "com.jalmetor.EXTRA_ABSTRACT_ADDRESS";

    String EXTRA_IDENTIFIER = "com.jalmetor.EXTRA_IDENTIFIER";

    String EXTRA_LAT = "com.jalmetor.EXTRA_LAT";

    String EXTRA_LON = "com.jalmetor.EXTRA_LON";

    String EXTRA_TITLE = "com.jalmetor.EXTRA_TAG_TITLE";

    String EXTRA_RADIUS = "com.jalmetor.EXTRA_RADIUS";

    String EXTRA_MAXIMUM_RADIUS = "com.jalmetor.EXTRA_MAXIMUM_RADIUS";

    String EXTRA_TOTAL = "com.jalmetor.EXTRA_TOTAL";

    String EXTRA_PREPOPULATED_DATA = "com.jalmetor.EXTRA_PREPOPULATED_DATA";

    String EXTRA_GENERIC_TYPE = "com.jalmetor.EXTRA_GENERIC_TYPE";

    String EXTRA_LIST_DATA = "com.jalmetor.EXTRA_LIST_DATA";

    String EXTRA_SHOULD_GEOFENCE = "com.jalmetor.EXTRA_SHOULD_GEOFENCE";

    String EXTRA_TRIGGER_OBJECT = "com.jalmetor.EXTRA_TRIGGER_VIEW_ID";

    String EXTRA_CHECKIN = "com.jalmetor.EXTRA_CHECKIN";

    String EXTRA_ENTITY = "com.jalmetor.EXTRA_ENTITY";

    String EXTRA_GEOFENCE_LAT = "com.jalmetor.EXTRA_GEOFENCE_LAT";
    String EXTRA_GEOFENCE_LON = "com.jalmetor.EXTRA_GEOFENCE_LON";

    String EXTRA_CONTENT = "com.jalmetor.EXTRA_CONTENT";
    String EXTRA_SEARCH_QUERY = "com.jalmetor.EXTRA_SEARCH_QUERY";

    String FACEBOOK_ID = "facebook_id";
    String GOOGLE_PLUS_ID = "google+_id";
    String TWITTER_ID = "twitter_id";
    String REGISTRATION_SOCIAL_ID = "social_id";
    String REGISTRATION_SOCIAL_TYPE = "social_type";

    /**
     * 1001 is also REQ_CODE_REGISTER; Android delivers permission results and activity results to
     * separate callbacks.
     */
    int PERMISSION_REQUEST_READ_CONTACTS = 1000;
    int PERMISSION_REQUEST_LOCATION_PERMISSION_GROUP = 1001;
    int PERMISSION_REQUEST_STORAGE_PERMISSION_GROUP = 1002;

    String RSVP_INVITE = "INVITE";

    String FONT_URL = "font/";

    /**
     * In Java regex, nested classes form a union, so \d and _ add digits and underscore back into
     * the matched set even though \w excludes them; for example, "a1" matches at "1".
     */
    String DISALLOWED_ENTITY_NAME_CHARACTERS_REGEX = "[[^\\w\\s-,.'?]\\d_]"; // disallow everything except letters, whitespace, dashes, commas, periods, apostrophes and question marks.
}
