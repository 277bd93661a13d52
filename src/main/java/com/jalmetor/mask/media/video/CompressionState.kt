/*
 * Declares five fixed states; their listed order sets each ordinal and the order of values().
 */
package com.jalmetor.mask.media.video

enum class CompressionState {
    INITIALIZED, RUNNING, FINISHED, CANCELLED, FAILED
}
