/*
 * Deletes and updates rows of channel_subscription and returns the names of the tables that
 * changed. Both deletes go through ChannelSubscription.deleteWhere; the list overload builds its
 * where clause from subscriber ids and one channel id. A delete that removes rows also reports
 * chat_participant as changed. The update raises the current account's read receipt in one
 * channel.
 */
package com.jalmetor.mask.database.writers;

import android.content.ContentValues;

import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.ChannelSubscription;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ChannelSubscriptionQueries {

    public static class Delete {
        /**
         * where is raw SQL from the caller; both table names are returned only when at least one
         * row was removed.
         */
        public static Set<String> deleteSubscription(String where) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            int affectedRows = ChannelSubscription.deleteWhere(databaseManager, where);
            return affectedRows > 0 ? new HashSet<>(Arrays.asList("channel_subscription", "chat_participant")) : new HashSet<String>();
        }

        /**
         * Removes the listed subscribers from one channel, e.g. ids [4, 9] and channel 2 match
         * subscriber_id IN (4 and 9) AND channel_id = 2.
         */
        public static Set<String> deleteSubscription(List<Long> accountsSubscribed, long channelId) {
            String where = String.format(Locale.US, "%s IN (%s) AND %s = %d",
                    "subscriber_id", ChannelSubscription.convertListToSQLList(accountsSubscribed),
                    "channel_id", channelId);
            return deleteSubscription(where);

        }
    }

    public static class Update {

        /**
         * Method for updating the last read receipt for the current account.
         */
        public static Set<String> updatePersonalReadReceipt(long channelId, double newReadReceipt){
            ContentValues cv = new ContentValues();
            cv.put("read_receipt", newReadReceipt);
            // Only raises the receipt, so an older receipt never overwrites a newer one. The new
            // receipt is bound as an argument, so the comparison uses its full precision, as the
            // stored value does.
            String where = String.format(Locale.US, "%s = %d AND %s = %d AND %s < CAST(? AS REAL)",
                    "subscriber_id", AccountManager.getInstance().getEntityId(),
                    "channel_id", channelId,
                    "read_receipt");
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            int affectedRows = databaseManager.getWritableDatabase().update("channel_subscription", cv, where,
                    new String[]{String.valueOf(newReadReceipt)});

            // Example: stored 1500.0 and new 1200.0 fail the comparison, so nothing is written and
            // the immutable empty set is returned; a missing subscription row gives the same
            // result.
            return affectedRows > 0 ? Collections.singleton("channel_subscription") : Collections.<String>emptySet();
        }
    }
}
