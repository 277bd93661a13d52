/*
 * Exports one image in two phases of an AsyncTask. doInBackground runs off the main thread: it
 * fetches the Uri through Glide's download cache, reads the file header to pick a mime type, and
 * for Save copies the file to a saveable location. onPostExecute runs on the main thread: it
 * either triggers a media scan and shows a toast, or opens a share chooser. The only data passed
 * between the two phases is the File and mime pair, and null stands for failure.
 */
package com.jalmetor.mask.util.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.FileProvider
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser
import com.jalmetor.library.utils.FileUtil
import com.jalmetor.mask.Application
import com.jalmetor.mask.R
import com.jalmetor.mask.glide.GlideApp
import java.io.File
import java.lang.ref.WeakReference

/**
 * AsyncTask that loads an image [Uri] through Glide in the background and detects its mime type.
 * Depending on [type] the downloaded file is either shared directly or copied to a saveable
 * location first; the outcome is reported to the user in [onPostExecute].
 */
@Suppress("DEPRECATION") class ExportImageTask(
  context: Context,
  val type: ExportMediaRequestType
) : AsyncTask<Uri, Void, Pair<File, String>>() {

  /**
   * The context is held weakly so a pending task does not keep it alive; if it has been collected,
   * the result is dropped without any feedback.
   */
  private val contextReference = WeakReference(context)

  override fun doInBackground(vararg args: Uri): Pair<File, String>? {
    // Expects at least one Uri; only the first is exported and any others are ignored.
    val imageUri = args[0]
    try {
      // Load the image at its original size.
      val downloadedImage =
          GlideApp.with(Application.get()).downloadOnly().load(imageUri)
              .submit(Int.MIN_VALUE, Int.MIN_VALUE).get()
      // This is the file downloaded by Glide.
      if (null != downloadedImage) {
        // `use` closes the stream after the header is read; "image/jpeg" is passed as the default
        // type.
        val imageType = downloadedImage.inputStream().use { inputStream ->
          MediaUtil.getTypeFromImageType(DefaultImageHeaderParser().getType(inputStream),
              "image/jpeg")
        }
        // Sharing hands out Glide's own cached file, so no copy is made.
        if (type is ExportMediaRequestType.Share) {
          return Pair(downloadedImage, imageType)
        }
        // From here on it's for saving.
        val imageFile = File(MediaUtil.createSaveableLocationForUri(imageUri, false).path)
        try {
          FileUtil.copyFile(downloadedImage, imageFile)
          return Pair(imageFile, imageType)
        } catch (exception: Exception) {
          // Removing a partially copied file makes the exists check in onPostExecute report
          // failure; control then falls through to return null.
          imageFile.delete()
        }
      }
    } catch (exception: Exception) {
      // Any failure while loading the image or reading its header ends up on the error branch.
      return null
    }
    return null
  }

  override fun onPostExecute(result: Pair<File, String>?) {
    val context: Context = contextReference.get() ?: return
    // A null result and a missing file both give false, so both failures share the error branch.
    val exists = result?.first?.exists() == true
    when (type) {
      is ExportMediaRequestType.Save -> {
        if (exists) {
          // Scanning registers the new file so gallery apps can list it.
          MediaUtil.scanNewMedia(Uri.fromFile(result?.first))
          Toast.makeText(context, R.string.image_saved_to_gallery, Toast.LENGTH_LONG).show()
        } else {
          val error = context.getString(R.string.error_could_not_save_media, context.getString(
            R.string.image_title))
          Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        }
      }
      is ExportMediaRequestType.Share -> {
        if (exists) {
          // The authority must match a FileProvider declared for the app, or getUriForFile throws.
          val shareUri = FileProvider.getUriForFile(context, "com.jalmetor.mask.fileprovider",
              result!!.first)
          val shareIntent = Intent(Intent.ACTION_SEND)
              .putExtra(Intent.EXTRA_STREAM, shareUri)
              .setType(result.second)
          // A null or empty label skips the EXTRA_TEXT caption.
          if (!TextUtils.isEmpty(type.label)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, type.label)
          }
          context.startActivity(Intent.createChooser(shareIntent,
              context.resources.getText(R.string.share_to_ellipses)))
        } else {
          val error = context.getString(R.string.error_could_not_share_media, context.getString(
            R.string.image_title))
          Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        }
      }
    }
  }
}
