/*
 * Starts video downloads through the system DownloadManager, putting them either in a saveable
 * location or in an internal directory for sharing. The first downloadVideo call looks up
 * DownloadManager and registers a receiver for completion and notification-click broadcasts. Each
 * enqueued id is handed to that receiver together with its request type and extra info. A listener
 * can be attached only while the receiver exists, and unbind unregisters it so the next download
 * sets everything up again.
 */
package com.jalmetor.mask.media.video

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import androidx.core.net.toUri
import com.jalmetor.mask.util.media.ExportMediaRequestType
import com.jalmetor.mask.util.media.MediaUtil
import java.io.File
import kotlin.text.Regex

class VideoExporter {

    /**
     * Null before the first download and after unbind; both fields are set and cleared together.
     */
    private var downloadManager: DownloadManager? = null
    private var broadcastReceiver: VideoDownloadBroadcastReceiver? = null

    fun downloadVideo(context: Context, videoUri: Uri, exportType: ExportMediaRequestType,
                 additionalInfo: Any? = null) {

        if (downloadManager == null) {
            downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            broadcastReceiver = VideoDownloadBroadcastReceiver()
            val filter = IntentFilter()
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)
            context.registerReceiver(broadcastReceiver, filter)
        }

        downloadManager?.run{
            val isShareRequest = exportType is ExportMediaRequestType.Share

            // Shares show a notification only while running, while saves keep it after completion
            // so the user can open the result.
            val downloadRequest = DownloadManager.Request(videoUri)
                .setTitle(videoUri.toString())
                .setNotificationVisibility(if (isShareRequest) {
                    DownloadManager.Request.VISIBILITY_VISIBLE
                } else {
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                })

            if (isShareRequest) {
                downloadRequest.setDestinationUri(getSharedVideoDestinationUri(videoUri))
            } else {
                downloadRequest.setDestinationUri(MediaUtil.createSaveableLocationForUri(
                        videoUri, false))
                // Lets the media scanner index the saved file so gallery apps can list it.
                downloadRequest.allowScanningByMediaScanner()
            }
            broadcastReceiver?.run{
                // enqueue returns the id that later completion broadcasts carry, so it is recorded
                // under that id.
                addPendingDownload(downloadManager!!.enqueue(downloadRequest), exportType,
                    additionalInfo)

            }
        }

    }

    fun setVideoDownloadCompletionListener(
        listener: VideoDownloadCompletionListener?,
        replaceIfExisting: Boolean) {

        broadcastReceiver?.run{
            // Has no effect before the first download or after unbind, since no receiver exists
            // then.
            if (replaceIfExisting || videoDownloadCompletionListener == null) {
                videoDownloadCompletionListener = listener
            }
        }

    }

    /**
     * The pending map and listener go away with the receiver, so downloads still running are no
     * longer tracked.
     */
    fun unbind(context: Context?) {
        broadcastReceiver?.run{
            context?.run{
                unregisterReceiver(broadcastReceiver)
                this@VideoExporter.broadcastReceiver = null
                this@VideoExporter.downloadManager = null
            }
        }
    }

    fun getSharedVideoDestinationUri(videoUri: Uri): Uri? {
        val sharedVideoDirectory = MediaUtil.getDefaultInternalMediaDirectory(2)

        val destinationUri = sharedVideoDirectory?.run {
            // Removes each slash followed by a run of non-digits: "/videos/123.mp4" matches
            // "/videos/" and becomes "123.mp4", giving "mask_gallery_video_123.mp4".
            val sharedPhotoFilename = ("mask_gallery_video_" + videoUri.path?.replace(Regex("\\/\\D+"), ""))
            File(path + File.separator + sharedPhotoFilename).toUri()
        }

        return destinationUri
    }
}
