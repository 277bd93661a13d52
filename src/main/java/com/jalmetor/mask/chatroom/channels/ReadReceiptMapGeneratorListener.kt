/*
 * Callback with no arguments, called when the read-receipt map changes.
 */
package com.jalmetor.mask.chatroom.channels

interface ReadReceiptMapGeneratorListener {
    fun onReadReceiptMapChanged()
}
