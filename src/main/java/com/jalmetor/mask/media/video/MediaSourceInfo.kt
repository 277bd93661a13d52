/*
 * Sealed, so a when over Standard and Clipped needs no else branch.
 */
package com.jalmetor.mask.media.video

sealed class MediaSourceInfo {

    object Standard : MediaSourceInfo()

    data class Clipped(val startTime: Long, val endTime: Long) : MediaSourceInfo()

}
