/*
 * Watches a list's scrolling and, whenever the list comes to rest while the app is visible, asks
 * the server to move the user's personal read receipt for the channel up to the time of the last
 * visible row. Subclasses map a row position to a message time and supply an extra go-ahead check.
 * The cached receipt time, loaded from ChannelSubscription and raised only after a response
 * confirms it, keeps older or equal times from being sent. A set of in-flight times stops the same
 * time from being requested twice. A confirmed change is written to the local subscription table
 * and announced over MQTT.
 */
package com.jalmetor.mask.chatroom.channels

import android.widget.AbsListView
import com.jalmetor.mask.Application
import com.jalmetor.mask.database.objects.ChannelSubscription
import com.jalmetor.mask.database.writers.ChannelSubscriptionQueries
import com.jalmetor.mask.database.writers.QueryTask
import com.jalmetor.mask.net.ChannelRetrofitClient
import com.jalmetor.mask.net.RetrofitResponseHandlers
import com.jalmetor.mask.net.mqtt.MqttManager
import com.jalmetor.mask.net.mqtt.MqttTopic
import com.jalmetor.mask.objects.TempChannel
import com.jalmetor.mask.util.LogWriter
import org.json.JSONObject

private const val READ_RECEIPT_TAG = "READ_RECEIPT_UPDATER"

abstract class ChannelMessageReadReceiptUpdater(channel: TempChannel) : AbsListView.OnScrollListener {
    /**
     * Starts at 0, which is SCROLL_STATE_IDLE, so onScroll events before any state change are
     * already treated as idle.
     */
    private var currentScrollState: Int = 0
    private var readReceiptTime: Double = 0.0
    /**
     * -1 means no position is known yet, and processIdleScrollChange does nothing while it is
     * negative.
     */
    private var lastVisiblePosition = -1
    /**
     * Keyed by the exact message time, so a repeat of the same time is skipped while a later time
     * can still be requested at the same moment.
     */
    private var pendingReadReceiptUpdates = HashSet<Double>()

    var channel = channel
        set(value) {
            field = value
            // Reloading the stored receipt and forgetting the old list's position keeps the
            // previous channel's state out of the new channel's checks.
            reset()
        }

    init {
        this.reset()
    }

    /**
     * Returns the time of the message at an adapter position, which is compared against the cached
     * receipt time.
     */
    abstract fun getPositionTime(position: Int): Double

    abstract fun shouldUpdateReadReceipt(): Boolean

    private fun reset() {
        readReceiptTime = ChannelSubscription.retrievePersonalReadReceipt(channel.mId)
        lastVisiblePosition = -1
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        lastVisiblePosition = view.lastVisiblePosition
        if (totalItemCount > 0) {
            // The position is recorded even for an empty list, but nothing is checked until the
            // list has items.
            processIdleScrollChange()
        }
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        currentScrollState = scrollState
        processIdleScrollChange()
    }

    private fun processIdleScrollChange() {
        val application = Application.get()
        if (!application.isApplicationVisible) return
        if (currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisiblePosition >= 0) {
            val myPosTime = getPositionTime(lastVisiblePosition)
            updateReadReceiptIfPossible(myPosTime)
        }
    }

    private fun updateReadReceiptIfPossible(messageTime: Double) {
        LogWriter.writeLog(READ_RECEIPT_TAG, "Checking if possible! Read receipt time: $readReceiptTime, message time: $messageTime, pending calls: $pendingReadReceiptUpdates")
        // Example: cached 100.0 and row time 150.0 with nothing pending sends a request, while a
        // row time of 90.0 or 100.0 is ignored; shouldUpdateReadReceipt is only consulted once the
        // cheaper checks pass.
        if (readReceiptTime < messageTime && !pendingReadReceiptUpdates.contains(messageTime) && shouldUpdateReadReceipt()) {
            LogWriter.writeLog(READ_RECEIPT_TAG, "LETS GET IT POPPING!!!!!")
            updateReadReceipt(messageTime)
        }
    }

    private fun updateReadReceipt(messageTime: Double) {
        pendingReadReceiptUpdates.add(messageTime)

        // The channel is captured at request time so a response that arrives after the channel is
        // replaced still writes to the original channel, and the cached time is only adopted if
        // the ids still match.
        var localChannel = channel
        ChannelRetrofitClient.getInstance().updateReadReceipt(channel.mId, messageTime, object : RetrofitResponseHandlers.JSONResponseHandler {

            override fun onSuccess(jsonResponse: JSONObject) {
                val updatedReadTime = jsonResponse.optDouble("read_receipt")
                var updateSubscriptionTable = jsonResponse.optBoolean("changed")
                // When the server reports no change but the local table disagrees with its time,
                // the response is handled as a change so that the table is brought in line.
                if (!updateSubscriptionTable) {
                    if (ChannelSubscription.retrievePersonalReadReceipt(localChannel.mId) == updatedReadTime) {
                        if (localChannel.mId == channel.mId) readReceiptTime = updatedReadTime
                        pendingReadReceiptUpdates.remove(messageTime)
                        LogWriter.writeLog(READ_RECEIPT_TAG, "Removing goofy shit")
                    } else {
                        updateSubscriptionTable = true
                    }
                }
                if (updateSubscriptionTable) {
                    // The table write runs without change notifications, and its completion adopts
                    // the new time only if a table actually changed.
                    QueryTask.build {
                        ChannelSubscriptionQueries.Update.updatePersonalReadReceipt(localChannel.mId, updatedReadTime)
                    }.async(true).notifyTables(false).writeCompletionListener { changedTables: Set<String> ->
                        if (changedTables.isNotEmpty() && localChannel.mId == channel.mId) readReceiptTime = updatedReadTime
                        pendingReadReceiptUpdates.remove(messageTime)
                        LogWriter.writeLog(READ_RECEIPT_TAG, "Removing goofy shit")
                    }.run()
                    // The publish is issued right after the write is started, not from its
                    // completion listener.
                    MqttManager.getInstance().publishGenericMessage(MqttTopic.Path.READ_RECEIPT.buildUpon().setTempChannel(localChannel).build())
                }
            }

            override fun onFailure(errorCode: Int, message: String?, jsonResponse: JSONObject?) {
                // Only the pending entry is dropped, so a later idle scroll can retry the same
                // time.
                pendingReadReceiptUpdates.remove(messageTime)
                LogWriter.writeLog(READ_RECEIPT_TAG, "Removing goofy shit")
            }
        })
    }
}
