/*
 * Result callbacks with empty default bodies, so implementers override only what they need.
 */
package com.jalmetor.mask.media.video

import android.net.Uri

interface VideoCompressorListener {
    fun onCompletion(compressedVideoUri: Uri) {
    }

    fun onFailure(compressionException: Exception) {
    }
}
