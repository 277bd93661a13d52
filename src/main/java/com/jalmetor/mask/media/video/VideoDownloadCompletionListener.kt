package com.jalmetor.mask.media.video

import android.net.Uri

/**
 * Receives the source URI of each finished save or share download, whether it succeeded or failed.
 */
interface VideoDownloadCompletionListener {

    /**
     *
     * Called on the UI thread when a video download from the [VideoExporter] has completed.
     *
     * @param uri The URI of the downloaded video.
     * @param additionalInfo Optional object passed in when scheduling the download. The type of
     *                       object passed in is controlled by the caller, so callers should be
     *                       aware of the types which may be returned.
     *
     */
    fun onDownloadComplete(uri: Uri, additionalInfo: Any?)
}
