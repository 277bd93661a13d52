package com.jalmetor.mask.chatroom.channels;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.net.mqtt.MqttManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChannelLiveUpdatesTest {

    private static boolean readBy(String token, long channel, long reader) {
        JSONArray receipts = Backend.call("GET", "api/chatrooms/channels/" + channel + "/content?update_type=2", token, null).optJSONArray("read_receipts");
        for (int i = 0; receipts != null && i < receipts.length(); i++) {
            if (receipts.optJSONObject(i).optLong("id") == reader && receipts.optJSONObject(i).optDouble("read_receipt") > 0) {
                return true;
            }
        }
        return false;
    }

    /** What a device publishes: who, and when. */
    private static JSONObject notice(long sender) throws Exception {
        return new JSONObject().put("entity_id", sender).put("timestamp", System.currentTimeMillis());
    }

    @Test
    public void readReceiptsTypingAndNewMessagesTravelOverMqtt() throws Exception {
        Chatrooms.debug();
        long ada = Backend.signIn("ada@example.com", "Ada");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        long bobId = Chatrooms.idOf(bob);
        long lobby = Chatrooms.channel(bob, "Lobby", 1, null);
        // She joins on the server before the app checks her in, so the app's first fetch holds it
        // (a join from elsewhere reaches the app as a push, which no test sends here).
        Backend.call("PUT", "api/places/checkin/support", adaToken, new JSONObject());
        Backend.call("PUT", "api/chatrooms/channels/" + lobby + "/subscriptions", adaToken, new JSONObject());
        Chatrooms.checkIntoSupport();
        Chatrooms.send(bob, lobby, "first");
        // Read receipts are kept only from people she knows something about: Bob tells her his name.
        Backend.call("PUT", "api/contacts/" + ada + "/revelations/", bob, new JSONObject().put("place_id", Chatrooms.SUPPORT)
                .put("place_type", Chatrooms.GENERATED).put("flag", 1));
        Chatrooms.tourSeen();

        // Bob's device, on the broker.
        String topics = "place/generated_location-" + Chatrooms.SUPPORT + "/channel/" + lobby + "/";
        List<String> heard = new CopyOnWriteArrayList<>();
        MqttClient bobClient = new MqttClient(System.getProperty("mask.mqtt_uri"), "bob-" + System.nanoTime(), new MemoryPersistence());
        bobClient.connect();
        bobClient.subscribe(topics + "#", (topic, message) -> heard.add(topic + " " + new String(message.getPayload())));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        ChannelsListFragment list = (ChannelsListFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);
        Chatrooms.tapRow(list.mListView, "Lobby");
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);
        ChannelFragment channel = (ChannelFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container);
        ListView messages = channel.getView().findViewById(android.R.id.list);
        Chatrooms.messageItem(messages, "first");
        Backend.waitFor(() -> MqttManager.getInstance().isConnected());

        // Reading the channel sends her read receipt.
        Backend.waitFor(() -> readBy(bob, lobby, ada));

        // Her typing reaches Bob; his typing shows above the messages.
        ((EditText) channel.getView().findViewById(R.id.input)).setText("hel");
        Backend.waitFor(() -> heard.stream().anyMatch(m -> m.startsWith(topics + "typing") && m.contains("\"typing\":true")));
        bobClient.publish(topics + "typing", new MqttMessage(notice(bobId).put("typing", true).toString().getBytes()));
        TextView typing = channel.getView().findViewById(R.id.typing_indicator);
        Backend.waitFor(() -> ((View) typing.getParent()).getVisibility() == View.VISIBLE && typing.getText().length() > 0);

        // Bob's new message: the notice on the broker brings it in.
        Chatrooms.send(bob, lobby, "second");
        bobClient.publish(topics + "new_message", new MqttMessage(notice(bobId).toString().getBytes()));
        Chatrooms.messageItem(messages, "second");

        // Bob reads her channel: the notice brings his receipt under the message he read.
        ((EditText) channel.getView().findViewById(R.id.input)).setText("from ada");
        channel.getView().findViewById(R.id.bttn_send).performClick();
        // Her own nudge, not Bob's earlier one: her message is on the server before he reads.
        Backend.waitFor(() -> heard.stream().anyMatch(m -> m.startsWith(topics + "new_message") && m.contains("\"entity_id\":" + ada + ",")));
        Backend.call("PUT", "api/chatrooms/channels/" + lobby + "/read_receipts", bob, new JSONObject().put("read_receipt", System.currentTimeMillis()));
        bobClient.publish(topics + "read_receipt", new MqttMessage(notice(bobId).toString().getBytes()));
        Backend.waitFor(() -> Chatrooms.messageItem(messages, "from ada").findViewById(R.id.read_receipt_container).getVisibility() == View.VISIBLE);
        bobClient.disconnect();
    }
}
