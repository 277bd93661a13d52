/*
 * Receives the generator service's result messages on the main thread and relays them to a
 * listener. A success message carries a possibly null TransferableFile. A failure message carries
 * the AttachmentResource that failed, and its type picks an error toast before the listener is
 * told.
 */
package com.jalmetor.mask.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast
import com.jalmetor.mask.Application
import com.jalmetor.mask.R
import com.jalmetor.mask.objects.AttachmentResource

class MultipartFileGeneratorHandler(val listener: GenerateFileRequestBodyListener):
        Handler(Looper.getMainLooper()) {
    companion object {
        /**
         * Values for Message.what sent by MultipartFileGeneratorService; any other code is
         * ignored.
         */
        const val MSG_SUCCESS = 0
        const val MSG_FAILURE = 1
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)

        when (msg.what) {
            MSG_SUCCESS -> listener.onFileRequestBodyGenerated(msg.obj as TransferableFile?)
            MSG_FAILURE -> {
                // TODO: Do we want to show different background messages for different resources?
                when ((msg.obj as AttachmentResource).attachmentType) {
                    // Type 1 shows the image error and 2 the video error; any other type shows no
                    // toast but still reaches onFileRequestBodyFailed.
                    1 ->
                        Toast.makeText(Application.get() as Context,
                                R.string.error_image_could_not_be_uploaded, Toast.LENGTH_LONG).show()

                    2 ->
                        Toast.makeText(Application.get() as Context,
                                R.string.error_video_could_not_be_uploaded, Toast.LENGTH_LONG).show()
                }

                listener.onFileRequestBodyFailed()
            }
        }
    }
}
