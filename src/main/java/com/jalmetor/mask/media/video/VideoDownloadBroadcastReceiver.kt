/*
 * Tracks videos being downloaded by the system DownloadManager and acts on their completion
 * broadcasts. VideoExporter records each enqueued download id with addPendingDownload. onReceive
 * then looks up that id's row through a DownloadManager query and dispatches on the stored request
 * type: a save shows a toast, and a successful share opens a share chooser for the downloaded
 * file. Both paths act only on a success or failure status; they then notify the optional listener
 * with the source URI and the caller's extra object and drop the id. The pendingDownloads map is
 * the state shared by registration and these handlers.
 */
package com.jalmetor.mask.media.video

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.jalmetor.mask.R
import com.jalmetor.mask.util.media.ExportMediaRequestType
import java.io.File

class VideoDownloadBroadcastReceiver : BroadcastReceiver() {

    /**
     * Called after a save or share download ends in success or failure; while null, completions
     * are still handled, just without a callback.
     */
    var videoDownloadCompletionListener: VideoDownloadCompletionListener? = null

    /**
     * Keyed by the id DownloadManager.enqueue returned; the pair holds the request type and the
     * caller's opaque extra object, returned untouched to the listener.
     */
    private val pendingDownloads: MutableMap<Long, Pair<ExportMediaRequestType, Any?>> = mutableMapOf()

    /**
     * Must run before the download finishes, or its broadcast finds no entry and is ignored;
     * registering the same id again overwrites the earlier entry.
     */
    fun addPendingDownload(
        downloadId: Long,
        requestType: ExportMediaRequestType,
        additionalInfo: Any?
    ) {
        pendingDownloads[downloadId] = Pair(requestType, additionalInfo)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context or a DownloadManager service, every broadcast is ignored.
        val downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager?
        downloadManager?.run{
            if (intent?.run{getAction()}?: null == DownloadManager.ACTION_DOWNLOAD_COMPLETE){
                // The extra falls back to 0 when absent; the result is null only when the intent
                // itself is null.
                val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                if (downloadId != null) {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val downloadStatus = downloadManager?.query(query)
                    // moveToFirst puts the cursor on the single row filtered by id; an empty
                    // cursor means DownloadManager no longer knows this download.
                    if (downloadStatus != null && downloadStatus.moveToFirst() && downloadStatus.count > 0){
                        // Ids never passed to addPendingDownload have no entry and are skipped;
                        // request types other than Save and Share fall through to the empty
                        // branch.
                        pendingDownloads[downloadId]?.run {
                            when (first) {
                                is ExportMediaRequestType.Save -> context?.run{
                                    handleDownloadStatusForSave(
                                        context,
                                        downloadId,
                                        downloadStatus,
                                        second
                                    )
                                }
                                is ExportMediaRequestType.Share -> context?.run{
                                    handleDownloadStatusForShare(
                                        context,
                                        first as ExportMediaRequestType.Share,
                                        downloadId,
                                        downloadStatus,
                                        second
                                    )
                                }
                                else -> {}
                            }
                        }
                    }else {
                        // With no row to read, the download can never be resolved, so its entry is
                        // discarded rather than kept forever.
                        pendingDownloads.remove(downloadId)
                    }
                    // Closed only after the handlers, which read columns from this cursor
                    // synchronously.
                    downloadStatus?.close()
                }
            }else if (intent?.run{getAction()}?: null == DownloadManager.ACTION_NOTIFICATION_CLICKED){
                // Tapping a download's notification opens the system list of downloads.
                context!!.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
            }
        }
    }

    private fun handleDownloadStatusForSave(
            context: Context, downloadId: Long, downloadStatus: Cursor,
            additionalDownloadInfo: Any?) {
        // Only SUCCESSFUL and FAILED are acted on; any other status leaves the map entry in place
        // for a later broadcast.
        val downloadStatusCode = downloadStatus.getInt(downloadStatus.getColumnIndex(DownloadManager.COLUMN_STATUS))
        if ((downloadStatusCode == DownloadManager.STATUS_SUCCESSFUL
                        || downloadStatusCode == DownloadManager.STATUS_FAILED)) {
            if (downloadStatusCode == DownloadManager.STATUS_SUCCESSFUL) {
                Toast.makeText(
                        context, R.string.video_saved_to_gallery, Toast.LENGTH_LONG)
                        .show()
            } else if (downloadStatusCode == DownloadManager.STATUS_FAILED) {
                val failureMessage =
                        context.getString(R.string.error_could_not_save_media,
                                context.getString(R.string.video_title))

                Toast
                        .makeText(context, failureMessage, Toast.LENGTH_LONG)
                        .show()
            }
            // COLUMN_URI is the source URI given to the request, so the listener receives the
            // original video URI, not the saved file, on either outcome.
            val downloadUri = downloadStatus
                    .getString(downloadStatus.getColumnIndex(DownloadManager.COLUMN_URI))
                    .toUri()
            videoDownloadCompletionListener?.onDownloadComplete(
                    downloadUri, additionalDownloadInfo)
            // Dropping the id after a final status keeps a repeated broadcast from producing a
            // second toast or callback.
            pendingDownloads.remove(downloadId)
        }
    }

    private fun handleDownloadStatusForShare(
            context: Context, shareRequest: ExportMediaRequestType.Share,
            downloadId: Long, downloadStatus: Cursor, additionalDownloadInfo: Any?
    ) {
        val downloadStatusCode =
                downloadStatus.getInt(downloadStatus.getColumnIndex(DownloadManager.COLUMN_STATUS))
        if (downloadStatusCode == DownloadManager.STATUS_SUCCESSFUL
                || downloadStatusCode == DownloadManager.STATUS_FAILED) {
            if (downloadStatusCode == DownloadManager.STATUS_SUCCESSFUL) {
                // COLUMN_LOCAL_URI is the destination file URI set by VideoExporter; its path is
                // turned back into a File for FileProvider.
                val localUri = downloadStatus
                        .getString(downloadStatus.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                        .toUri()
                val mediaType = downloadStatus.getString(
                        downloadStatus.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
                // The authority must match a FileProvider declared for the app and the file must
                // lie in one of its configured paths, or getUriForFile throws.
                val uriForFile = FileProvider.getUriForFile(context, "com.jalmetor.mask.fileprovider",
                        File(localUri.path!!))

                val shareIntent = Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_STREAM, uriForFile)
                        .setType(mediaType)
                // The label becomes accompanying text only when non-empty; null and "" both skip
                // it.
                if (!TextUtils.isEmpty(shareRequest.label)) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareRequest.label)
                }

                context.startActivity(Intent.createChooser(
                        shareIntent, context.resources.getText(R.string.share_to_ellipses)))
            } else if (downloadStatusCode == DownloadManager.STATUS_FAILED) {
                val failureMessage =
                        context.getString(R.string.error_could_not_share_media,
                                context.getString(R.string.video_title))

                Toast
                        .makeText(context, failureMessage, Toast.LENGTH_LONG)
                        .show()
            }
            val downloadUri = downloadStatus
                    .getString(downloadStatus.getColumnIndex(DownloadManager.COLUMN_URI))
                    .toUri()
            // The callback runs once the chooser has been launched, not after the user has picked
            // a target.
            videoDownloadCompletionListener?.run{
                onDownloadComplete(downloadUri, additionalDownloadInfo)
            }
            pendingDownloads.remove(downloadId)
        }
    }




}
