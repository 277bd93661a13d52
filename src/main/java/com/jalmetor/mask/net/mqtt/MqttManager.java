/*
 * Process-wide singleton around an asynchronous Paho MQTT client: it connects with backoff
 * retries, sends JSON messages that arrive to the handlers registered for each topic on the main
 * thread, and publishes JSON payloads. Connecting is gated by the MQTT_ENABLED feature toggle. A
 * toggle change connects or disconnects when the app is visible and always broadcasts
 * MQTT_ENABILITY_CHANGED. connect() creates the client once and hands attemptConnection to the
 * BackoffScheduler. Each attempt then completes or retries the scheduler and posts MQTT_CONNECTED,
 * RETRY_STARTED or RETRY_STOPPED on the main thread for listeners such as the connection monitor
 * fragment. Handlers join topics through MqttMessageHandler's default methods, which fill
 * mMessageHandlers and subscribe when connected.
 */
package com.jalmetor.mask.net.mqtt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.FeatureToggleManager;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.net.BackoffScheduler;
import com.jalmetor.mask.util.LogWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttManager {

    private static final String TAG = MqttManager.class.getCanonicalName();
    /**
     * Created eagerly, so the constructor, and with it the toggle listener registration, runs when
     * the class is first loaded.
     */
    private static final MqttManager ourInstance = new MqttManager();

    /**
     * Paho calls its callbacks on its own threads, so results and incoming messages are posted
     * here to reach the message center and the handlers on the main thread.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private BackoffScheduler mConnectScheduler = new BackoffScheduler(1000, 300000);
    private MqttAsyncClient mMqttClient;
    /**
     * Maps a full topic name from MqttTopic.getName to its handlers; unregister removes a key once
     * its set is empty.
     */
    private Map<String, Set<MqttMessageHandler>> mMessageHandlers;

    public static MqttManager getInstance() {
        return ourInstance;
    }

    private MqttManager() {
        // Caps the scheduler's attempts; onFailure reads allowedAttemptsExceeded to stop retrying.
        mConnectScheduler.setMaxAttempts(5);
        mMessageHandlers = new HashMap<>();

        FeatureToggleManager.getInstance().addFeatureToggleChangeListener(new FeatureToggleManager.FeatureToggleChangeListener() {
            @Override
            public void onFeatureToggleChange(FeatureToggleManager.FeatureToggle toggle, boolean newValue) {

                LogWriter.writeLog("FEATURE_TOGGLE_TEST", "onFeatureToggle called");

                if (toggle == FeatureToggleManager.FeatureToggle.MQTT_ENABLED) {
                    // Connects only when the toggle is turned on, the app is visible, and no
                    // connection or attempt already exists, which keeps attempts from being
                    // scheduled twice.
                    if (newValue && Application.get().isApplicationVisible() && !isConnected() && !mConnectScheduler.isInProgress()) {
                        connect();
                    }
                    else if (!newValue && Application.get().isApplicationVisible() && (isConnected() || mConnectScheduler.isInProgress())) {
                        LogWriter.writeLog("FEATURE_TOGGLE_TEST", "Calling complete and about to disconnect. Is currently connected? " + isConnected());
                        // The scheduler is completed before disconnecting, so a pending retry does
                        // not reconnect after the toggle is turned off.
                        mConnectScheduler.complete();
                        disconnect();
                    }
                }

                // Sent for every change of the monitored toggle, whether or not a connect or
                // disconnect happened, so listeners always re-read isEnabled.
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.MQTT_ENABILITY_CHANGED));
            }

            @Override
            public Set<FeatureToggleManager.FeatureToggle> getMonitoredFeatures() {
                return Collections.singleton(FeatureToggleManager.FeatureToggle.MQTT_ENABLED);
            }
        });
    }

    private void initializeMqttClient()throws MqttException {
        // The client is created once and reused for every reconnect; its callback is attached only
        // at creation.
        if (mMqttClient == null) {
            mMqttClient = new MqttAsyncClient(System.getProperty("mask.mqtt_uri", "tcp://203.0.113.10:1883"), "", new MemoryPersistence());
            mMqttClient.setCallback(new MqttCallback() {

                @Override
                public void connectionLost(Throwable cause) {
                    // A lost connection goes back through connect(), which checks the toggle again
                    // and reschedules through the backoff scheduler.
                    connect();
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {

                    mMainThreadHandler.post(() -> {
                        // new String(byte[]) decodes with the platform default charset, which is
                        // UTF-8 on Android.
                        String payload = new String(message.getPayload());
                        Set<MqttMessageHandler> handlers = mMessageHandlers.get(topic);
                        // Messages for topics with no handlers are dropped without being parsed.
                        if (handlers != null && !handlers.isEmpty()) {
                            try {
                                JSONObject payloadObj = new JSONObject(payload);
                                // Iterating over a copy lets a handler call stopTopicMonitoring
                                // during dispatch without modifying the set being iterated.
                                for (MqttMessageHandler handler : new ArrayList<>(handlers)) {
                                    handler.handleTopicMessage(topic, payloadObj);
                                }
                            }
                            catch (JSONException e) {
                                LogWriter.writeLog(TAG, "Error parsing message payload json: " + payload);
                            }
                        }
                    });
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    //Delivery completion is not tracked
                }
            });
        }
    }

    /**
     * Returns true whenever MQTT is enabled and not connected, including when client creation
     * throws and nothing is scheduled. The caller's own status check then settles the final state.
     */
    public boolean connect() {

        if (isEnabled() && !isConnected()) {
            try {
                initializeMqttClient();
                // The scheduler runs attemptConnection now and again on each retry().
                mConnectScheduler.schedule(() -> attemptConnection());
            }
            catch (MqttException e) {
                LogWriter.writeLog(TAG, "Something went wrong while initializing MqttClient: " + e.getMessage());
            }

            return true;
        }

        return false;
    }

    private void attemptConnection() {

        LogWriter.writeLog("FEATURE_TOGGLE_TEST", "Attempting connection");

        try {
            // An attempt is abandoned when the user is logged out, the app is not visible, or the
            // client is already connected, and scheduling ends there.
            if (!AccountManager.getInstance().isLoggedIn() || !Application.get().isApplicationVisible() || mMqttClient.isConnected()) {
                LogWriter.writeLog(TAG, String.format(Locale.US, "PREMATURE abort. Are we sending RETRY_STOPPED? %b",
                        (AccountManager.getInstance().isLoggedIn() && isIdle())));
                mConnectScheduler.complete();
                // After complete(), isIdle is true when not connected. So a logged-in, enabled
                // user whose app went to the background during backoff gets RETRY_STOPPED, and the
                // fragment shows not connected.
                if (AccountManager.getInstance().isLoggedIn() && isEnabled() && isIdle()) {
                    mMainThreadHandler.post(() -> ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.MQTT_CONNECTION_RETRY_STOPPED)));
                }
            }
            else {
                MqttConnectOptions options = createConnectionOptions();
                mMqttClient.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {

                        LogWriter.writeLog("FEATURE_TOGGLE_TEST", "Aww shit, we're connected");

                        LogWriter.writeLog(TAG, "Successfully connected");
                        // The scheduler is completed before the main-thread post, so isIdle and
                        // isInProgress already reflect the finished attempt when listeners react.
                        mConnectScheduler.complete();
                        mMainThreadHandler.post(() -> {

                            LogWriter.writeLog("FEATURE_TOGGLE_TEST", "Will try to send connected message. Is enabled? " + isEnabled());
                            // The toggle may have been turned off while connecting; the new
                            // connection is then dropped instead of announced.
                            if (isEnabled()) {
                                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.MQTT_CONNECTED));
                            }
                            else {
                                disconnect();
                            }
                        });
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        LogWriter.writeLog(TAG, "Something went wrong while connecting: " + exception.getMessage());

                        // Failures retry until the scheduler's attempt cap is reached; then
                        // scheduling stops and RETRY_STOPPED is sent.
                        if (mConnectScheduler.allowedAttemptsExceeded()) {
                            LogWriter.writeLog(TAG, "Number of allowed attempts were exceeded");
                            mConnectScheduler.complete();
                            mMainThreadHandler.post(() -> {
                                if (isEnabled()) {
                                    ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.MQTT_CONNECTION_RETRY_STOPPED));
                                }
                            });
                        }
                        else {
                            // retry() schedules the next attempt, and RETRY_STARTED keeps the
                            // fragment in CONNECTING meanwhile.
                            mConnectScheduler.retry();
                            mMainThreadHandler.post(() -> {
                                if (isEnabled()) {
                                    ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.MQTT_CONNECTION_RETRY_STARTED));
                                }
                            });
                        }
                    }
                });
            }
        }
        catch (MqttException e) {
            LogWriter.writeLog(TAG, "Something went wrong while connecting: " + e.getMessage());
            // A synchronous failure ends scheduling without posting a message; the fragment's
            // periodic check then finds the manager idle and sends RETRY_STOPPED itself.
            mConnectScheduler.complete();
        }
    }

    private MqttConnectOptions createConnectionOptions() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("YOUR_MQTT_USERNAME");
        options.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
        // Paho reads the keep-alive interval and the connection timeout in seconds; max inflight
        // bounds how many QoS 1 or 2 messages may await acknowledgement at once.
        options.setKeepAliveInterval(60);
        options.setConnectionTimeout(30);
        options.setMaxInflight(1024);
        return options;
    }

    public void disconnect() {
        // Does nothing when not connected, including before the client exists.
        if (isConnected()) {

            LogWriter.writeLog("FEATURE_TOGGLE_TEST", "Disconnecting...");

            try {
                mMqttClient.disconnect(null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        LogWriter.writeLog(TAG, "Successfully disconnected");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        LogWriter.writeLog(TAG, "Something went wrong while disconnecting: " + exception.getMessage());
                    }
                });
            }
            catch (MqttException e) {
                LogWriter.writeLog(TAG, "Something went wrong while disconnecting: " + e.getMessage());
            }
        }
    }

    public boolean isEnabled() {
        return FeatureToggleManager.getInstance().isFeatureEnabled(FeatureToggleManager.FeatureToggle.MQTT_ENABLED);
    }

    public boolean isConnected() {
        return (mMqttClient != null && mMqttClient.isConnected());
    }

    public boolean isIdle() {
        // False before the first connect() creates the client, so a check that runs that early
        // keeps waiting instead of reporting stopped retries.
        return (mMqttClient != null && !mMqttClient.isConnected() && !mConnectScheduler.isInProgress());
    }

    public void publishGenericMessage(MqttTopic topic) {
        publishGenericMessage(topic, null);
    }

    public void publishGenericMessage(MqttTopic topic, Map<String, Object> payload) {

        // Messages are dropped, not queued, while disconnected or when the topic is disabled.
        if (isConnected() && topic.isEnabled()) {
            JSONObject payloadObj = createGenericMqttPayload(payload);

            if (payloadObj.length() > 0) {
                try {
                    // Sent with the topic's QoS and with the retained flag off.
                    mMqttClient.publish(topic.getName(), payloadObj.toString().getBytes(), topic.getQoS(), false);
                }
                catch (MqttException e) {
                    LogWriter.writeLog(TAG, "Something went wrong while publishing message to topic: " + topic.getName() + ". Error: " + e.getMessage())
                    ;
                }
            }
        }
    }

    /**
     * Handlers are kept in a HashSet per topic, so registering the same handler twice on a topic
     * keeps one entry. Every given topic is sent to subscribe again, even ones already subscribed.
     */
    private void register(MqttTopic[] topics, MqttMessageHandler handler) {

        for (MqttTopic topic : topics) {
            Set<MqttMessageHandler> handlers = mMessageHandlers.get(topic.getName());
            if (handlers == null) {
                handlers = new HashSet<>();
                mMessageHandlers.put(topic.getName(), handlers);
            }

            handlers.add(handler);
        }

        String[] topicsToSubscribe = new String[topics.length];
        int[] qos = new int[topics.length];

        for (int i = 0; i < topicsToSubscribe.length; i++) {
            topicsToSubscribe[i] = topics[i].getName();
            qos[i] = topics[i].getQoS();
        }

        // Subscribes only while connected; a registration made while disconnected is kept only in
        // the map.
        subscribe(topicsToSubscribe, qos);
    }

    private void subscribe(String[] topics, int[] qos) {
        if (isConnected()) {
            try {
                mMqttClient.subscribe(topics, qos);
            }
            catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the handler from every topic and unsubscribes, in one call, only the topics left
     * with no handlers; topics still used by other handlers stay subscribed.
     */
    private void unregister(MqttMessageHandler handler) {
        List<String> removalTopics = new ArrayList<>();
        Iterator<String> it = mMessageHandlers.keySet().iterator();
        while (it.hasNext()) {
            String topicName = it.next();
            Set<MqttMessageHandler> handlers = mMessageHandlers.get(topicName);
            if (handlers.remove(handler) && handlers.isEmpty()) {
                removalTopics.add(topicName);
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // key set.
                it.remove();
            }
        }

        if (removalTopics.size() > 0) {
            unsubscribe(removalTopics.toArray(new String[0]));
        }
    }

    private void unsubscribe(String[] topics) {
        if (isConnected()) {
            try {
                mMqttClient.unsubscribe(topics);
            }
            catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The caller's map is copied into a new JSONObject, then entity_id and timestamp are added and
     * overwrite any entries with those keys.
     */
    private JSONObject createGenericMqttPayload(Map<String, Object> payload) {

        JSONObject payloadObj;

        if (payload == null) {
            payloadObj = new JSONObject();
        }
        else {
            payloadObj = new JSONObject(payload);
        }

        try {
            payloadObj.put("entity_id", AccountManager.getInstance().getEntityId());
            payloadObj.put("timestamp", System.currentTimeMillis());
        }
        catch (JSONException e) { /*doesn't happen for our usage*/ }

        return payloadObj;
    }

    public interface MqttMessageHandler {
        /**
         * Default methods let any handler register itself with the singleton without holding a
         * manager reference.
         */
        default void startTopicMonitoring(MqttTopic... topics) {
            MqttManager.getInstance().register(topics, this);
        }

        default void stopTopicMonitoring() {
            MqttManager.getInstance().unregister(this);
        }

        void handleTopicMessage(String topic, JSONObject payload);
    }
}
