/*
 * Builds, on its own background thread, a sorted map from read-receipt time to the anonymous
 * entities at that time for the coordinator's selected channel, then installs it on the main
 * thread. retrieveReadReceipts finds, for a message, the entities whose receipts fall from that
 * message up to the next one, and caches each answer by message id until a new map replaces the
 * old. When listenForUpdates is set, changes to the channel_subscription table and forced-refresh
 * application messages naming a tracked entity start a rebuild. cleanup unregisters those hooks
 * and stops the background thread.
 */
package com.jalmetor.mask.chatroom.channels

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.LongSparseArray
import com.jalmetor.library.interfaces.ApplicationMessageHandler
import com.jalmetor.mask.ApplicationMessageCenter
import com.jalmetor.mask.Constants
import com.jalmetor.mask.database.DatabaseManager
import com.jalmetor.mask.database.objects.AnonymousPostItem
import com.jalmetor.mask.database.objects.ChannelSubscription
import com.jalmetor.mask.objects.TempAnonymousEntity
import com.jalmetor.mask.util.LogWriter
import java.util.TreeMap

private const val READ_RECEIPT_TEST = "READ_RECEIPT_TEST"

class ReadReceiptMapGenerator(private val listenForUpdates: Boolean): ApplicationMessageHandler {
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    private val generatorThread = HandlerThread("read_receipt_map_generator").apply { start() }
    private val generatorHandler = Handler(generatorThread.looper)

    var listener: ReadReceiptMapGeneratorListener? = null

    /**
     * These three fields record the inputs of the installed map and are read on the background
     * thread to decide whether a rebuild can be skipped.
     */
    private var channelMemberCount: Long = 0
    private var readReceiptLastUpdated: Double = 0.0
    /**
     * Null until the first build is installed; its keys are sorted ascending so that tailMap can
     * start at a message's date.
     */
    private var readReceiptMap: TreeMap<Double, List<TempAnonymousEntity>>? = null
    private var channelId = ChatroomChannelCoordinator.AbstractChannelId.NONE.value
    /**
     * Global ids of all entities in the installed map, used by handleMessage to decide whether a
     * forced rebuild concerns this map.
     */
    private var trackedEntityIds = HashSet<Long>()

    /**
     * Keyed by message globalId; it is cleared whenever a later map replaces an earlier one.
     */
    private val messageToReadReceiptCache = LongSparseArray<List<TempAnonymousEntity>>()

    private val subscriptionDataChangeListener = object : DatabaseManager.DataChangeListener {
        override fun onDataChanged(tableName: String?) {
            LogWriter.writeLog(READ_RECEIPT_TEST, "Subscription change listener called")
            generateReadReceiptMap()
        }
    }

    init {
        generateReadReceiptMap()

        if (listenForUpdates) {
            DatabaseManager.getInstance().registerDataChangeListener("channel_subscription", subscriptionDataChangeListener)
            ApplicationMessageCenter.getInstance().addHandlerAsync(this)
        }
    }

    private fun setReadReceiptMap(value: TreeMap<Double, List<TempAnonymousEntity>>) {
        val previousMap = readReceiptMap
        readReceiptMap = value
        // the first map is not a change, so only later ones notify
        if (previousMap != null) {
            clearCache()
            listener?.onReadReceiptMapChanged()
        }
    }

    /**
     * The build runs on the generator thread, and force skips the unchanged-input check.
     */
    private fun generateReadReceiptMap(force: Boolean = false) {
        generatorHandler.post {
            LogWriter.writeLog(READ_RECEIPT_TEST, "Generating map")

            val coordinator = ChatroomChannelCoordinator.getInstance()
            val channel = coordinator.selectedChannel

            val channelId = channel.mId

            val channelMemberCount = ChannelSubscription.retrieveMemberCount(channelId)
            val retrievedReadReceiptLastUpdated = ChannelSubscription.retrieveMostRecentReadReceiptUpdatedTime(channelId)

            LogWriter.writeLog(READ_RECEIPT_TEST, "this.readReceiptLastUpdated: $readReceiptLastUpdated, readReceiptLastUpdated: $retrievedReadReceiptLastUpdated. this.channelMemberCount ${this@ReadReceiptMapGenerator.channelMemberCount}. channelMemberCount: ${channelMemberCount}, this.channelId = ${this@ReadReceiptMapGenerator.channelId}, channelId: ${channelId}")

            // Example: after a build with 5 members at a last-updated time of 200.0, a store
            // reading of 5 and 200.0 skips the rebuild, while 6 members or 250.0 rebuilds.
            if (!force && this@ReadReceiptMapGenerator.channelId == channelId
                    && this@ReadReceiptMapGenerator.channelMemberCount == channelMemberCount
                    && this@ReadReceiptMapGenerator.readReceiptLastUpdated >= retrievedReadReceiptLastUpdated) {
                // Even when the build is skipped, an empty map is installed if none exists yet;
                // because no earlier map exists, the listener is not notified.
                if (readReceiptMap == null) {
                    mainThreadHandler.post {
                        setReadReceiptMap(TreeMap())
                    }
                }
                return@post
            }
            LogWriter.writeLog(READ_RECEIPT_TEST, "Lets get mappy!!!!")

            val localMap = TreeMap<Double, List<TempAnonymousEntity>>()
            val newTrackedEntities = HashSet<Long>()
            // Each row from the cursor adds one entity under its receipt time, so entities sharing
            // a time end up in one list.
            ChannelSubscription.parseReadReceiptCursor(channelId) { readReceipt, data ->
                var localList: MutableList<TempAnonymousEntity>? = localMap[readReceipt] as? ArrayList<TempAnonymousEntity>
                if (localList == null) {
                    localList = ArrayList()
                    localMap[readReceipt] = localList
                }
                localList.add(TempAnonymousEntity(data))
                newTrackedEntities.add(data.globalId)
            }
            // Every field is swapped in one main-thread step, so that retrieveReadReceipts sees a
            // channel id and map that belong together.
            mainThreadHandler.post {
                this.channelId = channelId
                this.channelMemberCount = channelMemberCount
                this.readReceiptLastUpdated = retrievedReadReceiptLastUpdated
                setReadReceiptMap(localMap)
                trackedEntityIds = newTrackedEntities
            }
        }
    }

    /**
     * A null nextMessageTime means there is no later message, so every receipt from the message's
     * date onward is counted.
     */
    fun retrieveReadReceipts(message: AnonymousPostItem, nextMessageTime: Long?): List<TempAnonymousEntity> {
        if (message.channelId != channelId) return emptyList() // the message belongs to a different channel than the map
        var list: List<TempAnonymousEntity>? = messageToReadReceiptCache[message.globalId]

        if (list == null) {
            val localList = ArrayList<TempAnonymousEntity>()
            // collect everyone whose read receipt lies between this message and the next one
            readReceiptMap?.tailMap(message.date)?.let { laterReceipts ->
                for ((readReceiptTime, users) in laterReceipts) {
                    // Receipts at the message's date are included and receipts at the next
                    // message's time are not; with keys 100, 150 and 300, a message at 100 and a
                    // next message at 200 collects the entities at 100 and 150.
                    if (readReceiptTime < message.date || readReceiptTime >= (nextMessageTime ?: Long.MAX_VALUE)) {
                        // we have gone past the memories of this specific message, stop now please!
                        break
                    }
                    localList.addAll(users)
                }
            }
            // An empty result is cached as well, so the map is only searched again after
            // clearCache.
            messageToReadReceiptCache.put(message.globalId, localList)
            list = localList
        }
        return list
    }

    /**
     * The build is not forced, so it is skipped when the channel, member count and last-updated
     * time are unchanged.
     */
    fun refresh() {
        generateReadReceiptMap()
    }

    fun clearCache() {
        messageToReadReceiptCache.clear()
    }

    override fun handleMessage(msg: Message?) {
        if (msg?.what == Constants.ApplicationMessage.FORCE_REFRESH_READ_RECEIPTS && msg.obj is Set<*>) {
            val affectedEntities = msg.obj as? Set<Long>
            // A rebuild is forced only when at least one affected id belongs to an entity in the
            // current map.
            if (affectedEntities != null && trackedEntityIds.intersect(affectedEntities).isNotEmpty()) {
                generateReadReceiptMap(true)
            }
        }
    }

    fun cleanup() {
        if (listenForUpdates) {
            DatabaseManager.getInstance().unregisterDataChangeListener("channel_subscription", subscriptionDataChangeListener)
            ApplicationMessageCenter.getInstance().removeHandlerAsync(this)
        }
        // Quitting the thread discards builds still waiting in its queue.
        generatorThread.quit()
    }
}
