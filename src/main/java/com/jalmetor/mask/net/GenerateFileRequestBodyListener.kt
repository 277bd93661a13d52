/*
 * Callbacks reporting a generated transferable file or a failed generation.
 */
package com.jalmetor.mask.net

interface GenerateFileRequestBodyListener {
    fun onFileRequestBodyGenerated(transferableFile: TransferableFile?)
    fun onFileRequestBodyFailed()
}
