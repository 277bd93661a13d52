package com.jalmetor.mask.net

import java.io.File

import okhttp3.MediaType

/**
 * Data class used to hold file and file metadata and if file can be deleted
 *
 * @property temporary True if file can be deleted by [deleteIfNeeded]
 * @property discardListener Invoked by [deleteIfNeeded] once the file is discarded
 */
data class TransferableFile(
    val file: File,
    val mediaType: MediaType,
    val temporary: Boolean = true,
    val discardListener: (() -> Unit)?
) {
    /**
     * Delete file if and only if [temporary] is true, then notify [discardListener] if set
     */
    fun deleteIfNeeded() {
        if (temporary) {
            file.delete()
        }
        // The listener runs whether or not the file was deleted, so callers hear of every discard,
        // including kept originals.
        discardListener?.invoke()
    }
}
