/*
 * Plays a message attachment inline by stacking an inflated ExoPlayer PlayerView, a hidden
 * buffering view and a full-size rounded-corner mask in one frame. The caller gives it a player
 * with setPlayer and sets mediaUri. Around layout changes the caller toggles layoutUpdating, which
 * saves and pauses the play-when-ready flag, then restores it only for the same URI. The
 * fullscreen and picture-in-picture buttons pass the current window index and position to
 * VideoPlayerContentHandler, then pause inline playback. cleanup removes the listener that
 * setPlayer added.
 */
package com.jalmetor.mask.message

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.jalmetor.mask.R
import com.jalmetor.mask.chatroom.ChatHelper
import com.jalmetor.mask.helper.TimeHelper
import com.jalmetor.mask.media.video.VideoPlayerContentHandler
import com.jalmetor.mask.views.RoundedRectMaskView

class EmbeddedMessageAttachmentPlayerView: FrameLayout {

  lateinit var playerView: PlayerView
    private set
  lateinit var bufferView: View
    private set

  private lateinit var maskView: RoundedRectMaskView

  private var playerState = PreLayoutPlayerState()
  var mediaUri: Uri? = null
  var layoutUpdating: Boolean = false
    set(value) {
      field = value
      mediaUri?.let { mediaUri ->
        if (value) {
          persistPlayerState()
          playerView.player?.playWhenReady = false
        } else {
          restorePlayerStateForMediaUri(mediaUri)
        }
      }
    }

  constructor(
    context: Context,
    /// PlayerView layout resource id
    playerViewLayoutId: Int
  ) : super(context) {
    setupChildrenViews(playerViewLayoutId)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    // Index 0 holds the PlayerView layout id. A missing id reads as 0 and throws, so this
    // constructor needs the attribute in XML.
    val tyepdArray = context.obtainStyledAttributes(attrs, R.styleable.EmbeddedMessageAttachmentPlayerView)
    val playerViewLayoutId = tyepdArray.getResourceId(0, 0)
    if (playerViewLayoutId == 0) {
      throw IllegalStateException("PlayerView layout id must be supplied inside xml")
    }

    tyepdArray.recycle()

    setupChildrenViews(playerViewLayoutId)
    stylizeMaskView(context, attrs)
  }

  private fun setupChildrenViews(playerViewLayoutId: Int) {
    val inflater = LayoutInflater.from(context)
    // The children are inflated without attaching and then added in order: player, buffer, mask.
    // Because the mask is added last, it draws over the other two.
    playerView = inflater.inflate(playerViewLayoutId, this, false) as PlayerView
    configurePlayerViewElements(playerView)
    addView(playerView)

    bufferView = inflater.inflate(R.layout.video_player_buffering, this, false)
    bufferView.visibility = View.GONE
    addView(bufferView)

    maskView = RoundedRectMaskView(context)
    addView(maskView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  private fun stylizeMaskView(context: Context, attrs: AttributeSet) {
    val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedRectMaskView)
    // Index 0 is the corner radius, defaulting to 0. Index 1 is the background color, defaulting
    // to black.
    setCornerRadius(typedArray.getDimension(0, 0f))
    setPaintBackgroundColor(typedArray.getColor(1, Color.BLACK))
    typedArray.recycle()
  }

  private fun configurePlayerViewElements(playerView: PlayerView) {
    val controlView = playerView.findViewById<PlayerControlView>(R.id.exo_controller)

    val remainingDurationView = playerView.findViewById<TextView>(R.id.remaining_duration)

    // The remaining-time label is updated only when the inflated layout contains it. It changes on
    // each progress update from the control view.
    if (remainingDurationView != null) {
      controlView.setProgressUpdateListener { position, _ ->
        val duration = playerView.player.duration
        // When the duration is unknown, the label's text and drawables are cleared instead of
        // showing a time.
        if (duration == C.TIME_UNSET) {
          remainingDurationView.text = ""
          remainingDurationView.setCompoundDrawables(null, null, null, null)
        } else {
          // Clamped at zero. For example, a duration of 10000 ms at position 10300 ms shows 0, not
          // a negative time.
          val remaining = Math.max(duration - position, 0L)
          ChatHelper.populateTextViewWithDurationString(remainingDurationView, TimeHelper.formattedMediaDurationString(remaining))
        }
      }
    }


    val fullscreenButton = controlView.findViewById<View>(R.id.bttn_fullscreen)
    if (fullscreenButton != null) {
      fullscreenButton.setOnClickListener {
        mediaUri?.let { mediaUri ->
          VideoPlayerContentHandler.handleContentChangeRequest(context, mediaUri, createVideoPlayerExtras(false))
          // Pausing after the handoff stops the inline player from playing alongside the
          // fullscreen player.
          playerView.player.playWhenReady = false
        }
      }
    }

    val pictureInPictureButton = controlView.findViewById<View>(R.id.bttn_picture_in_picture)
    if (pictureInPictureButton != null) {
      pictureInPictureButton.setOnClickListener {
        mediaUri?.let { mediaUri ->
          VideoPlayerContentHandler.handleContentChangeRequest(context, mediaUri, createVideoPlayerExtras(true))
          playerView.player.playWhenReady = false
        }
      }
    }
  }

  fun setPlayer(player: Player) {
    playerView.player = player
    // The listener is added on each call. cleanup removes it only from the player set at that
    // time.
    playerView.player.addListener(internalPlayerListener)
  }

  fun setPaintBackgroundColor(backgroundColor: Int) {
    maskView.paintBackgroundColor = backgroundColor
  }

  fun setCornerRadius(radius: Float) {
    maskView.cornerRadius = radius
  }

  fun setBufferTextSize(textSize: Float) {
    bufferView.findViewById<TextView>(R.id.buffering).apply {
      this.textSize = textSize
    }
  }

  fun cleanup() {
    playerView.player?.removeListener(internalPlayerListener)
  }

  /**
   * Lazy creation keeps a single instance, so the same object is both added and removed.
   */
  private val internalPlayerListener: Player.EventListener by lazy {
    object: Player.EventListener {
      override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
          // When inline playback starts, any picture-in-picture playback is paused.
          VideoPlayerContentHandler.pauseIfRunningInPictureInPicture()
        }
      }
    }
  }

  private fun persistPlayerState() {
    val playWhenReady = playerView.player.playWhenReady
    playerState = playerState.copy(mediaUri, playWhenReady)
  }

  private fun restorePlayerStateForMediaUri(mediaUri: Uri) {
    // If the saved URI differs, playWhenReady is left unchanged.
    if (playerState.mediaUri == mediaUri) {
      playerView.player?.playWhenReady = playerState.playWhenReady
    }
  }

  /**
   * Always stores the current window index and position. Picture-in-picture also stores a flag
   * and, when known, the video size.
   */
  private fun createVideoPlayerExtras(forPictureInPicture: Boolean) = Bundle().apply {
    putInt(
      "com.jalmetor.mask.EXTRA_VIDEO_WINDOW_INDEX",
      playerView.player.currentWindowIndex
    )
    putLong(
      "com.jalmetor.mask.EXTRA_VIDEO_POSITION",
      playerView.player.currentPosition
    )
    if (forPictureInPicture) {
      putBoolean(
              "com.jalmetor.mask.EXTRA_PICTURE_IN_PICTURE", true
      )
      (playerView.player as? SimpleExoPlayer)?.videoFormat?.apply {
        if (width != Format.NO_VALUE && height != Format.NO_VALUE) {
          // A rotation of 90 or 270 swaps the dimensions. For example, a 1920x1080 format rotated
          // 90 gives a size of 1080x1920.
          val videoWidth = if (rotationDegrees == 90 || rotationDegrees == 270) height else width
          val videoHeight = if (rotationDegrees == 90 || rotationDegrees == 270) width else height
          putSize("com.jalmetor.mask.EXTRA_VIDEO_SIZE", Size(videoWidth, videoHeight))
        }
      }
    }
  }

}
