/*
 * Finds a video's duration in milliseconds off the main thread. It first queries MediaStore, and
 * if that gives no duration it copies the content into a uniquely named internal temp file and
 * reads it with MediaMetadataRetriever. Results are posted to the main thread as (duration, Uri?).
 * The Uri is non-null only when a temp copy was made, and nothing here deletes that copy on
 * success. Failures in the fallback post (0, null), and each step's time is written with
 * LogWriter.
 */
package com.jalmetor.mask.util.media

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalmetor.library.utils.FileUtil
import com.jalmetor.mask.Application
import com.jalmetor.mask.R
import com.jalmetor.mask.util.LogWriter
import java.io.File
import java.util.UUID

object MediaUtilKt {

  /**
   * Looks up the duration of the media item on a background thread and returns the result to the
   * [completion] handler on the main thread. The duration is first queried from the media
   * content provider; if that yields nothing, the content is copied to a local file and the
   * duration is read from that copy.
   */
  @JvmStatic
  fun getMediaDuration(mediaUri: Uri, completion: (Long, Uri?) -> Unit) {
    // This start time is taken before the task is queued, so the logged cursor time includes any
    // wait on the executor.
    val executionStartTime = System.currentTimeMillis()
    val application = Application.get()
    application.executorService.execute {
      val cursor = when {
        // MediaStore video uris are queried directly, asking only for the DURATION column.
        mediaUri.toString().contains("content://media/external/video") -> {
          val application = Application.get()
          val query = MediaStore.Video.query(application.contentResolver, mediaUri,
              arrayOf(MediaStore.Video.Media.DURATION))
          query
        }
        "file".equals(mediaUri.scheme, true) -> {
          val application = Application.get()
          val query = application.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
              arrayOf(MediaStore.Video.Media.DURATION), "${MediaStore.Video.Media.DATA}=?",
              arrayOf(mediaUri.path), null)
          query
        }
        else -> {
          // Other uris are resolved first; a file path gets the same DATA lookup, otherwise the
          // provider is queried with every column, and DURATION may be absent.
          val mediaPath = MediaUtil.getMediaPath(Application.get(), mediaUri, true)
          if ("file" == mediaPath.scheme) {
            val application = Application.get()
            val query = application.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media.DURATION), "${MediaStore.Video.Media.DATA}=?",
                arrayOf(mediaPath.path), null)
            query
          } else {
            val application = Application.get()
            val query = application.contentResolver.query(mediaUri, null, null, null, null)
            query
          }
        }
      }

      // This block of code is used to profile the application.
      val executionEndTime = System.currentTimeMillis()
      // Integer division truncates, so anything under one second logs as 0.
      val seconds = (executionEndTime - executionStartTime) / 1000
      LogWriter.writeLog("MEDIA_UTIL", "Time to check cursors: $seconds seconds")

      if (cursor != null) {
        // Only the first row is read; a missing DURATION column gives index -1, a null duration,
        // and then the fallback.
        val duration: Long? = if (cursor.moveToFirst()) {
          val compressedDurationMilliseconds = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)
          if (compressedDurationMilliseconds > -1) cursor.getLong(compressedDurationMilliseconds)
          else null
        } else {
          null
        }

        // The cursor is closed before any fallback so it is not held open during the copy.
        cursor.close()

        if (duration != null) {
          // The Uri is null here because no local copy was made.
          Handler(Looper.getMainLooper()).post { completion(duration, null) }
        } else {
          getMediaDurationFromDownloadedContentProviderFile(mediaUri, completion)
        }
      } else {
        getMediaDurationFromDownloadedContentProviderFile(mediaUri, completion)
      }
    }
  }

  /**
   * Copies the content behind [contentUri] to a temporary file in the internal media directory and
   * reads the duration from that copy. The [completion] handler receives the duration and the
   * [Uri] of the copied file, or 0 and null when the copy or the lookup fails.
   */
  private fun getMediaDurationFromDownloadedContentProviderFile(contentUri: Uri,
    completion: (Long, Uri?) -> Unit) {
    val mainThread = Handler(Looper.getMainLooper())
    val defaultInternalMediaDirectory = MediaUtil.getDefaultInternalMediaDirectory(0)
    if (null != defaultInternalMediaDirectory) {
      val extension = MediaUtil.getExtension(contentUri)
      // The UUID keeps concurrent lookups from sharing a file; with no detected extension the name
      // ends in .mp4.
      val filename = "mask_temporary_external_content_${UUID.randomUUID()}.${extension ?: "mp4"}"
      val destination = File("${defaultInternalMediaDirectory.path}${File.separator}$filename")

      LogWriter.writeLog("MEDIA_UTIL", "Using filename: ${destination.absolutePath} for " +
        "${contentUri.path}. Actual extension: $extension")

      // Let the user know we need to download the file.
      mainThread.post { Toast.makeText(Application.get(), R.string.downloading_media_ellipses,
          Toast.LENGTH_LONG).show() }

      val startExecutionTime = System.currentTimeMillis()
      // A failure to open the content is recorded and treated like a missing descriptor, which
      // silently posts (0, null).
      val descriptor = try {
        Application.get().contentResolver.openAssetFileDescriptor(contentUri, "r")
      } catch (exception: Exception) {
        FirebaseCrashlytics.getInstance().recordException(exception)
        null
      }
      if (descriptor != null) {
        val retriever = MediaMetadataRetriever()
        try {
          val endExecutionTime = System.currentTimeMillis()
          var seconds = (endExecutionTime - startExecutionTime) / 1000
          LogWriter.writeLog("MEDIA_UTIL", "Time to open file descriptor: $seconds seconds")

          val startCopyTime = System.currentTimeMillis()
          // The whole content is copied first because the retriever reads from the local path.
          FileUtil.copyFile(descriptor.fileDescriptor, destination)
          val endCopyTime = System.currentTimeMillis()
          seconds = (endCopyTime - startCopyTime) / 1000
          LogWriter.writeLog("MEDIA_UTIL", "Time to copy file: $seconds seconds")

          val startGetDurationTime = System.currentTimeMillis()
          retriever.setDataSource(destination.path)
          val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
          // Missing duration metadata gives 0 but still returns the copy; non-numeric text makes
          // parseLong throw, which leads to the catch below.
          val timeInMs = if (null != time) java.lang.Long.parseLong(time) else 0L
          val endGetDurationTime = System.currentTimeMillis()
          seconds = (endGetDurationTime - startGetDurationTime) / 1000
          LogWriter.writeLog("MEDIA_UTIL", "Time to extract duration: $seconds seconds")
          mainThread.post {
            completion(timeInMs, Uri.fromFile(destination))
          }
        } catch (exception: Exception) {
          LogWriter.writeCrashLog("Here is the uri that caused the crash: $contentUri. Here's the " +
            "destination: ${destination.absolutePath}. Here was the extension $extension")
          FirebaseCrashlytics.getInstance().recordException(exception)
          // The partial copy is deleted, and the toast hints at low storage space.
          destination.delete()
          mainThread.post {
            Toast.makeText(Application.get(), R.string.error_downloading_video_do_you_have_space,
                Toast.LENGTH_LONG).show()
            completion(0, null)
          }
        } finally {
          // Both resources are released on success and on failure; the posted completion may run
          // after this.
          retriever.release()
          descriptor.close()
        }
      } else {
        // No descriptor means no copy was made, so this failure gets no toast.
        mainThread.post { completion(0, null) }
      }
    } else {
      // Without an internal media directory there is nowhere to copy to, so the lookup reports 0
      // and null.
      mainThread.post { completion(0, null) }
    }
  }
}
