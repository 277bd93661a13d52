/*
 * Mutable playback state (autoplay flag, window index, position and video size), all with
 * defaults.
 */
package com.jalmetor.mask.media.video

import android.util.Size

internal data class PlayerState(
    var playWhenReady: Boolean = true,
    var currentWindow: Int = 0,
    var playbackPosition: Long = 0,
    var videoSize: Size = Size(0,0)
)
