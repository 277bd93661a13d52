/*
 * Turns image and video URIs into TransferableFile objects backed by files in the app cache
 * directory. An image is loaded synchronously through Glide and written out either as its raw GIF
 * bytes or as a JPEG-compressed bitmap. A video is handed to VideoCompressor, and the calling
 * thread blocks on a semaphore until the listener reports completion or failure. Compressors that
 * started are kept in a concurrent map keyed by request id, which backs the progress total, the
 * busy check and cancellation.
 */
package com.jalmetor.mask.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.webkit.MimeTypeMap

import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.target.Target
import com.jalmetor.mask.Application
import com.jalmetor.mask.glide.GlideApp
import com.jalmetor.mask.media.video.VideoCompressor
import com.jalmetor.mask.media.video.VideoCompressorListener
import com.jalmetor.mask.util.LogWriter
import com.jalmetor.mask.util.media.MediaUtil

import java.io.File
import java.io.FileOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

import okhttp3.MediaType.Companion.toMediaType

class TransferableFileGenerator {


    /**
     * Entries are added only when compress reports that it started, and are removed by either
     * listener callback.
     */
    private val activeCompressorMap = ConcurrentHashMap<Long, VideoCompressor>()

    @Throws(Exception::class)
    fun createTransferableImageFile(imageUri: Uri): TransferableFile {
        var tempFile: File? = null
        var outputStream: FileOutputStream? = null
        var futureTarget: FutureTarget<Drawable>? = null

        try {
            futureTarget = GlideApp.with(Application.get()).load(imageUri).submit()
            val drawable = futureTarget.get()
            val isGif = drawable is GifDrawable
            tempFile = createTemporaryFile(
                extension = if (isGif) "gif" else "jpg",
            )
            outputStream = tempFile.outputStream()
            if (isGif) {
                (drawable as GifDrawable).run {
                    val buffer = buffer
                    val byteArrayForBuffer = ByteArray(buffer.capacity())
                    ((buffer.duplicate() as Buffer).clear() as ByteBuffer).get(byteArrayForBuffer)
                    outputStream.write(byteArrayForBuffer)
                }
            } else {
                (drawable as BitmapDrawable).bitmap.run {
                    // JPEG quality is chosen by MediaUtil from the bitmap's allocated byte count.
                    compress(
                        Bitmap.CompressFormat.JPEG,
                        MediaUtil.getSuggestedBitmapCompressionQualityRatio(allocationByteCount),
                        outputStream
                    )
                }
            }
            return TransferableFile(
                file = tempFile!!,
                mediaType = (if (isGif) "image/gif" else "image/jpg").toMediaType(),
                discardListener = null
            )
        } catch (exception: Exception) {
            // Deletes the partly written file before rethrowing. The finally block still releases
            // the Glide request and closes the stream.
            tempFile?.delete()
            throw exception
        } finally {
            futureTarget?.let { GlideApp.with(Application.get()).clear(it) }
            outputStream?.close()
        }
    }

    /**
     * Create [TransferableFile] from [videoUri] and [trimRange], blocking until compression finishes
     *
     * @return [TransferableFile]
     * @throws Exception if some error occurs during compression
     */
    @Throws(Exception::class)
    fun createTransferableVideoFile(
        requestId: Long,
        videoUri: Uri,
        trimRange: LongRange?,
        discardListener: (() -> Unit)?
    ): TransferableFile {
        // The extension comes from the URI. The MIME type comes from that extension, falling back
        // to the content resolver. A missing extension is then recovered from the MIME type, and
        // both values are required to continue.
        val initialExtension = MediaUtil.getExtension(videoUri)
        val mimeType =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(initialExtension?.lowercase(Locale.US))
                ?: Application.get().contentResolver.getType(videoUri)
        val extension = initialExtension
            ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType ?: "")
        if (extension == null || mimeType == null) {
            throw IllegalStateException("File extension could not be established")
        }

        var resultUri: Uri? = null
        var thrown: Exception? = null
        // Starts with zero permits, so acquire blocks until one of the two callbacks releases it.
        val semaphore = Semaphore(0)

        val videoCompressor = VideoCompressor(
            requestId = requestId,
            videoUri = videoUri,
            listener = object : VideoCompressorListener {
                override fun onCompletion(compressedVideoUri: Uri) {
                    LogWriter.writeLog("CANCEL_TEST","Inside TransferableFileGenerator onCompletion!")
                    run {

                        activeCompressorMap.remove(requestId)
                        resultUri = compressedVideoUri
                        semaphore.release()
                    }
                }

                override fun onFailure(compressionException: Exception) {
                    LogWriter.writeLog("CANCEL_TEST","Inside TransferableFileGenerator onFailure! ${compressionException.message}")
                    run {
                        activeCompressorMap.remove(requestId)
                        thrown = compressionException
                        semaphore.release()

                    }
                }
            }
        )
        // The output goes to a new cache file with the same extension as the input.
        val compressionStarted = videoCompressor.compress(
            context = Application.get().applicationContext,
            destinationUri = Uri.fromFile(createTemporaryFile(extension = extension)),
            trimRange = trimRange
        )
        if(compressionStarted)
            activeCompressorMap[requestId] = videoCompressor

        semaphore.acquire()
        // A set resultUri means success. Otherwise the exception stored by onFailure is rethrown.
        // temporary is false when the compressor returned the input path itself, so deleteIfNeeded
        // will not remove the caller's original video.
        return resultUri?.let {
            TransferableFile(
                file = File(it.path!!),
                mediaType = mimeType.toMediaType(),
                temporary = videoUri.path != it.path,
                discardListener = discardListener
            )
        } ?: throw thrown!!
    }

    /**
     * Calculate total progress percentage of ongoing video compression
     *
     * @return total process percentage of ongoing compression
     */
    fun totalVideoCompressionProgress() : Int {
        // Each compressor's fractional progress is scaled to a rounded percentage and summed, not
        // averaged. For example, two jobs at 0.25 and 0.5 give 25 + 50 = 75, so the total can
        // exceed 100 with several jobs.
        return activeCompressorMap.values.sumOf {
            Math.rint(it.progress * 100).toInt()
        }
    }

    /**
     * Checks if video compression is performing
     *
     * @return true if compression is performing, false otherwise
     */
    fun performingCompression() = activeCompressorMap.isNotEmpty()

    fun cancelVideCompression(requestId: Long) {
        // Does nothing for a request id that is not tracked.
        activeCompressorMap[requestId]?.cancel()
    }

    /**
     * The name is built from the current milliseconds, so two calls in the same millisecond with
     * the same extension get the same path. The file is not created on disk here.
     */
    private fun createTemporaryFile(extension: String): File {
        return File(
            Application.get().cacheDir,
            "tmp" + System.currentTimeMillis() + "." + extension
        )
    }
}
