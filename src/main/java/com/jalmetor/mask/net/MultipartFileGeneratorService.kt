/*
 * Started service that turns attachment requests into transferable files off the main thread and
 * reports each result through the Messenger given in the start intent. Image jobs finish in one
 * step. Video jobs also move three counters, for started compressions, finished compressions and
 * uploads still pending, and the service stops itself only once these balance. Completion
 * bookkeeping is posted to the main looper. Compression progress arrives as application-wide
 * messages that put the service in the foreground with a progress notification and later refresh
 * it.
 */
package com.jalmetor.mask.net

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.core.app.NotificationCompat
import com.jalmetor.library.interfaces.ApplicationMessageHandler
import com.jalmetor.mask.Application
import com.jalmetor.mask.ApplicationMessageCenter
import com.jalmetor.mask.R
import com.jalmetor.mask.media.video.VideoCompressionSnapshot
import com.jalmetor.mask.notifications.NotificationManager
import com.jalmetor.mask.objects.AttachmentResource
import com.jalmetor.mask.util.LogWriter

class MultipartFileGeneratorService: Service(), ApplicationMessageHandler {

    companion object {
        const val EXTRA_MESSENGER = "com.jalmetor.mask.EXTRA_MESSENGER"
        const val EXTRA_ATTACHMENT_RESOURCE = "com.jalmetor.mask.EXTRA_ATTACHMENT_RESOURCE"
        const val EXTRA_REQUEST_ID = "com.jalmetor.mask.EXTRA_REQUEST_ID"
    }

    /**
     * Assigned in onCreate; used only to refresh the foreground notification.
     */
    private lateinit var notificationManager: android.app.NotificationManager
    /**
     * Reused for every notification; each build overwrites the title and progress.
     */
    private val notificationBuilder = NotificationCompat.
            Builder(this, NotificationManager.
                    convertToChannelId(1000))

    /**
     * True between startForeground and stopForeground; decides whether job completions touch the
     * notification.
     */
    @Volatile private var foregrounded = false
    /**
     * Successfully compressed videos whose upload callback has not run yet; raised in
     * handleJobCompletion and lowered in that callback.
     */
    @Volatile private var remainingVideoUploads = 0
    /**
     * Video jobs that have finished, whether or not they succeeded.
     */
    @Volatile private var totalCompressedVideoRequests = 0
    /**
     * Video jobs handed to the executor; counted on the main thread before the work starts.
     */
    @Volatile private var totalStartedVideoRequests = 0

    private val fileGenerator = TransferableFileGenerator()

    override fun onCreate() {
        super.onCreate()
        LogWriter.writeLog("CANCEL_TEST", "Creating MultipartFileGeneratorService!")

        // Do the application message registration
        notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        ApplicationMessageCenter.getInstance().addHandlerAsync(this)
    }

    /**
     * Binding is not supported; work arrives only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        LogWriter.writeLog("CANCEL_TEST", "onStartCommand called")

        // A null intent or missing extras start no job; the service stops if no video work is
        // outstanding.
        if (intent == null) stopIfNecessary()
        else {
            val attachmentResourceRequestId =
                    intent.getLongExtra(EXTRA_REQUEST_ID, -1L)
            val attachmentResource =
                    intent.getParcelableExtra<AttachmentResource?>(EXTRA_ATTACHMENT_RESOURCE)
            val messenger =
                    intent.getParcelableExtra<Messenger?>(EXTRA_MESSENGER)
            if (attachmentResource == null || messenger == null) stopIfNecessary()
            else generateFileRequestBody(attachmentResourceRequestId, attachmentResource, messenger)
        }

        // If the process is killed, the system will not recreate the service to redeliver this
        // intent.
        return Service.START_NOT_STICKY
    }

    private fun generateFileRequestBody(generatorRequestId: Long, attachmentResource: AttachmentResource,
                                        messenger: Messenger) {


        // If this is an attachment request that involves a video, we want to notify the user
        // via a foreground notification that files are being uploaded.
        if (attachmentResource.isVideo) totalStartedVideoRequests += 1

        // Generation runs on the application executor so onStartCommand returns at once; results
        // go back through the Messenger, and bookkeeping goes through the main looper.
        Application.get().executorService.execute {
                try {
                    // Any type other than 1 or 2 yields a null file, which is still reported as a
                    // success.
                    val generatedFile =  when (attachmentResource.attachmentType) {
                        1 ->
                            fileGenerator.createTransferableImageFile(attachmentResource.uri)


                        2 ->
                            // Kind of hacky, but we're using the callback supplied to
                            // createTransferableVideoFile to keep track of how many video
                            // uploads need to be completed by this service before we can stop it.
                            fileGenerator.createTransferableVideoFile(
                                    generatorRequestId,
                                    attachmentResource.uri,
                                    attachmentResource.trimRange) {
                                // Balances the increment made in handleJobCompletion for a
                                // successful video; reaching zero lets stopIfNecessary stop the
                                // service.
                                remainingVideoUploads -= 1
                                LogWriter.writeLog("CANCEL_TEST", "Remaining video uploads: $remainingVideoUploads")
                                stopIfNecessary()
                            }

                        else -> null
                    }

                    // Indicate the success
                    val msg = Message.obtain(null, MultipartFileGeneratorHandler.MSG_SUCCESS, generatedFile)
                    messenger.send(msg)

                    // Now, do what we need to for MultipartFileGeneratorService to clean up its work
                    Handler(Looper.getMainLooper()).post {
                        // Posted to the main looper so that counter updates and notification calls
                        // from different jobs run one at a time on that thread.
                        handleJobCompletion(true, attachmentResource)
                    }

                } catch (e: Exception) {
                    // The failure message carries the resource instead of a file, since the
                    // handler reads its type to pick a toast.
                    val msg = Message.obtain(null, MultipartFileGeneratorHandler.MSG_FAILURE, attachmentResource)
                    messenger.send(msg)

                    Handler(Looper.getMainLooper()).post {
                        handleJobCompletion(false, attachmentResource)
                    }
                }

        }
    }

    private fun handleJobCompletion(successful: Boolean, attachmentResource: AttachmentResource) {
        if (attachmentResource.isVideo) {
            // With two videos started, the first finishing gives started 2 and compressed 1, so
            // allVideoRequestsProcessed stays false.
            totalCompressedVideoRequests += 1
            if (successful) {
                // We are only going to indicate to current running processes that we have
                // remaining video uploads if the compression and server upload steps succeeds. If
                // either of those processes fail, then we don't want anything to wait on this
                // number ever reaching zero
                remainingVideoUploads += 1
            }
        }

        // Only a foregrounded service refreshes or removes the notification; once every video is
        // processed, stopForeground(true) also removes it.
        if (foregrounded) {
            updateForegroundNotification()

            if (allVideoRequestsProcessed()) {
                LogWriter.writeLog("CANCEL_TEST", "REMOVE THAT THANG!")
                stopForeground(true)
                foregrounded = false
            }
        }

        stopIfNecessary()
    }

    private fun updateForegroundNotification() {
        // Uses the same id as startForeground, so this replaces the foreground notification
        // instead of adding one.
        notificationManager.notify(1000,
                createForegroundNotification())
    }

    private fun createForegroundNotification(): Notification {
        // The title changes once at least one compressed video is waiting on its upload.
        val contentTitleResId = if (remainingVideoUploads > 0)
            R.string.compressing_and_uploading_video_files_ellipses else
            R.string.compressing_video_files_ellipses
        // Each started video gets 100 units; three started, one compressed and the generator
        // reporting 40 gives 140 of 300.
        val maxForegroundProgress = totalStartedVideoRequests * 100
        val foregroundProgress = totalCompressedVideoRequests * 100 +
                fileGenerator.totalVideoCompressionProgress()
        LogWriter.writeLog("CANCEL_TEST", "Posting a notification with progress of $foregroundProgress/$maxForegroundProgress")
        return notificationBuilder.
                setContentTitle(getString(contentTitleResId)).
                setProgress(maxForegroundProgress, foregroundProgress, false).
                setSmallIcon(android.R.drawable.stat_sys_upload).
                build()
    }

    private fun stopIfNecessary() {
        // Image jobs never touch the counters, so with no video work they stay equal and an image
        // completion or a bad intent stops the service at once.
        if (allVideoRequestsProcessed()) {
            stopSelf()
        }
    }

    /**
     * Returns whether or not the process for uploading videos has been completed, i.e. the requests
     * that have been made have been compressed and then uploaded to our server.
     */
    private fun allVideoRequestsProcessed() =
            totalStartedVideoRequests == totalCompressedVideoRequests && remainingVideoUploads == 0

    override fun onDestroy() {
        super.onDestroy()
        LogWriter.writeLog("CANCEL_TEST", "Destroying Multipart service")
        // Unregisters so snapshots and cancel requests stop reaching a destroyed service.
        ApplicationMessageCenter.getInstance().removeHandlerAsync(this)
    }

    override fun handleMessage(message: Message) {
        when (message.what) {
            // Message 119 carries a VideoCompressionSnapshot; the first qualifying one foregrounds
            // the service, and later ones refresh the notification.
            119 -> {
                val snapshot = (message.obj as VideoCompressionSnapshot)

                // Snapshots that arrive while no compression runs, or that are inactive, are
                // ignored.
                if (fileGenerator.performingCompression() && snapshot.isActive) {

                    if (!foregrounded) {
                        LogWriter.writeLog("CANCEL_TEST", "About to foreground this thang. Here is snapshot type: ${snapshot.state}")
                        startForeground(1000,
                                createForegroundNotification())
                        foregrounded = true
                    } else {
                        LogWriter.writeLog("CANCEL_TEST", "Progress update received! Will be posting a notification soon. Here is snapshot type: ${snapshot.state}")
                        updateForegroundNotification()
                    }
                }
            }
            120 -> {
                // Message 120 carries a Long that is passed to the generator to cancel a
                // compression.
                fileGenerator.cancelVideCompression(message.obj as Long)
            }
        }
    }
}
