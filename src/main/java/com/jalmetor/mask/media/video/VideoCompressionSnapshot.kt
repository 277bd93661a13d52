/*
 * An immutable progress report for one compression request, where isActive is true only while the
 * state is initialized or running.
 */
package com.jalmetor.mask.media.video

import android.net.Uri

data class VideoCompressionSnapshot(
    val identifier: Long = -1L,
    val uri: Uri,
    val progress: Double,
    val state: CompressionState
) {
    val isActive: Boolean
        get() = state == CompressionState.INITIALIZED || state == CompressionState.RUNNING
}
