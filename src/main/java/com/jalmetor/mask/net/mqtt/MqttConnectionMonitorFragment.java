/*
 * Shows one of three views (not connected, connecting, connected) for the MQTT connection and
 * keeps them in step with application messages from ApplicationMessageCenter and with user taps. A
 * tap on the not-connected view asks MqttManager to connect and moves to CONNECTING. That starts
 * animated text and a one-minute check that reads MqttManager's state and reports it back as a
 * local message. handleMessage maps each MQTT message to a state through updateState, and tells
 * the optional listener only when the state actually changed. The views are looked up in
 * onCreateView and must exist before updateState runs; the handler is registered in
 * onActivityCreated and removed in onDestroy.
 */
package com.jalmetor.mask.net.mqtt;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalmetor.library.core.views.UpdatableTextView;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.util.LogWriter;
import com.jalmetor.mask.views.CircleIndicator;

public class MqttConnectionMonitorFragment extends Fragment implements ApplicationMessageHandler {

    private View mNotConnectedView;
    private View mConnectedView;
    private UpdatableTextView mConnectingView;
    /**
     * Starts as null, so the first updateState call always differs from it and always applies the
     * visibility changes.
     */
    private ConnectionState mState;
    private MqttStateChangeListener mListener;

    /**
     * One Runnable instance is kept in a field because removeCallbacks only cancels a post made
     * with that same instance; a fresh lambda at each call would never be removed.
     */
    private Runnable mConnectionStatusCheckRunnable = () -> checkConnectionStatus();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.connection_monitor, container, false);
        mNotConnectedView = view.findViewById(R.id.not_connected);
        mConnectingView = (UpdatableTextView) view.findViewById(R.id.connecting);
        mConnectedView = view.findViewById(R.id.connected);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mNotConnectedView.setOnClickListener(v -> {
            // connect() returns true only when MQTT is enabled and not already connected, so a tap
            // while disabled or already connected leaves the state unchanged.
            if (MqttManager.getInstance().connect()) {
                updateState(ConnectionState.CONNECTING);
            }
        });

        CircleIndicator indicator = (CircleIndicator) mConnectedView.findViewById(R.id.indicator);
        indicator.setColor(ChatHelper.getActiveStatusColor(true, System.currentTimeMillis()));

        // mState is still null here, so this always shows the not-connected view and lets the user
        // tap to connect.
        updateState(ConnectionState.UNKNOWN);

        // Registered after the initial state is set, so any later MQTT message overrides UNKNOWN.
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a pending status check so it cannot run after the fragment is destroyed.
        mConnectingView.removeCallbacks(mConnectionStatusCheckRunnable);

        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    public ConnectionState getState() {
        return mState;
    }

    public void setMqttStateChangeListener(MqttStateChangeListener listener) {
        mListener = listener;
    }

    /**
     * Returns true only on a real transition, and callers rely on that to notify the listener once
     * per change; for example, two MQTT_CONNECTED messages in a row call onConnectionSuccessful
     * once.
     */
    public boolean updateState(ConnectionState state) {
        if (state == mState) {
            return false;
        }

        mState = state;

        switch (mState) {
            case CONNECTED:
                mConnectedView.setVisibility(View.VISIBLE);
                mConnectingView.stopUpdatingText();
                mConnectingView.setVisibility(View.GONE);
                mNotConnectedView.setVisibility(View.GONE);
                // Once connected, the periodic check is not needed, so any pending one is dropped.
                mConnectingView.removeCallbacks(mConnectionStatusCheckRunnable);
                break;
            case CONNECTING:
                mConnectedView.setVisibility(View.GONE);
                mConnectingView.startUpdatingText(Application.get().getString(R.string.connecting_title));
                mConnectingView.setVisibility(View.VISIBLE);
                mNotConnectedView.setVisibility(View.GONE);
                // Each entry into CONNECTING replaces any pending check with a fresh one-minute
                // timer.
                scheduleConnectionCheck();
                break;
            case NOT_CONNECTED:
            // UNKNOWN is displayed like NOT_CONNECTED, so the user can tap to start a connection.
            case UNKNOWN:
                mConnectedView.setVisibility(View.GONE);
                mConnectingView.stopUpdatingText();
                mConnectingView.setVisibility(View.GONE);
                mNotConnectedView.setVisibility(View.VISIBLE);
                mConnectingView.removeCallbacks(mConnectionStatusCheckRunnable);
                break;
        }

        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Constants.ApplicationMessage.MQTT_ENABILITY_CHANGED: // enabled state changed
                // The state is reset to NOT_CONNECTED whether MQTT was turned on or off, and the
                // listener is called even when the state did not change, because the return value
                // is not checked here.
                updateState(ConnectionState.NOT_CONNECTED);
                if (mListener != null) mListener.onEnabilityChange(MqttManager.getInstance().isEnabled());
                break;
            case Constants.ApplicationMessage.MQTT_CONNECTED: // connected
                if (updateState(ConnectionState.CONNECTED) && mListener != null) mListener.onConnectionSuccessful();
                break;
            case Constants.ApplicationMessage.MQTT_CONNECTION_RETRY_STARTED: // retrying connection
                if (updateState(ConnectionState.CONNECTING) && mListener != null) mListener.onConnectionAutomaticRetryStatusChange();
                break;
            case Constants.ApplicationMessage.MQTT_CONNECTION_RETRY_STOPPED: // retries stopped, not connected
                if (updateState(ConnectionState.NOT_CONNECTED)) {
                    if (mListener != null) mListener.onConnectionAutomaticRetryStatusChange();
                    // The toast appears only while the fragment is resumed, and it uses the
                    // application context so it does not depend on the activity.
                    if (isResumed()) Toast.makeText(Application.get(), R.string.could_not_connect_channel_incoming_messages_may_be_delayed, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void scheduleConnectionCheck() {
        // Removing first keeps at most one check pending at any time.
        mConnectingView.removeCallbacks(mConnectionStatusCheckRunnable);
        mConnectingView.postDelayed(mConnectionStatusCheckRunnable, 60000); //A one min delay
    }

    private void checkConnectionStatus() {
        LogWriter.writeLog("CONNECTION_CHECK", "Connection status being checked");

        // Outside CONNECTING the check does nothing and does not reschedule itself, which ends the
        // one-minute cycle.
        if (mState == ConnectionState.CONNECTING) {
            LogWriter.writeLog("CONNECTION_CHECK", "Still connecting...");
            // The state is reported as a local message rather than set directly, so handleMessage
            // and any other handlers react to it the same way as to a real MQTT event. Enabled is
            // tested first, so a disabled feature wins over any connection state.
            if (!MqttManager.getInstance().isEnabled()) {
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.MQTT_ENABILITY_CHANGED));
            }
            else if (MqttManager.getInstance().isConnected()) {
                LogWriter.writeLog("CONNECTION_CHECK", "We were connected. Sending connected message");
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.MQTT_CONNECTED));
            }
            else if (MqttManager.getInstance().isIdle()) {
                LogWriter.writeLog("CONNECTION_CHECK", "We could not establish a connection. Sending not connected - rety message");
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.MQTT_CONNECTION_RETRY_STOPPED));
            }
            else {
                // An attempt is still in progress, so the same check runs again in one minute.
                LogWriter.writeLog("CONNECTION_CHECK", "Still connecting. Retry later");
                scheduleConnectionCheck();
            }
        }
    }

    public enum ConnectionState {
        UNKNOWN,
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED
    }

    public interface MqttStateChangeListener {
        void onConnectionSuccessful();
        void onConnectionAutomaticRetryStatusChange();
        void onEnabilityChange(boolean enabled);
    }
}
