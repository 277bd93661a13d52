/*
 * Lets keyboards commit images and GIFs straight into this suggestion-capable text field. Creating
 * the input connection advertises four image MIME types and wraps the connection so every
 * committed item passes through one callback. That callback releases the grant held for the
 * previous item, requests a grant for the new one where allowed, and passes the item to
 * commitContentListener only if its type is accepted. lastInputContentInfo holds the item whose
 * grant is still held.
 */
package com.jalmetor.mask.message

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.jalmetor.mask.util.LogWriter
import com.jalmetor.mask.views.SuggestibleEditText

class MessagingEditText(context: Context,
                        attrs: AttributeSet): SuggestibleEditText(context, attrs) {

    companion object {
        val TAG: String = MessagingEditText::class.java.simpleName
    }

    /**
     * Latest accepted content item; its URI read grant stays held until the next commit releases
     * it.
     */
    var lastInputContentInfo: InputContentInfoCompat? = null
    /**
     * Receives each accepted item; the Void? result is ignored.
     */
    var commitContentListener: ((InputContentInfoCompat) -> Void?)? = null

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val ic = super.onCreateInputConnection(outAttrs)

        // These types are both advertised to the keyboard and used to filter committed content, so
        // a change here affects both.
        val acceptedMimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg", "image/gif")
        EditorInfoCompat.setContentMimeTypes(outAttrs, acceptedMimeTypes)

        val icWrapper = InputConnectionCompat.createWrapper(ic, outAttrs, object : InputConnectionCompat.OnCommitContentListener {
            override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
                releaseLastInputContentInfoPermission()

                // True when the keyboard passed the read-URI grant flag; requestPermission is
                // attempted only then.
                val supportsPermissionRelease = flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && supportsPermissionRelease) {
                    try {
                        inputContentInfo.requestPermission()
                    } catch (e: Exception) {
                        // A failed permission request rejects the content before the listener is
                        // called.
                        return false
                    }
                }

                // Sets lastInputContentInfo only on a MIME match, which the null check below reads
                // to decide whether to accept.
                commitContentIfMimeTypeSupported(inputContentInfo, acceptedMimeTypes)

                if (lastInputContentInfo == null) {
                    // Content of an unaccepted type is rejected and any grant for it released
                    lastInputContentInfo = inputContentInfo
                    releaseLastInputContentInfoPermission()
                    return false
                }

                return true
            }
        })

        return icWrapper
    }

    /**
     * Clears lastInputContentInfo even if releasing throws, so a second call does nothing.
     */
    private fun releaseLastInputContentInfoPermission() {
        try {
            // Release the permission held for the previously committed content
            lastInputContentInfo?.releasePermission()
        } catch (e: Exception) {
            LogWriter.writeLog(TAG, "Exception thrown while releasing inputContentInfo permission")
        } finally {
            lastInputContentInfo = null
        }
    }

    /**
     * Matches if the description lists any accepted type: image/gif matches, image/webp does not,
     * and then neither the field nor the listener is touched.
     */
    private fun commitContentIfMimeTypeSupported(inputContentInfo: InputContentInfoCompat, acceptedMimeTypes: Array<String>) {
        var commitSupported = false
        inputContentInfo.description.let { description->
            acceptedMimeTypes.forEach { mimeType ->
                if (description.hasMimeType(mimeType)) {
                    commitSupported = true
                    return@forEach
                }
            }
        }

        if (commitSupported) {
            lastInputContentInfo = inputContentInfo
            commitContentListener?.let { it(inputContentInfo) }
        }
    }
}
