/*
 * Plays the video at the launching intent's data URI with ExoPlayer in a fullscreen view, and can
 * move the playback into a picture-in-picture window. The player is built in onStart or onResume
 * and released in onStop or onPause, depending on the API level. Before each release,
 * releasePlayer copies window, position and play flag into playerState, and the next
 * initializePlayer seeks back to them. The media session connector is bound to the player only
 * while one exists. The activity registers with VideoPlayerContentHandler so that later requests
 * can swap content through changePlayerContent instead of opening another player.
 */
package com.jalmetor.mask.media.video

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.util.Rational
import android.util.Size
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.video.VideoListener
import com.jalmetor.mask.R
import com.jalmetor.mask.activities.BaseActivity

/**
 * [BaseActivity] that can play video in fullscreen and PiP modes
 */
class VideoPlayerActivity : BaseActivity() {

    private lateinit var videoPlayerView: PlayerView
    private var mediaSession: MediaSessionCompat? = null
    private var connector: MediaSessionConnector? = null
    private lateinit var pauseButton: View
    private lateinit var playButton: View
    private lateinit var bufferView: View

    private var playerListener: Player.EventListener? = null
    private var videoListener: VideoListener? = null

    private var mediaSource: MediaSource? = null

    /**
     * Set when a PiP request is made and cleared in onPictureInPictureModeChanged; while it is
     * set, the buffering overlay stays hidden during the window transition.
     */
    private var isPictureInPictureAnimationInProgress = false

    /**
     * Null whenever the player is released; VideoPlayerContentHandler reads it to pause playback.
     */
    internal var player: SimpleExoPlayer? = null
    /**
     * Outlives each player instance, so the position and video size survive release and
     * re-creation.
     */
    private var playerState = PlayerState()

    /**
     * Passed to setAudioAttributes with handleAudioFocus set to true, so the player manages audio
     * focus itself.
     */
    private val audioAttributes: AudioAttributes by lazy {
        AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MOVIE)
            .build()
    }

    companion object {
        val TAG = VideoPlayerActivity::class.java.simpleName

        /**
         * Keys for the extras that checkIntentExtrasForPlaybackConfiguration reads, both from the
         * launch intent and from content-change requests.
         */
        const val EXTRA_PICTURE_IN_PICTURE = "com.jalmetor.mask.EXTRA_PICTURE_IN_PICTURE"
        const val EXTRA_VIDEO_POSITION = "com.jalmetor.mask.EXTRA_VIDEO_POSITION"
        const val EXTRA_VIDEO_WINDOW_INDEX = "com.jalmetor.mask.EXTRA_VIDEO_WINDOW_INDEX"
        const val EXTRA_VIDEO_SIZE = "com.jalmetor.mask.EXTRA_VIDEO_SIZE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a data URI there is nothing to play, so the activity finishes before any layout
        // or session is created.
        mediaSource = intent.data?.let { buildMediaSource(it) }
        if (mediaSource == null) {
            finish()
            return
        }

        setContentView(R.layout.fullscreen_video_player)
        configureVideoPlayer()

        // The connector is created here with no player; updateMediaSessionConfiguration attaches
        // and detaches the player later.
        mediaSession = MediaSessionCompat(this@VideoPlayerActivity, TAG).also {
            connector = MediaSessionConnector(it)
        }

        // This can already enter PiP during creation if the PiP extra is set.
        checkIntentExtrasForPlaybackConfiguration(intent.extras)

        VideoPlayerContentHandler.registerVideoPlayerActivity(this@VideoPlayerActivity)
    }

    private fun configureVideoPlayer() {
        videoPlayerView = findViewById(R.id.video_view)
        videoPlayerView.apply {
            setShutterBackgroundColor(Color.TRANSPARENT)
            findViewById<View>(R.id.bttn_picture_in_picture).setOnClickListener {
                enterPictureInPictureModeIfSupported()
            }

            // Only the alpha of these buttons is changed by the player listener; they are never
            // removed from the layout.
            playButton = videoPlayerView.findViewById(R.id.exo_play)
            pauseButton = videoPlayerView.findViewById(R.id.exo_pause)

            // setup view to make player buffering state clear
            bufferView = this@VideoPlayerActivity.findViewById(R.id.buffering_container)
            bufferView.findViewById<TextView>(R.id.buffering).apply {
                setTextSize(24.0F)
            }
        }
    }

    private fun checkIntentExtrasForPlaybackConfiguration(intentExtras: Bundle?) {
        playerState.apply {
            // When extras is non-null, a missing key reads as 0 and not as the stored value; the
            // stored value is kept only when extras is null.
            currentWindow =
                intentExtras?.getInt(EXTRA_VIDEO_WINDOW_INDEX) ?: playerState.currentWindow
            playbackPosition =
                intentExtras?.getLong(EXTRA_VIDEO_POSITION) ?: playerState.playbackPosition

            // The smart cast on intentExtras below relies on this null-safe check having returned
            // true.
            if (intentExtras?.getBoolean(EXTRA_PICTURE_IN_PICTURE) == true) {
                // when going into pip mode, a video size can be passed to determine
                // the aspect ratio of the pip window
                intentExtras.getSize(EXTRA_VIDEO_SIZE)?.let { playerState.videoSize = it }
                enterPictureInPictureModeIfSupported()
            }
        }
    }

    private fun initializePlayer() {
        // This guard makes the calls from both onStart and onResume harmless, because the second
        // call finds a player already in place.
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(this@VideoPlayerActivity).apply {
                videoPlayerView.player = this
                // The seek runs before prepare so that playback starts at the restored window and
                // position.
                setupPlayerWithPlayerStateInformation(this)

                setAudioAttributes(audioAttributes, true)

                configurePlayerEventListener(this)
                configureVideoListener(this)

                // Passing false for resetPosition and resetState keeps the seek made above.
                prepare(mediaSource, false, false)
            }
        }
    }

    private fun configurePlayerEventListener(exoPlayer: Player) {
        playerListener = object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // While buffering, the controller is hidden and the play and pause buttons become
                // fully transparent, and the overlay shows unless a PiP transition is running;
                // every other state reverses this.
                val isBuffering = playbackState == Player.STATE_BUFFERING
                if (isBuffering) {
                    videoPlayerView.hideController()
                }
                bufferView.visibility = if (isBuffering && !isPictureInPictureAnimationInProgress) View.VISIBLE else View.GONE
                playButton.alpha = if (isBuffering) 0.0F else 1.0F
                pauseButton.alpha = playButton.alpha
            }
        }.also { exoPlayer.addListener(it) }
    }

    private fun configureVideoListener(player: SimpleExoPlayer) {
        videoListener = object : VideoListener {
            override fun onVideoSizeChanged(
                width: Int,
                height: Int,
                unappliedRotationDegrees: Int,
                pixelWidthHeightRatio: Float
            ) {
                // This size later decides the PiP aspect ratio in
                // enterPictureInPictureModeIfSupported.
                playerState.videoSize = Size(width, height)
            }
        }.also { player.addVideoListener(it) }
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // The user agent sent with the requests of the data source.
        val userAgent = "Mask"
        val dataSourceFactory = DefaultDataSourceFactory(this, userAgent)

        // The URI is always treated as one progressive file; no adaptive stream formats are built
        // here.
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    private fun setupPlayerWithPlayerStateInformation(player: Player) {
        player.apply {
            playWhenReady = playerState.playWhenReady
            seekTo(playerState.currentWindow, playerState.playbackPosition)
        }
    }

    /**
     * Changes the player content to the new values passed as arguments,
     * initializing the player if there is none yet.
     */
    internal fun changePlayerContent(uri: Uri, extras: Bundle?) {
        // The new extras may move the position or switch into PiP before the new source is set.
        checkIntentExtrasForPlaybackConfiguration(extras)

        mediaSource = buildMediaSource(uri)
        player?.let {
            it.stop()
            // Replaced content always starts playing, whatever the saved play flag was.
            playerState.playWhenReady = true
            setupPlayerWithPlayerStateInformation(it)
            it.prepare(mediaSource, false, false)
        } ?: run {
            // This branch runs when no player exists yet, for example while the activity is
            // stopped.
            initializePlayer()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents without a data URI are ignored.
        intent?.data?.let { changePlayerContent(it, intent.extras) }
    }

    override fun onStart() {
        super.onStart()
        // From API 24 the activity can stay visible while paused in multi-window mode, so the
        // player lives from onStart to onStop there.
        if (greaterThanNougat()) {
            initializePlayer()
            updateMediaSessionConfiguration(true)
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
        // Below API 24 the player lives from onResume to onPause; on later versions this branch
        // runs only if onStart left no player.
        if (!greaterThanNougat() || player == null) {
            initializePlayer()
            updateMediaSessionConfiguration(true)
        }
    }

    override fun onPause() {
        super.onPause()
        if (!greaterThanNougat()) {
            releasePlayer()
            updateMediaSessionConfiguration(false)
        }
    }

    override fun onStop() {
        super.onStop()
        if (greaterThanNougat()) {
            releasePlayer()
            updateMediaSessionConfiguration(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaSession?.release()
        VideoPlayerContentHandler.unregisterVideoPlayerActivity()
    }

    override fun onUserLeaveHint() {
        // Leaving the app, for example by pressing Home, moves a running video into PiP when the
        // device supports it.
        enterPictureInPictureModeIfSupported()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isPictureInPictureAnimationInProgress = false
        // In PiP the buffering overlay is made invisible through alpha and the controls are turned
        // off; both come back when the window is restored.
        bufferView.alpha = if (isInPictureInPictureMode) 0.0F else 1.0F
        videoPlayerView.useController = !isInPictureInPictureMode
    }

    /**
     * PiP needs API 26 and the device feature; both checks must pass.
     */
    internal fun pictureInPictureEnabled() =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private fun enterPictureInPictureModeIfSupported() {
        // The ratio is chosen only by orientation: a 1920x1080 video gets 16:9, while 720x1280, or
        // equal width and height, gets 9:16.
        if (pictureInPictureEnabled() && !isInPictureInPictureMode) {
            isPictureInPictureAnimationInProgress = true

            enterPictureInPictureMode(PictureInPictureParams.Builder().apply {
                val aspectRatio: Rational =
                    if (playerState.videoSize.width > playerState.videoSize.height) {
                        Rational(16, 9)
                    } else {
                        Rational(9, 16)
                    }
                setAspectRatio(aspectRatio)
            }.build())
        }
    }

    private fun updateMediaSessionConfiguration(enabled: Boolean) {
        // Passing null detaches the session from a player that is about to be released or has
        // already been released.
        connector?.setPlayer(if (enabled) player else null)
        mediaSession?.isActive = enabled
    }

    private fun hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars; onResume applies it again
        // each time.
        videoPlayerView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    private fun releasePlayer() {
        player?.apply {
            // This snapshot is taken before release so that the next initializePlayer resumes at
            // the same window, position and play flag.
            playerState = playerState.copy(
                playWhenReady = playWhenReady,
                currentWindow = currentWindowIndex,
                playbackPosition = currentPosition
            )
            // Listeners are detached before release so the old instance delivers no more
            // callbacks.
            playerListener?.let { removeListener(it) }
            videoListener?.let { removeVideoListener(it) }
            release()
        }
        // Setting this to null lets the guard in initializePlayer build a fresh player.
        player = null
    }

    /**
     * True on API 24 (N) and above, including N itself.
     */
    private fun greaterThanNougat() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
