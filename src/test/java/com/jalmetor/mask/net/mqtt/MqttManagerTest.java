/*
 * Logs Mia in through the login screen and checks that MQTT is switched on and connects, and that
 * a status a friend publishes over MQTT reaches the app as a presence update. Two accounts are
 * first made friends through Backend calls: Bob sends a request and Mia accepts it. A handler on
 * ApplicationMessageCenter then collects update types while a separate Paho client, standing in
 * for Bob's device, keeps publishing his status until one arrives.
 */
package com.jalmetor.mask.net.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.LoginActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class MqttManagerTest {

    @Test
    public void afterLoginMqttIsSwitchedOnAndAFriendsStatusReachesThePresenceHandler() throws Exception {
        // Only Bob's account is put through verification; Mia's is used as it is created.
        String bob = verifiedToken("bob@example.com", "Bob");
        String mia = Backend.tokenFor("mia@example.com", "Mia");
        long bobId = idOf(bob), miaId = idOf(mia);
        // Bob asks Mia to be friends; the body carries his own id.
        Backend.call("POST", "api/contacts/relationships/" + miaId, bob, new JSONObject().put("id", bobId));
        // Mia answers Bob's request with true, which accepts it.
        Backend.call("PUT", "api/contacts/relationships/" + bobId + "/responses", mia, new JSONObject().put("response", true));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("mia@example.com");
        ((EditText) login.findViewById(R.id.password)).setText(Backend.PASSWORD);
        // MQTT starts out disabled, so the connection awaited below can only come from the login.
        assertFalse(MqttManager.getInstance().isEnabled());
        login.findViewById(R.id.bttn_login).performClick();
        // The settings reply's allowed_features switches MQTT on, and that connects to the broker.
        Backend.waitFor(() -> MqttManager.getInstance().isConnected());

        List<Object> updates = new ArrayList<>();
        // Only messages whose what is 2 are kept, and from each one only the update_type entry of
        // its map payload.
        ApplicationMessageCenter.getInstance().addHandlerAsync(message -> {
            if (message.what == 2) updates.add(((Map<?, ?>) message.obj).get("update_type"));
        });
        // Bob's device announces him in the anywhere place, where Mia's app follows her friends.
        MqttClient bobsDevice = new MqttClient(System.getProperty("mask.mqtt_uri"), MqttClient.generateClientId(), new MemoryPersistence());
        bobsDevice.connect();
        // The payload names Bob as the entity and carries the current time, encoded as UTF-8 JSON.
        byte[] status = new JSONObject().put("entity_id", bobId).put("timestamp", System.currentTimeMillis())
                .toString().getBytes(StandardCharsets.UTF_8);
        // waitFor calls the lambda again and again, so each poll publishes once more, at QoS 1 and
        // not retained, until an update has been collected.
        Backend.waitFor(() -> {
            try {
                // Published until Mia's app has subscribed, which it does once her contacts are in.
                bobsDevice.publish("place/generated_location-1/entity/" + bobId + "/status", status, 1, false);
            } catch (Exception e) {
                // The lambda cannot throw checked Paho exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
            return !updates.isEmpty();
        });
        bobsDevice.disconnect();
        // The first collected update type must be 6.
        assertEquals(6, updates.get(0));
    }

    /** A new account whose owner opened the link in the verification mail. */
    private static String verifiedToken(String email, String name) throws Exception {
        String token = Backend.tokenFor(email, name);
        Backend.verify(email);
        return token;
    }

    /**
     * Reads entity.id from the api/me reply for the given token.
     */
    private static long idOf(String token) throws Exception {
        return Backend.call("GET", "api/me", token, null).getJSONObject("entity").getLong("id");
    }
}
