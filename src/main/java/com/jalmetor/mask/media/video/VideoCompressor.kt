/*
 * Decides whether a video needs re-encoding and, if it does, runs an Mp4Composer transcode. It
 * reports the outcome twice: directly to the listener, then as a snapshot message posted on the
 * main looper. compress reads the source's bitrate and size and picks a destination. If the source
 * is over a bitrate or size threshold, or a trim is requested, it starts the composer. Otherwise
 * it reports the source itself as finished. Composer callbacks flow through compressionListener
 * into the same dispatch methods, and failure or cancellation deletes the destination file.
 */
package com.jalmetor.mask.media.video

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.OpenableColumns
import com.daasuu.mp4compose.composer.Mp4Composer
import com.jalmetor.mask.Application
import com.jalmetor.mask.ApplicationMessageCenter
import com.jalmetor.mask.util.media.MediaUtil
import java.io.File
import java.util.UUID

class VideoCompressor(
    val requestId: Long,
    val videoUri: Uri,
    val listener: VideoCompressorListener
) {
    /**
     * Set only when compress starts a transcode, so cancel does nothing before that.
     */
    private var composer: Mp4Composer? = null
    /**
     * Holds the last value from onProgress; completion and failure leave it unchanged.
     */
    var progress: Double = 0.0
        private set
    /**
     * Assigned in compress before the composer exists, so composer callbacks always find it set;
     * dispatchFailure checks it because it can fail earlier.
     */
    internal lateinit var compressionDestinationUri: Uri
    /**
     * Every snapshot is sent from the main thread, whichever thread reported the event.
     */
    internal var handler = Handler(Looper.getMainLooper())

    /**
     * Returns true only when a transcode was started. False covers both failures and the case
     * where no compression is needed. The finally block releases the retriever on every path,
     * including the early returns.
     */
    @Throws(SecurityException::class)
    fun compress(
        context: Context,
        destinationUri: Uri? = null,
        trimRange: LongRange? = null
    ): Boolean {
        val metadataRetriever = MediaMetadataRetriever()
        return try {
            metadataRetriever.setDataSource(context, videoUri)
            // An explicit destination wins; otherwise a new file named with the source's extension
            // is made, and null from either step leads to the failure branch below.
            val compressionDestinationUri =
                destinationUri ?: MediaUtil.getExtension(videoUri)
                    ?.let { createVideoCompressionDestinationUri(it) }
            compressionDestinationUri?.let { destinationUri ->
                this.compressionDestinationUri = destinationUri
                val fileSize = getFileSize(videoUri)
                // An unknown or zero size fails before any output is written.
                if (fileSize == 0L || fileSize == null) {
                    dispatchFailure(IllegalStateException("Could not determine file size"))
                    return false
                }
                // A missing bitrate key throws here and is reported by the catch block as a
                // failure.
                val originalBitrate =
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)!!
                        .toInt()

                // A trim alone re-encodes at the source bitrate; the bitrate is only lowered when
                // a threshold is exceeded.
                if (compressionNeeded(originalBitrate, fileSize) || trimRange != null) {
                    val targetBitrate = if (compressionNeeded(originalBitrate, fileSize)) {
                        calculateAppropriateBitrate(originalBitrate, fileSize)
                    } else {
                        originalBitrate
                    }
                    // The composer writes straight to this file path, so destinationUri must be
                    // file-based.
                    composer = Mp4Composer(videoUri, destinationUri.path!!, context)
                        .videoBitrate(targetBitrate)
                        .listener(compressionListener)
                    (trimRange?.let { composer?.trim(it.start, it.endInclusive) } ?: composer)?.start()
                    // Posts progress 0 as INITIALIZED, so observers can treat the request as
                    // active.
                    handler.post(object :
                        Runnable {
                        override fun run() {
                            ApplicationMessageCenter.getInstance().sendLocalMessage(
                                Message.obtain(
                                    null,
                                    119,
                                    VideoCompressionSnapshot(
                                        identifier = requestId,
                                        uri = videoUri,
                                        progress = 0.0,
                                        state = CompressionState.INITIALIZED
                                    )
                                )
                            )
                        }
                    })
                    return true
                } else {
                    // The source URI itself is reported as the finished result and no file is
                    // written, yet compress returns false.
                    dispatchCompletion(videoUri = videoUri)
                    return false
                }
            } ?: run {
                dispatchFailure(IllegalStateException("Could not create a destination for the compressed video"))
                false
            }
        } catch (e: Exception) {
            dispatchFailure(e)
            false
        } finally {
            metadataRetriever.release()
        }
    }

    /**
     * Returns null when the internal media directory is unavailable; the random UUID gives each
     * request its own file name.
     */
    private fun createVideoCompressionDestinationUri(desiredExtension: String): Uri? {
        return MediaUtil.getDefaultInternalMediaDirectory(2)?.let {
            val fileName = "mask_video_compression_${UUID.randomUUID()}.$desiredExtension"
            Uri.fromFile(File(it.path + File.separator + fileName))
        }
    }

    private fun getFileSize(videoUri: Uri): Long? {
        // Content URIs are sized through the resolver's SIZE column; any other scheme is treated
        // as a file path, where a missing file yields length 0.
        if ("content".equals(videoUri.scheme, ignoreCase = true)) {
            val cursor = Application.get().contentResolver.query(videoUri, null, null, null, null)
            return cursor?.use {
                it.moveToFirst()
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                val fileSize = it.getLong(sizeIndex)
                fileSize
            }
        } else {
            return File(videoUri.path).length()
        }
    }

    /**
     * Either a bitrate above 1,000,000 or a file over 24 MiB triggers re-encoding.
     */
    private fun compressionNeeded(originalBitrate: Int, fileSize: Long): Boolean {
        return originalBitrate > HIGH_END_BITRATE_THRESHOLD || fileSize > MAX_PREFERRED_FILE_SIZE
    }

    // Halves the bitrate until the estimated output fits the preferred size or the minimum ratio is reached.
    private fun calculateAppropriateBitrate(originalBitrate: Int, fileSize: Long): Int {
        // Example: a 4,000,000 bitrate and a 200 MiB file start at ratio 1/4, giving an estimate
        // of 50 MiB. Halving gives 1/8 (25 MiB) and then 1/16 (12.5 MiB), where the loop stops and
        // 250,000 is returned.
        val startRatio = if (originalBitrate > HIGH_END_BITRATE_THRESHOLD) {
            1/4.0
        } else {
            1/2.0
        }

        var targetBitrate = originalBitrate * startRatio

        // Estimated output is fileSize times the bitrate ratio, assuming size scales linearly with
        // bitrate. Both start ratios are powers of two, so halving ends at exactly 1/32 at the
        // lowest.
        while (targetBitrate/originalBitrate.toDouble() > MIN_ALLOWED_BITRATE_RATIO
            && fileSize * (targetBitrate/originalBitrate.toDouble()) > MAX_PREFERRED_FILE_SIZE) {
            targetBitrate /= 2
        }

        // Sizes between 24 and 96 MiB are still accepted. For example, a 4,000 MiB source at the
        // 1/32 floor estimates 125 MiB and throws.
        if (fileSize * (targetBitrate/originalBitrate.toDouble()) <= MAX_ALLOWED_FILE_SIZE) {
            return targetBitrate.toInt()
        } else {
            throw IllegalStateException("This video is too large to be compressed")
        }
    }

    fun cancel() {
        composer?.cancel()
    }

    /**
     * Bridges composer events into the dispatch methods; onProgress both stores the value and
     * posts a RUNNING snapshot.
     */
    private val compressionListener = object : Mp4Composer.Listener {
        override fun onProgress(progress: Double) {
            // The qualifier is needed because the parameter shadows the property.
            this@VideoCompressor.progress = progress
            handler.post(object :
                Runnable {
                override fun run() {
                    ApplicationMessageCenter.getInstance().sendLocalMessage(
                        Message.obtain(
                            null,
                            119,
                            VideoCompressionSnapshot(
                                identifier = requestId,
                                uri = videoUri,
                                progress = progress,
                                state = CompressionState.RUNNING
                            )
                        )
                    )
                }
            })
        }

        override fun onCompleted() {
            // Reports the output file, not the source, since a transcode has run.
            dispatchCompletion(compressionDestinationUri)
        }

        override fun onCanceled() {
            dispatchCancellation()
        }

        override fun onFailed(exception: java.lang.Exception?) {
            // Requires the composer to supply a non-null exception; a null one throws here.
            dispatchFailure(exception!!)
        }
    }

    /**
     * The listener is called synchronously on the caller's thread, and the FINISHED snapshot
     * follows on the main looper. The URI is the source when no compression was needed.
     */
    internal fun dispatchCompletion(videoUri: Uri) {
        listener.onCompletion(videoUri)
        handler.post(object :
            Runnable {
            override fun run() {
                ApplicationMessageCenter.getInstance().sendLocalMessage(
                    Message.obtain(
                        null,
                        119,
                        VideoCompressionSnapshot(
                            identifier = requestId,
                            uri = videoUri,
                            progress = 1.0,
                            state = CompressionState.FINISHED
                        )
                    )
                )
            }
        })
    }

    internal fun dispatchFailure(exception: java.lang.Exception) {
        // The guard covers failures before a destination was chosen; when one exists, deleting
        // also removes any partial output.
        if (::compressionDestinationUri.isInitialized) {
            File(compressionDestinationUri.path).delete()
        }
        listener.onFailure(exception)
        handler.post(object :
            Runnable {
            override fun run() {
                ApplicationMessageCenter.getInstance().sendLocalMessage(
                    Message.obtain(
                        null,
                        119,
                        VideoCompressionSnapshot(
                            identifier = requestId,
                            uri = videoUri,
                            progress = 0.0,
                            state = CompressionState.FAILED
                        )
                    )
                )
            }
        })
    }

    internal fun dispatchCancellation() {
        // The listener has no cancel callback, so cancellation reaches it as an
        // InterruptedException through onFailure, while the posted snapshot says CANCELLED.
        File(compressionDestinationUri.path).delete()
        listener.onFailure(InterruptedException("Compression was cancelled by the user"))
        handler.post(object :
            Runnable {
            override fun run() {
                ApplicationMessageCenter.getInstance().sendLocalMessage(
                    Message.obtain(
                        null,
                        119,
                        VideoCompressionSnapshot(
                            identifier = requestId,
                            uri = videoUri,
                            progress = 0.0,
                            state = CompressionState.CANCELLED
                        )
                    )
                )
            }
        })
    }

    companion object {
        /**
         * 1/32 is the lowest ratio the bitrate search reaches. File sizes are in bytes (24 MiB
         * preferred, 96 MiB hard limit), compared against the retriever's bitrate value.
         */
        const val MIN_ALLOWED_BITRATE_RATIO = 0.03125
        const val HIGH_END_BITRATE_THRESHOLD = 1_000_000
        const val MAX_PREFERRED_FILE_SIZE = 24 * 1024 * 1024L
        const val MAX_ALLOWED_FILE_SIZE = 96 * 1024 * 1024L
    }
}
