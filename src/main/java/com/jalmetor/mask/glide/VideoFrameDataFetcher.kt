/*
 * Extracts a single frame from a video with MediaMetadataRetriever, compresses it to JPEG and
 * hands Glide an in-memory stream of the bytes. loadData sets the data source, grabs the frame and
 * stores the stream in a field. cleanup closes that stream and releases the retriever, and cancel
 * only sets a flag that loadData checks before each expensive step.
 */
package com.jalmetor.mask.glide

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.Headers
import com.jalmetor.mask.Application
import com.jalmetor.mask.util.media.MediaUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Responsible for creating the [InputStream] for a given video frame Uri and time offset.
 */
class VideoFrameDataFetcher (private val videoUri: Uri, private val startInMillisFrameOffset: Long = 0)
    : DataFetcher<InputStream> {

    /**
     * The retriever is created with the fetcher and released in cleanup, so each fetcher serves
     * one load.
     */
    private val mediaRetriever = MediaMetadataRetriever()
    /**
     * Volatile because cancel may be called from a different thread than the one running loadData.
     */
    @Volatile private var isCancelled = false
    private var inputStream: InputStream? = null

    override fun cleanup() {
        try {
            inputStream?.close()
        } catch (e: IOException) {
            // ignored
        }

        mediaRetriever.release()
    }

    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.REMOTE
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        try {
            if (!isCancelled) {
                if (MediaUtil.isExternalUri(videoUri)) {
                    mediaRetriever.setDataSource(videoUri.toString(), Headers.DEFAULT.getHeaders())
                } else {
                    mediaRetriever.setDataSource(Application.get(), videoUri)
                }
                if (!isCancelled) {
                    // Take the frame a twelfth of a second past the start offset
                    val frameTimeMicros: Long = TimeUnit.MILLISECONDS.toMicros(startInMillisFrameOffset + (1000 * 0.08333333333333333).toLong())

                    val bitmap = mediaRetriever.getFrameAtTime(frameTimeMicros)
                    val outputStream = ByteArrayOutputStream()
                    // A null frame leaves the output empty, so Glide gets a zero-length stream
                    // rather than a failure.
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    }

                    inputStream = ByteArrayInputStream(outputStream.toByteArray())
                }
            }

            // If cancelled before any work, inputStream is still null and null is passed to
            // onDataReady.
            callback.onDataReady(inputStream)
        } catch (ex: java.lang.Exception) {
            // Any exception, including a failure in setDataSource, is reported as a load failure.
            callback.onLoadFailed(ex)
        }
    }

    override fun cancel() {
        isCancelled = true
    }
}
