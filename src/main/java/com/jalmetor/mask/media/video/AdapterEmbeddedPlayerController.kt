package com.jalmetor.mask.media.video

import android.content.Context
import android.net.Uri
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.jalmetor.mask.R
import com.jalmetor.mask.message.EmbeddedMessageAttachmentPlayerView
import com.jalmetor.mask.objects.AttachmentResource
import java.util.concurrent.TimeUnit

/**
 * Owns one player and one player view that move between containers. When the Uri is unchanged, the
 * prepared media and its playback position are kept.
 */
class AdapterEmbeddedPlayerController(context: Context, playerViewLayoutId: Int) {

    private lateinit var embeddedPlayerView: EmbeddedMessageAttachmentPlayerView
    private lateinit var player: SimpleExoPlayer
    private lateinit var playerListener: Player.EventListener

    init {
        configureExoPlayer(context, playerViewLayoutId)
    }

    private fun configureExoPlayer(context: Context, playerViewLayoutId: Int) {
        embeddedPlayerView = EmbeddedMessageAttachmentPlayerView(context, playerViewLayoutId)
        embeddedPlayerView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        player = ExoPlayerFactory.newSimpleInstance(context)
        playerListener = object: Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                val playerView = embeddedPlayerView
                when(playbackState) {
                    Player.STATE_READY -> {
                        // Reached on the first READY after buffering. This reveals the player,
                        // whose alpha was set to 0 when the media was attached.
                        if (playerView.bufferView.visibility == View.VISIBLE) {
                            restorePlayButtonTagToOriginalVisibilityIfPossible()
                            playerView.bufferView.visibility = View.GONE
                            playerView.playerView.alpha = 1f
                        }
                    }
                    Player.STATE_BUFFERING -> {
                        // Alpha 1 means video was already showing, so the controls are hidden
                        // while it rebuffers.
                        if (playerView.playerView.alpha == 1f) {
                            playerView.playerView.hideController()
                        }
                        playerView.bufferView.visibility = View.VISIBLE
                    }
                    Player.STATE_ENDED -> {
                        // Detaches without clearing mediaUri. Reattaching the same Uri then skips
                        // prepare and plays again from the start, because of the seek below.
                        removeVideoPlayerFromContainer(null, false)
                        player.playWhenReady = false
                        player.seekTo(0, 0)
                    }
                }
            }
        }

        player.addListener(playerListener)
        embeddedPlayerView.setPlayer(player)

        embeddedPlayerView.findViewById<View>(R.id.bttn_x_video_player)?.setOnClickListener {
            removeVideoPlayerFromContainer(null, true)
        }
    }

    fun configureEmbeddedPlayerView(configurationBlock: (view: EmbeddedMessageAttachmentPlayerView) -> Unit) {
        configurationBlock(embeddedPlayerView)
    }

    fun showPlayerViewControls() {
        embeddedPlayerView.playerView.showController()
    }

    fun hidePlayerViewControls() {
        embeddedPlayerView.playerView.hideController()
    }

    fun attachVideoPlayer(playButton: View, container: ViewGroup, attachmentResource: AttachmentResource) {
        val uri = attachmentResource.uri

        // Remove any previously attached player.
        embeddedPlayerView.mediaUri?.let { mediaUri ->
            val shouldCompletelyStop = uri != mediaUri
            // Stops the player only when the Uri changes. The same Uri keeps its prepared source
            // and position.
            removeVideoPlayerFromContainer(null, shouldCompletelyStop)
        }

        // Add the player into the container and immediately trigger player state listener onPlayerStateChanged.
        container.addView(embeddedPlayerView)
        // Set before prepare, so playback starts as soon as the source is ready.
        player.playWhenReady = true

        // If the Uri is not already attached. We create new media source as the given Uri differs from the existing one.
        if (!isCurrentUri(uri)) {
            // Make the original play button gone while the video player is presented.
            playButton.visibility = View.GONE
            // The tag holds the hidden play button. The restore step makes it visible again and
            // clears the tag, so that only happens once.
            embeddedPlayerView.tag = playButton

            // Make the video player View invisible and as soon as the video loads. Make the video player view visible by
            // changing the alpha and make the loading spinner gone.
            embeddedPlayerView.playerView.alpha = 0f

            // Configure the new player.
            embeddedPlayerView.mediaUri = uri

            val mediaSource: MediaSource = ProgressiveMediaSource.Factory(
                DefaultDataSourceFactory(container.context, "Mask")
            )
                .createMediaSource(uri)

            attachmentResource.trimRange?.let { tr ->
                // If a video trim range is available, we use ClippingMediaSource to crop the value from actual media source
                // and play the video at specified time range.
                player.prepare(
                    ClippingMediaSource(
                        mediaSource,
                        TimeUnit.MILLISECONDS.toMicros(tr.start),
                        TimeUnit.MILLISECONDS.toMicros(tr.endInclusive)
                    )
                )
            } ?: player.prepare(mediaSource)
        }
    }

    fun attachToContainerDuringLayoutForMediaUri(container: ViewGroup, mediaUri: Uri) {
        // If the video player is being updated and the given media URI is same as the media URI of the video player,
        // place the video player in the given container unless it is already there.
        if (embeddedPlayerView.layoutUpdating && mediaUri == embeddedPlayerView.mediaUri) {
            // Adding a view that already has a parent throws.
            if (embeddedPlayerView.parent != container) {
                container.addView(embeddedPlayerView)
            }
            // Cleared so later layout passes do not reattach the view.
            embeddedPlayerView.layoutUpdating = false
        }
    }

    val isAttached: Boolean
        get() = embeddedPlayerView.parent != null

    fun isCurrentUri(mediaUri: Uri): Boolean {
        return mediaUri == embeddedPlayerView.mediaUri
    }

    val isPlaying: Boolean
        get() = player.isPlaying

    fun pausePlayer() {
        player.playWhenReady = false
    }

    fun temporarilyRemoveVideoPlayerInContainerForLayoutUpdate(container: ViewGroup?) {
        // A null container means the current parent. If the view has no parent, the check still
        // passes, sets layoutUpdating and removes nothing.
        val cont = container ?: (embeddedPlayerView.parent as ViewGroup?)
        if (embeddedPlayerView.parent == cont) {
            embeddedPlayerView.layoutUpdating = true
            cont?.removeView(embeddedPlayerView)
            restorePlayButtonTagToOriginalVisibilityIfPossible()
        }
    }

    fun removeVideoPlayerFromContainer(container: ViewGroup?, shouldCompletelyStop: Boolean) {
        val cont = container ?: (embeddedPlayerView.parent as ViewGroup?)
        // A container that is not the current parent makes this a no-op.
        if (embeddedPlayerView.parent == cont) {
            if (shouldCompletelyStop) {
                // Calls stop only when the player is not already idle.
                if (player.playbackState != Player.STATE_IDLE) {
                    player.stop()
                }
                embeddedPlayerView.mediaUri = null
            }
            cont?.removeView(embeddedPlayerView)
            restorePlayButtonTagToOriginalVisibilityIfPossible()
        }
    }

    private fun restorePlayButtonTagToOriginalVisibilityIfPossible() {
        (embeddedPlayerView.tag as? View)?.visibility = View.VISIBLE
        embeddedPlayerView.tag = null
    }

    val isTexturedPlayerView: Boolean
        get() = embeddedPlayerView.playerView.videoSurfaceView is TextureView

    /**
     * The player is released, so this controller cannot be used afterwards.
     */
    fun clearPlayerResources() {
        embeddedPlayerView.cleanup()
        player.removeListener(playerListener)
        player.release()
    }
}
