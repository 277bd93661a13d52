package com.jalmetor.mask.message;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.BaseChannelAdapter;
import com.jalmetor.mask.chatroom.channels.ChannelFragment;
import com.jalmetor.mask.chatroom.channels.ChannelsListFragment;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.location.PlaceHelper;

import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.net.mqtt.MqttManager;
import com.jalmetor.mask.net.mqtt.MqttTopic;
import com.jalmetor.mask.objects.TempChannel;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;


/**
 * Test support for the messaging tests: a signed-in user ("Ada", the app) and another member
 * ("Bob", straight on the backend) in one channel at the same place, with the app on that
 * channel's screen.
 */
public final class Chat {
    static final double LAT = 48.2, LON = 16.37;

    long adaId;
    String adaToken;
    String bobToken;
    long bobId;
    long placeId;
    String placeType;
    long channelId;
    /** Bob's other channels at the place, which Ada joined too, by name. */
    java.util.Map<String, Long> otherChannels = new java.util.HashMap<>();
    public MainActivity main;
    ChannelFragment channelFragment;
    MessagingFragment messaging;

    /** Signs Ada in, puts Bob and Ada in a new public channel at one place, and opens it in the app. */
    static Chat open(String channelName, String... otherChannelNames) {
        Chat chat = prepare(channelName, otherChannelNames);
        chat.launch();
        return chat;
    }

    /** The backend side of {@link #open}, without starting the app. */
    public static Chat prepare(String channelName, String... otherChannelNames) {
        Chat chat = new Chat();
        hostLocation();
        chat.adaId = Backend.signIn("ada@example.com", "Ada");
        chat.adaToken = AccountManager.getInstance().getJsonWebToken();
        chat.bobToken = Backend.tokenFor("bob@example.com", "Bob");
        try {
            chat.bobId = Backend.call("GET", "api/me", chat.bobToken, null).getJSONObject("entity").getLong("id");
            JSONObject into = Backend.call("PUT", "api/locations", chat.bobToken, new JSONObject()
                    .put("lat", LAT).put("lon", LON).put("accuracy", 10)).getJSONObject("location_info").getJSONObject("checked_into");
            chat.placeId = into.getLong("place_id");
            chat.placeType = into.getString("type");
            Backend.verify("bob@example.com");
            chat.channelId = chat.newChannel(channelName);
            for (String name : otherChannelNames) {
                chat.otherChannels.put(name, chat.newChannel(name));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return chat;
    }

    /** Bob makes a public channel at the place, inviting Ada, who joins. */
    private long newChannel(String name) throws Exception {
        long id = Backend.call("POST", "api/chatrooms/channels/standard", bobToken, new JSONObject()
                .put("place_id", placeId).put("place_type", placeType).put("name", name)
                .put("access_type", 1).put("invited_entity_ids", new JSONArray().put(adaId))).getJSONObject("channel").getLong("id");
        Backend.call("PUT", "api/chatrooms/channels/" + id + "/subscriptions", adaToken, new JSONObject());
        return id;
    }

    /** Types text into the field a character at a time, the cursor at the end. */
    static void type(android.widget.EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
            field.setSelection(field.getSelectionEnd());
        }
    }

    /** Taps the suggestion at this position in the field's dropdown. */
    static void pickSuggestion(com.jalmetor.mask.views.SuggestibleEditText field, int position) {
        ListView dropdown = new ListView(field.getContext());
        dropdown.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(dropdown, null, position, position);
    }

    /** The host's part: location permission, a GPS fix, and the first-run tour and disclaimer already seen. */
    private static void hostLocation() {
        shadowOf(Application.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) Application.get().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true)
                .putBoolean("location_access_disclaimer", true).commit();
    }

    /** The app starts, checks in where the device is, and the channel is tapped in the list. */
    public void launch() {

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> PlaceHelper.getSelectedPlace() != null && rows("select global_id from channel where global_id = ?", channelId).size() == 1);
        tapChannel();
    }

    /** Taps the channel in the chatroom's channel list and waits for its message area. */
    void tapChannel() {
        ListView list = channelList();
        Backend.waitFor(() -> position(list) >= 0);
        int position = position(list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Backend.waitFor(() -> fragment(R.id.message_container) instanceof MessagingFragment
                && ((MessagingFragment) fragment(R.id.message_container)).isResumed());
        messaging = (MessagingFragment) fragment(R.id.message_container);
    }

    /** Bob posts a message in the channel; returns it as the backend answers. */
    JSONObject bobPosts(String content) {
        return bobPosts(content, null);
    }

    /** Bob posts a message quoting another (or none); returns it as the backend answers. */
    public JSONObject bobPosts(String content, Long referenceId) {
        try {
            return Backend.call("POST", "api/chatrooms/messages", bobToken, new JSONObject()
                    .put("channel_id", channelId).put("content", content).put("reference_message_id", referenceId)).getJSONObject("message");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Bob posts a message with a file (multipart, as the app's client sends one), quoting a
     * message or none; returns it as the backend answers.
     */
    public JSONObject bobPostsFile(String content, Long referenceId, int attachmentType, JSONObject metadata,
                                   String fileName, String contentType, byte[] data) {
        try {
            String boundary = "part" + System.nanoTime();
            HttpURLConnection connection = (HttpURLConnection) new URL(com.jalmetor.mask.Constants.BASE_URL + "api/chatrooms/messages").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + bobToken);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            String json = new JSONObject().put("channel_id", channelId).put("content", content)
                    .put("reference_message_id", referenceId).put("attachment_type", attachmentType).put("attachment_metadata", metadata).toString();
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"string\"\r\nContent-Type: application/json\r\n\r\n"
                        + json + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file_0\"; filename=\"" + fileName + "\"\r\n"
                        + "Content-Type: " + contentType + "\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                out.write(data);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getJSONObject("message");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bob likes a message. */
    void bobLikes(long messageId) {
        try {
            Backend.call("PUT", "api/chatrooms/messages/" + messageId + "/votes", bobToken, new JSONObject().put("id", bobId).put("value", 1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps the link showing this text in a message: what the text view does for a tap on a
     * link (the legacy text layout here can't hit-test one), handing it to its link listener.
     */
    static void tapLink(com.jalmetor.library.core.views.TypefacedTextView text, String linkText) throws Exception {
        android.text.Spanned spanned = (android.text.Spanned) text.getText();
        int start = spanned.toString().indexOf(linkText);
        android.text.style.ClickableSpan link = spanned.getSpans(start, start + linkText.length(), android.text.style.ClickableSpan.class)[0];
        java.lang.reflect.Field listener = com.jalmetor.library.core.views.TypefacedTextView.class.getDeclaredField("mLinkClickListener");
        listener.setAccessible(true);
        ((com.jalmetor.library.core.views.TypefacedTextView.OnLinkClickListener) listener.get(text)).onLinkClick(text, link);
    }

    /** The row of the channel's list that shows this text, once it is on screen. */
    public View rowShowing(String text) {
        View[] row = new View[1];
        Backend.waitFor(() -> {
            ListView list = find(channelFragment.getView(), ListView.class);
            for (int i = 0; i < list.getChildCount(); i++) {
                android.widget.TextView content = list.getChildAt(i).findViewById(R.id.content);
                if (content != null && content.getText().toString().contains(text)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private ListView channelList() {
        ChannelsListFragment list = null;
        for (Fragment f : allFragments(main.getFragmentManager().getFragments())) {
            if (f instanceof ChannelsListFragment) {
                list = (ChannelsListFragment) f;
            }
        }
        assertNotNull(list);
        return find(list.getView(), ListView.class);
    }

    private int position(ListView list) {
        shadowOf(list).populateItems();
        android.widget.ListAdapter adapter = list.getAdapter();
        int headers = 0;
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            headers = list.getHeaderViewsCount();
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (((BaseChannelAdapter) adapter).retrieveChannel(i).getGlobalId() == channelId) {
                return i + headers;
            }
        }
        return -1;
    }

    /** Bob's device: the nudges published on this channel's new-message topic. */
    BlockingQueue<String> bobListens() throws MqttException {
        return bobListens(channelId);
    }

    /** Bob's device: the nudges published on a channel's new-message topic. */
    BlockingQueue<String> bobListens(long channelId) throws MqttException {
        BlockingQueue<String> nudges = new LinkedBlockingQueue<>();
        MqttClient client = new MqttClient(System.getProperty("mask.mqtt_uri"), "bob-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        String topic = MqttTopic.Path.NEW_MESSAGE.buildUpon()
                .setTempChannel(new TempChannel(channelId, 1, "", new PlaceIdentifier(placeId, placeType))).build().getName();
        client.subscribe(topic, (t, message) -> nudges.add(t));
        // The app publishes nudges only while it is on the broker.
        Backend.waitFor(() -> MqttManager.getInstance().isConnected());
        return nudges;
    }

    /** The channel's messages as Bob's app fetches them. */
    JSONArray bobFetchesMessages() {
        try {
            return Backend.call("GET", "api/chatrooms/channels/" + channelId + "/content?update_type=1", bobToken, null).getJSONArray("messages");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Fragment fragment(int containerId) {
        for (Fragment f : allFragments(main.getFragmentManager().getFragments())) {
            if (f instanceof ChannelFragment) {
                channelFragment = (ChannelFragment) f;
                return f.getChildFragmentManager().findFragmentById(containerId);
            }
        }
        return null;
    }

    static List<Fragment> allFragments(List<Fragment> fragments) {
        List<Fragment> all = new ArrayList<>();
        for (Fragment f : fragments) {
            all.add(f);
            all.addAll(allFragments(f.getChildFragmentManager().getFragments()));
        }
        return all;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view under root with this id whose own visibility is VISIBLE. */
    static View findVisible(View root, int id) {
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findVisible(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Rows of a query on the app's database, each as a list of strings. */
    public static List<List<String>> rows(String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        List<List<String>> rows = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getInstance().getReadableDatabase().rawQuery(sql, params)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.add(cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

}
