package com.jalmetor.mask

import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser
import com.jalmetor.mask.util.LogWriter
import com.jalmetor.mask.util.media.MediaUtil
import java.io.FileInputStream
import java.io.InputStream

/**
 * Implementation of FileProvider that uses the image's MIME type instead of its file extension when
 * [getType] is unable to determine the type using its file extension.
 */
class MaskFileProvider : FileProvider() {

    private val imageHeaderParser = DefaultImageHeaderParser()

    override fun getType(uri: Uri): String {
        // A null type from the superclass is treated like the generic binary type, so only files
        // whose extension gives no specific type have their image header read.
        val type = super.getType(uri) ?: "application/octet-stream"
        if ("application/octet-stream" != type) return type // use type if it is a MIME type
        var pfd: ParcelFileDescriptor? = null
        var inputStream: InputStream? = null
        try {
            // attempt to read MIME type from the image's header
            pfd = openFile(uri, "r")
                ?: return type // if file cannot be opened, image type cannot be read
            inputStream = FileInputStream(pfd.fileDescriptor)
            // The header type is passed along with the fallback, so a header that is not a
            // recognised image can still yield the generic binary type.
            return MediaUtil.getTypeFromImageType(imageHeaderParser.getType(inputStream), type)
        } catch (e: Exception) {
            LogWriter.writeLog(TAG, e.localizedMessage)
        } finally {
            pfd?.close()
            inputStream?.close()
        }
        // Reached only after an exception has been logged; the caller still gets the generic
        // binary type instead of a failure.
        return type
    }

    companion object {

        /**
         * Used as the log tag when reading an image header fails.
         */
        private val TAG = MaskFileProvider::class.java.simpleName
    }
}
