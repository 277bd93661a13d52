package com.jalmetor.mask.chatroom;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceManager;

import org.json.JSONArray;
import org.json.JSONObject;



/** Test support for the chatroom tests: people, places and channels on the replacement server. */
public final class Chatrooms {
    /** The support place every account can check into. */
    public static final long SUPPORT = 2;
    public static final String GENERATED = "GENERATED_LOCATION";

    private Chatrooms() {
    }

    // DEBUG
    public static void debug() {
        System.setProperty("stub.verbose", "true");
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** A user who has seen the main walkthrough (which would check into a local demo place). */
    public static void tourSeen() {
        com.jalmetor.mask.Application.get().getPreferences().edit()
                .putBoolean("main_tooltip_walkthrough_tour_shown", true)
                .putBoolean("location_access_disclaimer", true).commit();
    }

    /** Another user, verified and checked into the support place; returns the token. */
    public static String otherAtSupport(String email, String name) {
        String token = Backend.tokenFor(email, name);
        Backend.verify(email);
        Backend.call("PUT", "api/places/checkin/support", token, new JSONObject());
        return token;
    }

    public static long idOf(String token) {
        return Backend.call("GET", "api/me", token, null).optJSONObject("entity").optLong("id");
    }

    /** The app's user checks into the support place through the app's own client. */
    public static void checkIntoSupport() {
        Backend.await(PlaceManager.getInstance()::checkIntoMaskSupport);
        Backend.waitFor(() -> PlaceHelper.getSelectedPlace() != null && PlaceHelper.getSelectedPlace().mPlaceId == SUPPORT);
    }

    /** A channel made by another user at the support place, inviting the given people; returns its id. */
    public static long channel(String token, String name, int accessType, String passcode, long... invited) {
        try {
            JSONArray invitees = new JSONArray();
            for (long id : invited) {
                invitees.put(id);
            }
            JSONObject body = new JSONObject().put("place_id", SUPPORT).put("place_type", GENERATED)
                    .put("name", name).put("access_type", accessType).put("purpose", name + " purpose")
                    .put("invited_entity_ids", invitees);
            if (passcode != null) {
                body.put("passcode", passcode);
            }
            JSONObject reply = Backend.call("POST", "api/chatrooms/channels/standard", token, body);
            assertEquals(reply.toString(), 200, reply.getInt("http_status"));
            return reply.getJSONObject("channel").getLong("id");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject send(String token, long channelId, String content) {
        try {
            JSONObject reply = Backend.call("POST", "api/chatrooms/messages", token,
                    new JSONObject().put("channel_id", channelId).put("content", content).put("recipients", new JSONArray()));
            assertEquals(reply.toString(), 200, reply.getInt("http_status"));
            return reply.getJSONObject("message");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view, or the nearest ancestor that takes taps. */
    public static void tap(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** Taps the row of the list that shows the text. */
    public static void tapRow(android.widget.ListView list, String text) {
        Backend.waitFor(() -> findText(list, text) != null);
        int position = list.getPositionForView(findText(list, text));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /** Taps the first row of a cursor-backed list that matches. */
    public static void tapRowWhere(android.widget.ListView list, java.util.function.Predicate<android.database.Cursor> match) {
        View row = messageItemWhere(list, match);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Taps the text in a list that may not be laid out yet (as in a popup), footers included. */
    public static void tapInAdapter(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView found = findText(row, text);
            if (found != null) {
                if (i < list.getAdapter().getCount() - list.getFooterViewsCount()) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                } else {
                    tap(found);
                }
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /** The message item (the row's parent) of a channel list that shows the text, once it is there. */
    /** The message item at the first list position whose row (a cursor) matches, scrolled into view. */
    public static View messageItemWhere(android.widget.ListView list, java.util.function.Predicate<android.database.Cursor> match) {
        int[] position = {-1};
        // The row is looked up again each round: a reload (a block, a deletion) moves it.
        Backend.waitFor(() -> {
            position[0] = -1;
            for (int i = 0; i < list.getCount() && position[0] < 0; i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof android.database.Cursor && match.test((android.database.Cursor) item)) {
                    position[0] = i;
                }
            }
            if (position[0] >= list.getFirstVisiblePosition() && position[0] <= list.getLastVisiblePosition()) {
                return position[0] >= 0;
            }
            if (position[0] >= 0) {
                list.setSelection(position[0]);
            }
            return false;
        });
        return list.getChildAt(position[0] - list.getFirstVisiblePosition());
    }

    /** A cursor's int column. */
    public static int intOf(android.database.Cursor row, String column) {
        return row.getInt(row.getColumnIndexOrThrow(column));
    }

    /** Whether the channel list holds a message with the content (scrolled to or not). */
    public static boolean hasMessage(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof android.database.Cursor && text.equals(((android.database.Cursor) item)
                    .getString(((android.database.Cursor) item).getColumnIndexOrThrow("content")))) {
                return true;
            }
        }
        return false;
    }

    public static View messageItem(android.widget.ListView list, String text) {
        return messageItemWhere(list, row -> text.equals(row.getString(row.getColumnIndexOrThrow("content"))));
    }

    /** Opens a message's options and taps one of them. */
    public static void messageOption(android.widget.ListView list, String text, int option) {
        View item = messageItem(list, text);
        item.findViewById(com.jalmetor.mask.R.id.row).performClick();
        Backend.waitFor(() -> messageItem(list, text).findViewById(option) != null);
        messageItem(list, text).findViewById(option).performClick();
    }

    /** The shown dialog of the dialog fragment with the tag, once it is there. */
    public static android.app.AlertDialog dialog(android.app.FragmentManager manager, String tag) {
        Backend.waitFor(() -> manager.findFragmentByTag(tag) != null
                && ((android.app.DialogFragment) manager.findFragmentByTag(tag)).getDialog() != null);
        return (android.app.AlertDialog) ((android.app.DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    /** The dialog fragment with the tag, once it is showing. */
    public static android.app.DialogFragment shown(android.app.FragmentManager manager, String tag) {
        Backend.waitFor(() -> manager.findFragmentByTag(tag) != null
                && ((android.app.DialogFragment) manager.findFragmentByTag(tag)).getDialog() != null);
        return (android.app.DialogFragment) manager.findFragmentByTag(tag);
    }

    /** Picks an item of a list dialog. */
    public static void pick(android.app.AlertDialog dialog, int item) {
        android.widget.ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    /** The first shown text view under root whose text contains the given one, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
