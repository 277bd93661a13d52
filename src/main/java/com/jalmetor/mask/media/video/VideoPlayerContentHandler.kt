/*
 * Keeps a weak reference to the registered VideoPlayerActivity and routes video requests either
 * into it or to a newly started activity. While an activity is registered, an app-wide lifecycle
 * callback finishes the player if it is in PiP whenever any activity is created. Registration
 * happens in the activity's onCreate and unregistration in its onDestroy, and that pairing
 * controls whether the callback stays installed.
 */
package com.jalmetor.mask.media.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.jalmetor.mask.Application
import com.jalmetor.mask.BaseActivityLifecycleCallbacks
import java.lang.ref.WeakReference

/**
 * Internal handler to manage requests for playing a video
 */
internal object VideoPlayerContentHandler {

    /**
     * The weak reference means this singleton never keeps a destroyed activity in memory.
     */
    private var videoPlayerActivityRef: WeakReference<VideoPlayerActivity>? = null
    /**
     * Prevents adding the same callback twice when a new player registers while one is already
     * registered.
     */
    private var lifecycleCallbackRegistered = false

    private val pipMonitorLifecycleCallbacks = object : BaseActivityLifecycleCallbacks() {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            super.onActivityCreated(activity, savedInstanceState)
            // Any activity that opens while the player is in PiP ends the PiP session.
            forceQuitIfRunningInPictureInPicture()
        }
    }

    internal fun registerVideoPlayerActivity(videoPlayerActivity: VideoPlayerActivity) {
        // A newer registration replaces the older reference.
        videoPlayerActivityRef = WeakReference(videoPlayerActivity)

        if (!lifecycleCallbackRegistered) {
            Application.get().registerActivityLifecycleCallbacks(pipMonitorLifecycleCallbacks)
            lifecycleCallbackRegistered = true
        }
    }

    internal fun unregisterVideoPlayerActivity() {
        videoPlayerActivityRef?.clear()
        videoPlayerActivityRef = null

        Application.get().unregisterActivityLifecycleCallbacks(pipMonitorLifecycleCallbacks)
        lifecycleCallbackRegistered = false
    }

    fun handleContentChangeRequest(context: Context, data: Uri, extras: Bundle) {
        // Content is swapped in place only for PiP requests; any other request, or a request with
        // no live player, starts the activity with the data and extras.
        videoPlayerActivityRef?.get()?.let { videoPlayerActivity ->
            if (extras.getBoolean(VideoPlayerActivity.EXTRA_PICTURE_IN_PICTURE, false)) {
                videoPlayerActivity.changePlayerContent(data, extras)
            } else {
                context.startActivity(
                    Intent(context, VideoPlayerActivity::class.java)
                        .setData(data)
                        .putExtras(extras)
                )
            }
        } ?: run {
            // no video player alive, start a new one
            context.startActivity(
                Intent(context, VideoPlayerActivity::class.java)
                    .setData(data)
                    .putExtras(extras)
            )
        }
    }

    fun pauseIfRunningInPictureInPicture() {
        videoPlayerActivityRef?.get()?.let { videoPlayerActivity ->
            if (videoPlayerActivity.pictureInPictureEnabled() &&
                    videoPlayerActivity.isInPictureInPictureMode) {
                // This pauses the video but keeps the player and its position.
                videoPlayerActivity.player?.playWhenReady = false
            }
        }
    }

    fun forceQuitIfRunningInPictureInPicture() {
        videoPlayerActivityRef?.get()?.let { videoPlayerActivity ->
            if (videoPlayerActivity.pictureInPictureEnabled() &&
                videoPlayerActivity.isInPictureInPictureMode) {
                // Finishing leads to onDestroy, which unregisters the activity and removes the
                // callback.
                videoPlayerActivity.finish()
            }
        }
    }
}
