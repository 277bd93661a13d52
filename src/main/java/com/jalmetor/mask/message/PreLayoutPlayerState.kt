/*
 * Holds a media Uri and a play-when-ready flag, both mutable.
 */
package com.jalmetor.mask.message

import android.net.Uri

internal data class PreLayoutPlayerState(var mediaUri: Uri? = null, var playWhenReady: Boolean = true)
