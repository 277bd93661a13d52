/*
 * Creates and owns one SQLite database whose schema comes from TABLES, where each entry pairs a
 * table name with its column list and every table gets an autoincrement _id in front. getInstance
 * builds the single instance lazily from Application.get(). Listeners are kept per table name in a
 * map guarded by its own lock. notifyDataChangeListeners posts to the main looper, reads that
 * table's set under the lock, and then calls the listeners outside it.
 */
package com.jalmetor.mask.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.jalmetor.mask.Application;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's local SQLite cache. Tables hold the rows of the database.objects types; listeners are
 * told, on the main looper, when a table changes.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mask.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on an existing database, which
     * drops and recreates every table below, so all stored rows are lost.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Ends with ", " so that it can be joined straight onto a column list, e.g. "CREATE TABLE
     * checkin (_id INTEGER PRIMARY KEY AUTOINCREMENT, place_id INTEGER, ...)"; a table with an
     * empty column list would leave a trailing comma and the CREATE would fail.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    /**
     * Table name, then its columns. Types follow the objects' cursor getters; booleans are 0/1.
     */
    private static final String[][] TABLES = {
            {"channel", "global_id INTEGER, channel_type INTEGER, access_type INTEGER, place_id INTEGER, place_type TEXT, place_name TEXT, "
                    + "passcode_validated INTEGER, name TEXT, user_friendly_name TEXT, image TEXT, purpose TEXT, guideline_flag INTEGER, "
                    + "total_subscribers INTEGER, creator_id INTEGER, recipient_id INTEGER, nearby_min_latitude REAL, nearby_min_longitude REAL, "
                    + "nearby_max_latitude REAL, nearby_max_longitude REAL, worldwide INTEGER, subscription_state INTEGER, notification_setting INTEGER, "
                    + "last_viewed REAL, last_subscription_count_change_time REAL, active INTEGER, active_last_updated REAL, last_message_id INTEGER, "
                    + "draft_message_id INTEGER"},
            {"anonymous_post_item", "global_id INTEGER, place_id INTEGER, place_type TEXT, place_name TEXT, channel_id INTEGER, "
                    + "channel_creator_id INTEGER, latitude REAL, longitude REAL, nearby_min_latitude REAL, nearby_min_longitude REAL, "
                    + "nearby_max_latitude REAL, nearby_max_longitude REAL, worldwide INTEGER, reference_message_id INTEGER, "
                    + "reference_message_hidden INTEGER, sender_id INTEGER, email TEXT, phone_number TEXT, sender_name TEXT, entity_type INTEGER, "
                    + "image_url TEXT, expertise_id INTEGER, expertise_name TEXT, gender INTEGER, recipient_ids TEXT, message_type INTEGER, "
                    + "content TEXT, attachments TEXT, attachment_type INTEGER, attachment_metadata TEXT, content_link_graph_object TEXT, "
                    + "my_flag INTEGER, their_flag INTEGER, my_relationship_state INTEGER, their_relationship_state INTEGER, total_votes INTEGER, "
                    + "my_vote INTEGER, date REAL, last_updated REAL, transfer_status INTEGER, rank INTEGER"},
            {"anonymous_post_item_recipient", "global_id INTEGER, name TEXT, entity_type INTEGER, anonymous_id TEXT, their_flag INTEGER, "
                    + "my_relationship_state INTEGER, place_id INTEGER, place_type TEXT, latitude REAL, longitude REAL, worldwide INTEGER"},
            {"app_notification", "global_id INTEGER, type INTEGER, sender_id INTEGER, sender_name TEXT, sender_entity_type INTEGER, "
                    + "sender_image TEXT, place_id INTEGER, place_type TEXT, place_name TEXT, title TEXT, content TEXT, additional_info TEXT, "
                    + "click_url TEXT, sponsored INTEGER, viewed_state INTEGER, date_created INTEGER, day_group INTEGER"},
            {"channel_subscription", "subscriber_id INTEGER, channel_id INTEGER, place_id INTEGER, place_type TEXT, "
                    + "subscription_updated INTEGER, read_receipt REAL, read_receipt_updated REAL"},
            {"chat_participant", "global_id INTEGER, anonymous_id TEXT, email TEXT, phone_number TEXT, name TEXT, user_friendly_name TEXT, "
                    + "entity_type INTEGER, image_url TEXT, expertise_id INTEGER, expertise_name TEXT, gender INTEGER, place_id INTEGER, "
                    + "place_type TEXT, personal_relationship_exists INTEGER, my_flag INTEGER, their_flag INTEGER, checked_in INTEGER, "
                    + "rank INTEGER, last_updated REAL, active INTEGER, active_last_updated REAL"},
            {"checkin", "place_id INTEGER, place_name TEXT, place_type TEXT, place_image TEXT, secondary_place_id INTEGER, "
                    + "secondary_place_name TEXT, secondary_place_type TEXT, secondary_place_image TEXT, creator_id INTEGER, lat REAL, lon REAL, "
                    + "address TEXT, geofence_lat REAL, geofence_lon REAL, geofence_radius REAL, place_description TEXT, hashtag TEXT, "
                    + "distance REAL, count INTEGER, granularity_type INTEGER, worldwide INTEGER, permitted_channel_creator INTEGER, "
                    + "checkin_required INTEGER, last_checkin_time INTEGER"},
            {"contact", "global_id INTEGER, rank INTEGER, phone_number TEXT, first_name TEXT, last_name TEXT, my_relationship_state INTEGER, "
                    + "their_relationship_state INTEGER, entity_type INTEGER, broad_id INTEGER, root INTEGER, image_url TEXT, "
                    + "introducer_id INTEGER, introducer_name TEXT, introduction_message TEXT, state_updated INTEGER"},
            {"entity", "global_id INTEGER, phone_number TEXT, first_name TEXT, last_name TEXT, email TEXT, entity_type INTEGER, "
                    + "expertise_id INTEGER, expertise_name TEXT, gender INTEGER, automatic_city_checkin INTEGER, automatic_checkin INTEGER, "
                    + "place_priority_checkin INTEGER, lat REAL, lon REAL, image_url TEXT, account_status INTEGER"},
            {"location_generated", "global_id INTEGER, name TEXT, image_url TEXT, type INTEGER, creator_id INTEGER, lat REAL, lon REAL, "
                    + "address TEXT, geofence_lat REAL, geofence_lon REAL, geofence_radius REAL, phone TEXT, website TEXT, "
                    + "mark_for_deletion INTEGER"},
            {"phone_contact", "phone_id INTEGER, first_name TEXT, last_name TEXT, phone_image_uri TEXT, phone_numbers TEXT, emails TEXT, "
                    + "app_request_sent INTEGER, app_id INTEGER, app_friend INTEGER, app_email TEXT, app_phone_number TEXT, "
                    + "app_image_url TEXT, last_updated INTEGER"}
    };

    /**
     * Written and read only inside the synchronized getInstance.
     */
    private static DatabaseManager sInstance;

    /**
     * Maps a table name to its listeners. The map itself is only touched while its own lock is
     * held, and each value is a CopyOnWriteArraySet.
     */
    private final Map<String, Set<DataChangeListener>> mDataChangeListeners = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized on the class so that callers on several threads share one instance;
     * Application.get() must already return a context at the first call.
     */
    public static synchronized DatabaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new DatabaseManager(Application.get());
        }
        return sInstance;
    }

    private DatabaseManager(Context context) {
        // Null selects SQLite's default cursor factory; the file is not opened until
        // getReadableDatabase or getWritableDatabase is first called.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The names of every table, e.g. for clearing the local data on logout.
     */
    public static String[] getTableNames() {
        // Names come out in TABLES order, e.g. names[0] is "channel".
        String[] names = new String[TABLES.length];
        for (int i = 0; i < TABLES.length; i++) {
            names[i] = TABLES[i][0];
        }
        return names;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file has no schema yet; every table gets _id as its first column.
        for (String[] table : TABLES) {
            db.execSQL("CREATE TABLE " + table[0] + " (" + ID + table[1] + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables are only a cache of the server's data, so they are rebuilt.
        for (String[] table : TABLES) {
            // IF EXISTS keeps the drop from failing for a name in TABLES that the old schema
            // lacks.
            db.execSQL("DROP TABLE IF EXISTS " + table[0]);
        }
        // Reusing onCreate gives an upgraded database the same schema as a fresh install.
        onCreate(db);
    }

    public void registerDataChangeListener(String tableName, DataChangeListener listener) {
        // Holding the lock makes the get-then-put atomic, so two threads registering for a new
        // table share one set and neither overwrites the other's.
        synchronized (mDataChangeListeners) {
            Set<DataChangeListener> listeners = mDataChangeListeners.get(tableName);
            if (listeners == null) {
                // Copy-on-write lets the notify loop walk a snapshot while listeners are added or
                // removed on other threads or from inside a callback. Adding the same listener
                // twice keeps one copy.
                listeners = new CopyOnWriteArraySet<>();
                mDataChangeListeners.put(tableName, listeners);
            }
            listeners.add(listener);
        }
    }

    public void unregisterDataChangeListener(String tableName, DataChangeListener listener) {
        // An unknown table or an unregistered listener changes nothing; a set left empty stays in
        // the map.
        synchronized (mDataChangeListeners) {
            Set<DataChangeListener> listeners = mDataChangeListeners.get(tableName);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * May be called from any thread; the listeners of the table are called on the main looper. A
     * listener removed before its turn is skipped.
     */
    public void notifyDataChangeListeners(final String tableName) {
        // Posting defers the calls to the main thread even when the caller is already on it, so
        // listeners never run inside the caller's own stack.
        mMainHandler.post(() -> {
            Set<DataChangeListener> listeners;
            synchronized (mDataChangeListeners) {
                // Only the lookup needs the lock; the listeners are called after it is released,
                // so the lock is never held while they run.
                listeners = mDataChangeListeners.get(tableName);
            }
            // No listener was ever registered for this table.
            if (listeners == null) return;
            for (DataChangeListener listener : listeners) {
                // The iterator sees the set as it was when the loop began, while contains reads
                // its current contents.
                if (listeners.contains(listener)) {
                    listener.onDataChanged(tableName);
                }
            }
        });
    }

    /**
     * The table name is passed in so that one listener registered for several tables can tell
     * which of them changed.
     */
    public interface DataChangeListener {
        void onDataChanged(String tableName);
    }
}
