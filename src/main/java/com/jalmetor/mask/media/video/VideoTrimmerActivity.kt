/*
 * Lets the user pick a start and end point inside a video attachment and plays the chosen part
 * with ExoPlayer. The AttachmentResource arrives as an intent extra, and the activity finishes at
 * once unless that resource carries duration metadata. While a trimmer handle is dragged, the full
 * media source is played and seeked. When the drag ends, the player is prepared again with a
 * ClippingMediaSource for the chosen range. mediaSourceInfo records which of the two sources is
 * loaded; the slide listener, the playback-position updater and the save handler all read it, and
 * the save handler writes the range back into the resource and returns it as the activity result.
 */
package com.jalmetor.mask.media.video

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.jalmetor.mask.R
import com.jalmetor.mask.ThemeManager
import com.jalmetor.mask.activities.ChildActivity
import com.jalmetor.mask.helper.TimeHelper
import com.jalmetor.mask.objects.AttachmentResource
import com.jalmetor.mask.views.SlideListener
import com.jalmetor.mask.views.SlidingTrimView
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.ranges.LongRange

class VideoTrimmerActivity : ChildActivity() {

    private lateinit var slidingTrimmerView: SlidingTrimView

    private lateinit var startTime: TextView

    private lateinit var elapsedTime: TextView

    private lateinit var endTime: TextView

    private lateinit var playerView: PlayerView

    /**
     * Null whenever the player has been released; initializePlayer only builds a new instance
     * while this is null.
     */
    private var player: SimpleExoPlayer? = null

    /**
     * Null until the first initializePlayer call; Standard means the whole source is prepared,
     * Clipped holds the loaded range in milliseconds.
     */
    private var mediaSourceInfo: MediaSourceInfo? = null

    private lateinit var attachmentResource: AttachmentResource

    /**
     * Built once and then reused, both when preparing the full timeline and as the inner source of
     * every ClippingMediaSource.
     */
    private var mediaSource: MediaSource? = null

    /**
     * Kept so releasePlayer can detach the same listener instance it added.
     */
    private var playerListener: Player.EventListener? = null

    private var repeatingUpdateTrimmerPlaybackPositionRunnable =
        object : Runnable {
            override fun run() {
                this@VideoTrimmerActivity.updateTrimmerPlaybackPosition()
                // Reposts itself every 16 ms until onIsPlayingChanged or releasePlayer removes it.
                slidingTrimmerView.postDelayed(this, 16L)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataSrc = intent.getParcelableExtra<AttachmentResource?>(
            "com.jalmetor.EXTRA_PREPOPULATED_DATA"
        )
        if (dataSrc != null) {
            if (dataSrc.hasMetadata("duration")) {
                attachmentResource = dataSrc
                setContentView(R.layout.video_trimmer)
                configurePlayerView()
                configureTimeViews()
                configureSlidingTrimmerView()
            } else {
                this.finish()
            }
        } else {
            this.finish()
        }
    }

    private fun configurePlayerView() {
        playerView = findViewById<PlayerView>(R.id.player_view)
        // Zero is a fully transparent colour, and a zero timeout keeps the playback controls from
        // hiding on their own.
        playerView.setShutterBackgroundColor(0)
        playerView.setControllerShowTimeoutMs(0)
    }

    private fun configureTimeViews() {
        startTime = findViewById<TextView>(R.id.start_time)
        elapsedTime = findViewById<TextView>(R.id.elapsed_time)
        endTime = findViewById<TextView>(R.id.end_time)
    }

    private fun configureSlidingTrimmerView() {
        slidingTrimmerView = findViewById<SlidingTrimView>(R.id.trimmer)
        slidingTrimmerView.slideListener = object : SlideListener {
            // Lets onSlideChange seek only when the start handle moves, not when only the end
            // handle is dragged.
            var lastStartPosition: Float = 0f

            override fun onSlideChange(startPosition: Float, endPosition: Float) {
                this@VideoTrimmerActivity.player?.let { player ->
                    if (this@VideoTrimmerActivity.mediaSourceInfo !is MediaSourceInfo.Standard) {
                        player.stop()
                        player.prepare(this@VideoTrimmerActivity.mediaSource, false, false)
                        this@VideoTrimmerActivity.mediaSourceInfo =
                            MediaSourceInfo.Standard
                    } else if (!player.playWhenReady) {
                        player.playWhenReady = true
                    }
                    convertPositionsToTimeRange(startPosition, endPosition).let {
                        this@VideoTrimmerActivity.updateTimeViews(it.first, it.last)
                        if (startPosition != lastStartPosition) {
                            lastStartPosition = startPosition
                            player.seekTo(it.first)
                        }
                    }
                }
            }

            override fun onSlideComplete(
                startPosition: Float,
                endPosition: Float,
                boundsChanged: Boolean
            ) {
                // Swaps the full-source preview back to a clip of the selected range; if the
                // bounds are unchanged and a clip is already loaded, nothing is prepared again.
                this@VideoTrimmerActivity.slidingTrimmerView.resetPlaybackPosition()
                this@VideoTrimmerActivity.player?.let { player ->
                    if (boundsChanged || this@VideoTrimmerActivity.mediaSourceInfo !is MediaSourceInfo.Clipped) {
                        player.stop()
                        val range = convertPositionsToTimeRange(startPosition, endPosition)
                        player.prepare(
                            ClippingMediaSource(
                                this@VideoTrimmerActivity.mediaSource,
                                TimeUnit.MILLISECONDS.toMicros(range.first),
                                TimeUnit.MILLISECONDS.toMicros(range.last)
                            )
                        )
                        this@VideoTrimmerActivity.mediaSourceInfo =
                            MediaSourceInfo.Clipped(range.first, range.last)
                        this@VideoTrimmerActivity.updateTimeViews(range.first, range.last)
                    }
                }
            }

            private fun convertPositionsToTimeRange(startPosition: Float, endPosition: Float):
                    LongRange {
                // The start is kept at least one second before the end
                val calculatedEndTime = round(this@VideoTrimmerActivity.attachmentResource.duration *
                        endPosition).toLong()
                // With duration 10000, positions 0.95 and 1.0 give end 10000 and start 9500, which
                // is capped to 9000, giving 9000..10000. If the end rounds to 0 and the duration
                // is 600, end becomes 600 and the start cap is max(0, -400) = 0, giving 0..600.
                val endTime = if (calculatedEndTime != 0L) calculatedEndTime else min(
                    1000,
                    this@VideoTrimmerActivity.attachmentResource.duration
                )
                val startTime = round(this@VideoTrimmerActivity.attachmentResource.duration *
                        startPosition).toLong().coerceAtMost(
                    maximumValue = max(0, endTime - 1000)
                )
                return startTime..endTime

            }
        }

    }

    /**
     * Does nothing while a player exists. The media source is built only on the first call; later
     * calls reuse the stored mediaSourceInfo, so a clip chosen before a release is prepared again
     * as a clip. The field is assigned only after preparation.
     */
    private fun initializePlayer() {
        this.player ?: run {
            val player = ExoPlayerFactory.newSimpleInstance(this).apply {
                playerView.player = this
                playWhenReady = true
                configurePlayerEventListener(this)
            }
            if (mediaSource == null) {
                initializeAppropriateMediaSourceInfo()
            }

            when (val mediaSourceInfo = mediaSourceInfo) {
                null -> {}
                is MediaSourceInfo.Standard -> {
                    player.prepare(mediaSource)
                    updateTimeViews(0, attachmentResource.duration)
                }
                is MediaSourceInfo.Clipped -> {
                    player.prepare(
                        ClippingMediaSource(
                            mediaSource,
                            TimeUnit.MILLISECONDS.toMicros(mediaSourceInfo.startTime),
                            TimeUnit.MILLISECONDS.toMicros(mediaSourceInfo.endTime)
                        )
                    )
                    updateTimeViews(mediaSourceInfo.startTime, mediaSourceInfo.endTime)
                }
            }
            this.player = player
        }
    }

    /**
     * The source is read progressively from the attachment URI. A stored trim range becomes the
     * initial Clipped state, and its ends are converted to handle fractions; for example,
     * 2000..5000 in a 10000 ms file gives 0.2 and 0.5.
     */
    private fun initializeAppropriateMediaSourceInfo() {
        val dataSourceFactory = DefaultDataSourceFactory(this, "Mask")
        mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
            attachmentResource.uri
        )

        this.mediaSourceInfo = attachmentResource.trimRange?.let {
            val duration = attachmentResource.duration.toFloat()
            // Guards the division below, since the duration may still be 0 until
            // onPlayerStateChanged fills it in.
            if (duration > 0) {
                // Posted to the view's message queue instead of being called directly, so the
                // handles are placed on a later pass of the UI thread.
                slidingTrimmerView.post {
                    slidingTrimmerView.setTimeline(
                        it.first / duration, it.last / duration
                    )
                }
            }
            MediaSourceInfo.Clipped(
                it.first, it.last
            )
        } ?: MediaSourceInfo.Standard

    }

    private fun configurePlayerEventListener(exoPlayer: Player) {
        playerListener = object : Player.EventListener {

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // We need to know the exact duration of a file in order to scale its timeline
                // against the handle positions in our SlidingTrimView, so it is read once
                // ExoPlayer reaches Player.STATE_READY while the duration is still unknown
                if (this@VideoTrimmerActivity.attachmentResource.duration == 0L &&
                    playbackState == Player.STATE_READY &&
                    this@VideoTrimmerActivity.mediaSourceInfo is MediaSourceInfo.Standard
                ) {
                    // Falls back to 0 when the player field is null.
                    this@VideoTrimmerActivity.attachmentResource.addDurationMetadata(
                        this@VideoTrimmerActivity.player?.duration ?: 0
                    )
                    this@VideoTrimmerActivity.updateTimeViews(
                        0,
                        this@VideoTrimmerActivity.attachmentResource.duration
                    )
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                with(this@VideoTrimmerActivity.slidingTrimmerView) {
                    // Removing first keeps at most one copy of the repeating runnable queued; when
                    // playback stops, one final update shows the resting position.
                    removeCallbacks(
                        this@VideoTrimmerActivity.repeatingUpdateTrimmerPlaybackPositionRunnable
                    )
                    if (isPlaying) {
                        post(this@VideoTrimmerActivity.repeatingUpdateTrimmerPlaybackPositionRunnable)
                    } else {
                        this@VideoTrimmerActivity.updateTrimmerPlaybackPosition()
                    }
                }
            }

        }.also { exoPlayer.addListener(it) }
    }

    private fun updateTrimmerPlaybackPosition() {
        // No position is written while the trimmer does not report itself as stationary.
        if (!slidingTrimmerView.stationary) return
        when (val mediaSourceInfo = this.mediaSourceInfo) {
            null -> {}
            is MediaSourceInfo.Standard -> {
                val duration = playerView.player.duration
                // The fraction is skipped while the player does not yet know the duration.
                if (duration != C.TIME_UNSET) {
                    slidingTrimmerView.playbackPosition = (
                        playerView.player.currentPosition.toFloat() / duration
                    )
                }
                elapsedTime.text = TimeHelper.formattedMediaDurationString(
                    playerView.player.currentPosition
                )
            }
            is MediaSourceInfo.Clipped -> {
                // The player position is relative to the clip start, so the start is added back
                // and the total is scaled by the full file length; start 2000 and position 1500 in
                // a 10000 ms file gives 0.35.
                slidingTrimmerView.playbackPosition = (
                    (mediaSourceInfo.startTime +
                            playerView.player.currentPosition).toFloat() / this.attachmentResource.duration
                )

                // The elapsed text is capped at the clip length, for example 3000 for a 2000..5000
                // clip.
                elapsedTime.text = TimeHelper.formattedMediaDurationString(
                    min(
                        playerView.player.currentPosition,
                        (mediaSourceInfo.endTime - mediaSourceInfo.startTime)
                    )
                )
            }
        }
    }

    private fun updateTimeViews(startInMillis: Long, endInMillis: Long) {
        startTime.text = TimeHelper.formattedMediaDurationString(startInMillis)
        this.endTime.text = TimeHelper.formattedMediaDurationString(endInMillis)
        // Cleared until the next playback position update fills it in again
        elapsedTime.text = ""
    }

    override fun onStart() {
        super.onStart()
        // On API level N and later, the player lives from onStart to onStop; on earlier levels it
        // lives from onResume to onPause, as the two pause and stop handlers below mirror.
        if (this.greaterThanNougat()) {
            this.initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // On N and later this also recreates the player if none exists when the activity resumes.
        if (!greaterThanNougat() || this.player == null) {
            this.initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        if (!greaterThanNougat()) {
            this.releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (this.greaterThanNougat()) {
            this.releasePlayer()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.save, menu)
        return true
    }

    /**
     * A Standard source, or a clip as long as the whole file, clears the stored range; for
     * example, 0..10000 in a 10000 ms file has length 10000 and is cleared. Any shorter clip is
     * stored, and the incoming intent is reused to return the updated resource.
     */
    fun onSaveClicked(item: MenuItem) {
        when (val mediaSourceInfo = this.mediaSourceInfo) {
            null -> {}
            is MediaSourceInfo.Standard -> {
                attachmentResource.removeTrimRange()
            }
            is MediaSourceInfo.Clipped -> {
                val length = (mediaSourceInfo.endTime - mediaSourceInfo.startTime)
                if (length == attachmentResource.duration) {
                    attachmentResource.removeTrimRange()
                } else {
                    attachmentResource.addTrimRange(mediaSourceInfo.startTime, mediaSourceInfo.endTime)
                }
            }
        }

        this.intent.putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", attachmentResource)
        setResult(Activity.RESULT_OK, this.intent)
        finish()
    }

    private fun releasePlayer() {
        this.player?.let {
            // The listener and the repeating runnable are removed before release so neither
            // callback reaches the released instance; mediaSource and mediaSourceInfo are kept for
            // the next initializePlayer.
            playerListener?.let { player ->
                it.removeListener(player)
            }
            slidingTrimmerView.removeCallbacks(repeatingUpdateTrimmerPlaybackPositionRunnable)
            it.release()
        }
        this.player = null
    }

    private fun greaterThanNougat(): Boolean {
        // Despite the name, this also returns true on API level N itself.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    override fun getTheme(themeName: String?): Int {
        return ThemeManager.getInstance().getTheme(themeName, true)
    }

    override fun isThemed(): Boolean {
        return true
    }
}
