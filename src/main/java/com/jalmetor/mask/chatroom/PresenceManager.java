/*
 * Keeps the user's presence on the platform and over MQTT in step with the app, and watches
 * friends' presence. present() connects MQTT and sends an active-status request through a backoff
 * scheduler; on success it publishes status messages, or sets a flag so they are published once
 * MQTT_CONNECTED arrives. absent() stops topic monitoring, sends an idle-status request, then
 * publishes status and disconnects. Contact changes rebuild the friend status topic set on a
 * background executor, and monitoring is restarted on the main thread. Incoming status topic
 * messages become a local chat refresh message.
 */
package com.jalmetor.mask.chatroom;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.net.BackoffScheduler;
import com.jalmetor.mask.net.DeviceRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.net.mqtt.MqttManager;
import com.jalmetor.mask.net.mqtt.MqttTopic;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * {@link PresenceManager} is a singleton class designed to manage all
 * operations that have to do with knowing and broadcasting the users' presence
 * as needed by a user's friends.
 *
 * PresenceManager's jobs include:
 * 1. Notifying the platform of status updates
 * 2. Notifying user's friends of his/her status (handled by the platform and
 * MQTT broker)
 * 3. Monitoring user's friends' status
 * 4. Notifying the app with a local message when a friend's status changes
 */

public class PresenceManager implements MqttManager.MqttMessageHandler,
    ApplicationMessageHandler {

  static final String TAG = PresenceManager.class.getName();
  private static final PresenceManager ourInstance = new PresenceManager();

  private boolean mPresent;
  /**
   * Set when an active-status success could not publish because MQTT was not yet connected. It is
   * read and cleared by the MQTT_CONNECTED case and cleared by absent().
   */
  boolean mPublishStatusOnConnect;

  /**
   * Both schedulers are built with 1,000 ms and 300,000 ms, which is five minutes.
   */
  BackoffScheduler mActiveBackoffScheduler =
      new BackoffScheduler(1_000L, 1_000L * 60 * 5);
  BackoffScheduler mIdleBackoffScheduler =
      new BackoffScheduler(1_000L, 1_000L * 60 * 5);

  /**
   * Replaced as a whole rather than edited, inside the synchronized rebuild in
   * updateFriendStatusTopics.
   */
  private Set<MqttTopic> mFriendStatusTopics = new HashSet<>();

  public static PresenceManager getInstance() {
    return ourInstance;
  }

  /**
   * The change argument is ignored; any contact change triggers a full rebuild.
   */
  private final DatabaseManager.DataChangeListener mContactChangeListener =
      (__) -> updateFriendStatusTopics();

  private PresenceManager() {
  }

  /**
   * Builds the topic set once right away, then keeps it current through contact changes and
   * application messages until standby() undoes both registrations.
   */
  public void configureForChat() {
    updateFriendStatusTopics();
    DatabaseManager.getInstance().registerDataChangeListener("contact",
        mContactChangeListener);
    ApplicationMessageCenter.getInstance().addHandlerAsync(this);
  }

  public void standby() {
    // Non-retryable, so the idle request runs once at once and MQTT is disconnected whatever the
    // outcome.
    absent(false);
    DatabaseManager.getInstance().unregisterDataChangeListener("contact",
        mContactChangeListener);
    ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
  }

  public void present() {
    mPresent = true;
    MqttManager.getInstance().connect();
    // Completing both schedulers first stops any idle request still retrying from an earlier
    // absent() from racing this active request.
    removePendingRunnables();
    mActiveBackoffScheduler.schedule(() ->
        PresenceManager.getInstance().updateActiveStatus(true, new RetrofitResponseHandlers.JSONResponseHandler() {
      @Override
      public void onSuccess(JSONObject result) {
          LogWriter.writeLog(TAG, "Successfully set status to active: ");
          // A late result is ignored once the scheduler has been completed, for example by
          // absent() in the meantime, so status is not published after going away.
          if (mActiveBackoffScheduler.isInProgress()) {
              LogWriter.writeLog(TAG, "Active backoff was still in progress on result. " +
                      "About to publish message");
              // publishStatusMessage returns false only while MQTT is disconnected, so the flag
              // defers publishing until the connect message.
              mPublishStatusOnConnect = !publishStatusMessage();
              mActiveBackoffScheduler.complete();
          }
      }

      @Override
      public void onFailure(int statusCode, String errorMessage,
                                 JSONObject rawResponse) {
          // Retries only while this attempt is still the current one; after completion, failures
          // are dropped.
          if (mActiveBackoffScheduler.isInProgress()) {
              mActiveBackoffScheduler.retry();
              LogWriter.writeLog(TAG, "Something went wrong while setting " +
                      "status to active: " + errorMessage + ". About to retry");
          }
      }
    }));
  }

  public void absent() {
    absent(true);
  }

  private void absent(boolean retryable) {
    mPresent = false;
    stopTopicMonitoring();
    removePendingRunnables();
    // Clearing this stops a later MQTT connection from publishing status after the user has gone
    // absent.
    mPublishStatusOnConnect = false;
    Runnable command = () -> updateActiveStatus(false, new RetrofitResponseHandlers
        .JSONResponseHandler() {
          @Override
          public void onSuccess(JSONObject result) {
                LogWriter.writeLog(TAG, "Successfully set status to idle: ");
                // A retryable result counts only while the idle scheduler is still in progress. A
                // non-retryable run has no scheduler, so it always disconnects.
                if (retryable) {
                    if (mIdleBackoffScheduler.isInProgress()) {
                        LogWriter.writeLog(TAG, "Idle backoff was still in progress on result. " +
                                "About to publish message & disconnect");
                        disconnectFromMqtt();
                        mIdleBackoffScheduler.complete();
                    }
                } else {
                    disconnectFromMqtt();
                }
              }

              @Override
              public void onFailure(int statusCode, String
                  errorMessage, JSONObject rawResponse) {
                  LogWriter.writeLog(TAG, "Something went wrong while setting " +
                          "status to idle: " + errorMessage + ". About to retry");
                  if (!retryable) {
                      disconnectFromMqtt();
                  } else if (mIdleBackoffScheduler.isInProgress()) {
                      mIdleBackoffScheduler.retry();
                  }
              }

              private void disconnectFromMqtt() {
                    // Status is published before the disconnect, because publishing does nothing
                    // once MQTT is no longer connected.
                    publishStatusMessage();
                    MqttManager.getInstance().disconnect();
                }
            });
            if (retryable) {
                mIdleBackoffScheduler.schedule(command);
            } else {
                command.run();
            }
        }

  public boolean isPresent() {
    return mPresent;
  }

  private void updateActiveStatus(boolean active, RetrofitResponseHandlers.JSONResponseHandler
      handler) {
    DeviceRetrofitClient.getInstance().updatePlatformActiveStatus(active, handler);
  }

  private void removePendingRunnables() {
    mActiveBackoffScheduler.complete();
    mIdleBackoffScheduler.complete();
  }

  private void updateFriendStatusTopics() {
    PlaceIdentifier anywherePlaceIdentifier = PlaceHelper.getAnywhereIdentifier(false);
    // The check and the identifier are captured on the calling thread, before the background work
    // is queued.
    if (PlaceHelper.isEmpty(anywherePlaceIdentifier)) {
      // Ignore. Any topic we generate will not be relevant because the user
      // doesn't have an anywhere identifier right now
      return;
    }
    Application.get().getExecutorService().execute(() -> {
      // Rebuilds started by close contact changes run on the executor; locking on this makes them
      // replace the topic set one at a time.
      synchronized (this) {
        Set<MqttTopic> topics = new HashSet<>();
        MqttTopic.Builder topicBuilder =
            MqttTopic.Path.STATUS.buildUpon().setPlaceIdentifier(anywherePlaceIdentifier);
        Cursor contactsCursor = Contact.getAllPersonalContactGlobalIdsCursor(DatabaseManager.getInstance());
        // One status topic is built per personal contact global id, each scoped to the anywhere
        // identifier.
        while (!contactsCursor.isAfterLast()) {
          long globalId = contactsCursor.getLong(contactsCursor.getColumnIndex("global_id"));
          MqttTopic topic =
              topicBuilder.setTempEntity(new TempAnonymousEntity(globalId)).build();
          topics.add(topic);
          contactsCursor.moveToNext();
        }
        contactsCursor.close();
        Set changeSet = new HashSet<>(topics);
        changeSet.removeAll(mFriendStatusTopics);
        // Both checks are needed because the new-topics set misses pure removals. For example, old
        // {A,B} and new {A} differ only in size, while old {A} and new {B} are equal in size but
        // leave {B} in the change set.
        if (mFriendStatusTopics.size() != topics.size() || changeSet.size() > 0) {
          mFriendStatusTopics = topics;
          // Subscriptions are restarted on the main thread, and only while connected, since the
          // MQTT_CONNECTED case starts monitoring anyway.
          new Handler(Looper.getMainLooper()).post(() -> {
            if (MqttManager.getInstance().isConnected()) {
              monitorStatusTopics();
            }
          });
        }
      }
    });
  }

  private void monitorStatusTopics() {
    // Monitoring is stopped and restarted with the full list, so dropped friends are no longer
    // watched.
    stopTopicMonitoring();
    List<MqttTopic> topicList = new ArrayList<>(mFriendStatusTopics);
    PlaceIdentifier firstAvailableIdentifier =
        PlaceHelper.getFirstAvailablePlaceIdentifier(false);
    // The checked-in place's own status topic is added only when the first available place
    // identifier is not empty.
    if (!PlaceHelper.isEmpty(firstAvailableIdentifier)) {
      MqttTopic topic =
          MqttTopic.Path.STATUS.buildUpon().setPlaceIdentifier(firstAvailableIdentifier).build();
      topicList.add(topic);
    }
    startTopicMonitoring(topicList.toArray(new MqttTopic[0]));
  }

  final boolean publishStatusMessage() {
    return publishStatusMessage(PlaceHelper.getFirstAvailablePlaceIdentifier(false));
  }

  private boolean publishStatusMessage(PlaceIdentifier checkedInPlace) {
    if (!MqttManager.getInstance().isConnected()) {
      return false;
    }

    // Publishes up to two messages: one to the checked-in place's status topic and one to the
    // user's own anywhere status topic. It still returns true when neither applies.
    if (!PlaceHelper.isEmpty(checkedInPlace)) {
      MqttManager.getInstance().publishGenericMessage(MqttTopic.Path.STATUS.buildUpon()
          .setPlaceIdentifier(checkedInPlace)
          .build());
    }

    if (PlaceHelper.isAnywherePlaceAvailable()) {
      MqttManager.getInstance().publishGenericMessage(MqttTopic.Path.STATUS.buildUpon()
          .setPlaceIdentifier(PlaceHelper.getAnywhereIdentifier(false)).setTempEntity(new TempAnonymousEntity(AccountManager.getInstance().getEntityId()))
          .build());
    }
    return true;
  }
  
  @Override
  public void handleTopicMessage(String topic, JSONObject asJson) {
    PlaceIdentifier checkedInPlace = PlaceHelper.getFirstAvailablePlaceIdentifier(true);
    PlaceIdentifier anywherePlace = PlaceHelper.getAnywhereIdentifier(true);
    // A topic matches when it starts with the status base URI of either the checked-in place or
    // the anywhere place; any other topic is ignored.
    if (topic.startsWith(MqttTopic.Path.STATUS.buildUpon().setPlaceIdentifier(checkedInPlace).build().getBaseUri()) ||
        topic.startsWith(MqttTopic.Path.STATUS.buildUpon().setPlaceIdentifier(anywherePlace).build().getBaseUri())) {
      Map<String, Object> sendLocalMessageBody = new HashMap<>();
      // The two update flags are combined with a bitwise OR so that one refresh covers both
      // participant and reveal updates.
      sendLocalMessageBody.put("update_type", ChatroomContentCoordinator.UPDATE_PARTICIPANT | ChatroomContentCoordinator.UPDATE_REVEAL);
      ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_REFRESH_CHAT,
          sendLocalMessageBody));
    }
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case Constants.ApplicationMessage.DISPLAY_ACTIVE_STATUS_CHANGE:
        publishStatusMessage();
        break;
      case Constants.ApplicationMessage.MQTT_CONNECTED:
        monitorStatusTopics();
        // Publishing is deferred until here when the active-status request succeeded while MQTT
        // was still disconnected.
        if (mPublishStatusOnConnect) {
          mPublishStatusOnConnect = false;
          publishStatusMessage();
        }
        break;
      case Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE:
        // The message carries the check-in, if any
        TempCheckIn checkIn = (TempCheckIn) msg.obj;
        // The new check-in's place gets its status first. Monitoring then restarts, and status is
        // published for whichever place is now first available.
        if (checkIn != null) {
          publishStatusMessage(checkIn.getIdentifier());
        }
        monitorStatusTopics();
        publishStatusMessage();
        break;
    }
  }
}
