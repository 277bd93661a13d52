/*
 * Writes JSON shaped like server payloads through the app's writers, then reads rows back by
 * global id. The tests cover upserts that keep their local row id, server-reported deletions, and
 * the notification flag. That flag (the last argument to Contact.insertOrUpdate, or notifyTables
 * on a QueryTask) decides whether listeners registered for a table name hear about the write.
 * Notifications reach listeners on the main looper and make a CursorLoader watching the table
 * deliver a fresh cursor.
 */
package com.jalmetor.mask.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.database.parsers.AnonymousPostItemParser;
import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.ChannelQueries;
import com.jalmetor.mask.database.writers.QueryTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local cache's rules, through the app's own row objects, parsers and writers. Each test uses
 * its own ids, so the order of the tests does not matter.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    /**
     * A shared singleton that keeps rows written by other tests, so any count taken here can only
     * be compared with an earlier count.
     */
    private final DatabaseManager mDb = DatabaseManager.getInstance();

    @Test
    public void newRowsTakeTheirRowIdsAndReadBackWithTheirLastMessage() throws Exception {
        // Stores a channel and one message for it in one call; reading the channel back with true
        // gives access to that message as its last message.
        ChannelQueries.Update.updateChannels(new JSONArray().put(channel(101, "Book club")),
                new JSONArray().put(message(5001, 101, "First!")), false);
        Contact ada = Contact.insertOrUpdate(mDb, contact(102, "Ada"), false);

        Channel stored = Channel.findChannel(mDb, 101, true);
        assertEquals("Book club", stored.getName());
        assertEquals("First!", stored.getLastMessage().getContent());
        // insertOrUpdate returns the row with its local id already assigned, and that id matches
        // the one found by global id 102.
        assertEquals(Contact.findOneByGlobalId(mDb, 102).getId(), ada.getId());
    }

    @Test
    public void aSavedChangeUpdatesItsOwnRowOnly() throws Exception {
        Contact.insertOrUpdate(mDb, contact(201, "Ada"), false);
        Contact.insertOrUpdate(mDb, contact(202, "Bo"), false);
        long rowId = Contact.findOneByGlobalId(mDb, 201).getId();

        // Same global id 201 again: the existing row is updated, keeping its row id, and no second
        // row appears, as the count of 1 checks.
        Contact.insertOrUpdate(mDb, contact(201, "Ada Lovelace"), false);

        Contact updated = Contact.findOneByGlobalId(mDb, 201);
        assertEquals(rowId, updated.getId());
        assertEquals("Ada Lovelace", updated.getFirstName());
        assertEquals("Bo", Contact.findOneByGlobalId(mDb, 202).getFirstName());
        assertEquals(1, Contact.getCount(mDb, "global_id = 201"));
        // A channel saved with no changes has nothing to write, and saving it is harmless.
        ChannelQueries.Update.updateChannels(new JSONArray().put(channel(203, "Quiet")));
        // save() on an unchanged channel must complete without throwing.
        Channel.findChannel(mDb, 203, false).save();
    }

    @Test
    public void aMessageTheServerReportsDeletedIsRemovedLocally() throws Exception {
        AnonymousPostItemQueries.Update.updateMessages(new AnonymousPostItemParser(
                new JSONArray().put(message(5101, 301, "keep")).put(message(5102, 301, "gone")), null, false));

        // The second batch resends 5102 with deleted_on set, and that row is removed. 5101 is
        // absent from this batch and is kept, so a missing item does not count as deleted.
        AnonymousPostItemQueries.Update.updateMessages(new AnonymousPostItemParser(
                new JSONArray().put(message(5102, 301, "gone").put("deleted_on", 1.7e12)), null, false));

        assertNull(AnonymousPostItem.findOneByGlobalId(mDb, 5102));
        assertNotNull(AnonymousPostItem.findOneByGlobalId(mDb, 5101));
    }

    @Test
    public void listenersAreToldOnlyWhenTheWriterAsks() throws Exception {
        List<String> heard = new ArrayList<>();
        // The listener receives the table name, which is collected here.
        mDb.registerDataChangeListener("contact", heard::add);

        Contact.insertOrUpdate(mDb, contact(401, "Quiet"), false);
        // Runs every pending main-looper task, so any notification the write posted would already
        // have arrived.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        assertNotNull(Contact.findOneByGlobalId(mDb, 401));

        // With the flag true, exactly one notification naming "contact" arrives.
        Contact.insertOrUpdate(mDb, contact(402, "Loud"), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("contact"), heard);
    }

    @Test
    public void listenersRunOnTheMainLooperWhenAWriteEndsInTheBackground() throws Exception {
        Thread[] heardOn = new Thread[1];
        mDb.registerDataChangeListener("channel", table -> heardOn[0] = Thread.currentThread());

        // async(true) runs the write off the main thread, and notifyTables(true) requests a
        // notification when it ends.
        QueryTask.build(() -> ChannelQueries.Update.updateChannels(new JSONArray().put(channel(501, "Night owls"))))
                .async(true).notifyTables(true).run();

        // The write is asynchronous, so the test polls until the listener has run.
        Backend.waitFor(() -> heardOn[0] != null);
        assertEquals(Looper.getMainLooper().getThread(), heardOn[0]);
    }

    @Test
    public void aCursorLoaderReloadsWhenItsTableChanges() throws Exception {
        List<Integer> deliveredCounts = new ArrayList<>();
        // The loader is given the "contact" table; its query is overridden to read contacts
        // through the app's cursor method.
        CursorLoader loader = new CursorLoader(Application.get(), mDb, "contact") {
            @Override
            public Cursor loadInBackground() {
                return Contact.getAllContactsOfTypeCursor(mDb, null, 0);
            }
        };
        // Records the row count of each delivered cursor, in delivery order.
        loader.registerListener(0, (l, cursor) -> deliveredCounts.add(cursor.getCount()));
        loader.startLoading();
        Backend.waitFor(() -> deliveredCounts.size() == 1);

        // A notifying insert must trigger a second load.
        Contact.insertOrUpdate(mDb, contact(601, "New friend"), true);

        Backend.waitFor(() -> deliveredCounts.size() == 2);
        // Compared with the first count, not a fixed number, because the table holds rows from
        // other tests. For example, 7 rows on the first load must become 8.
        assertEquals(deliveredCounts.get(0) + 1, (int) deliveredCounts.get(1));
        // Stops the loader once the test is done.
        loader.reset();
    }

    /**
     * The fields a channel payload carries here; only the id and name vary between calls.
     */
    private static JSONObject channel(long id, String name) throws Exception {
        return new JSONObject().put("id", id).put("type", 1).put("access_type", 1).put("place_id", 1)
                .put("place_type_alias", "GENERATED_LOCATION").put("name", name).put("subscription_state", 2);
    }

    /**
     * Dates are 1.6e12 plus the id, so each message gets a distinct timestamp (5001 gives
     * 1600000005001 ms). A JSON null deleted_on marks the message as live.
     */
    private static JSONObject message(long id, long channelId, String content) throws Exception {
        return new JSONObject().put("id", id).put("channel_id", channelId).put("place_id", 1)
                .put("place_type_alias", "GENERATED_LOCATION").put("sender_id", 9).put("name", "Someone")
                .put("content", content).put("date", 1.6e12 + id).put("deleted_on", JSONObject.NULL);
    }

    /**
     * A contact payload in which only the global id and first name vary.
     */
    private static JSONObject contact(long id, String firstName) throws Exception {
        return new JSONObject().put("id", id).put("first_name", firstName).put("last_name", "Tester")
                .put("my_state", 2).put("their_state", 2).put("entity_type", 1).put("broad_id", 1).put("rank", 2);
    }
}
