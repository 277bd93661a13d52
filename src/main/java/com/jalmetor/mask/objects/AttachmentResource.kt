/*
 * Describes one attachment by URI and numeric type, plus a Bundle of optional numeric metadata: a
 * duration and a trim range. The effective length is the trim span when both trim keys are set,
 * and the stored duration otherwise. Instances travel as a Parcelable or as JSON: serialize writes
 * uri, type and all metadata, deserialize rebuilds them, and getExternalMetadataAsJson exposes
 * only the adjusted duration. The type can be given directly, taken from a MIME type, or looked up
 * from the URI.
 */
package com.jalmetor.mask.objects

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.jalmetor.mask.Constants
import com.jalmetor.mask.util.media.MediaUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * A data class that holds the attachment type and URI of an attachment for a Mask. If it cannot determine the
 * attachment type, it will deem it to be unknown.
 */
data class AttachmentResource(val uri: Uri, val attachmentType: Int) : Parcelable {

    /**
     * Kept outside the primary constructor, so the data-class equals, hashCode, toString and copy
     * ignore it; the add and remove methods change it in place.
     */
    private var metadata: Bundle = Bundle()

    /**
     * Reads fields in the same order writeToParcel writes them: URI, type, then bundle. A null URI
     * throws, and a null bundle keeps the empty default.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(Uri::class.java.classLoader)!!,
            parcel.readInt()) {
        val bundle = parcel.readBundle(AttachmentResource::class.java.classLoader)
        if (bundle != null) {
            metadata = bundle
        }
    }

    constructor(uriString: String, attachmentType: Int) : this(Uri.parse(uriString), attachmentType)

    /**
     * Takes the type from the URI's MIME type, falling back to 5 when none is found.
     */
    constructor(uri: Uri) : this(uri, attachmentTypeFromUri(uri))

    constructor(resource: AttachmentResource, baseUrl: String) :
        this(resource.getUriByPrepending(baseUrl), resource.attachmentType)

    /**
     * The new resource gets the same Bundle instance, not a copy, so later metadata changes on
     * either one show in both.
     */
    fun copyByPrepending(baseUrl: String): AttachmentResource {
        val resource = AttachmentResource(this, baseUrl)
        resource.metadata = metadata
        return resource
    }

    /**
     * Joins the two strings with no separator added, so base "files/" and URI "a.jpg" give
     * "files/a.jpg".
     */
    fun getUriByPrepending(baseUrl: String): Uri {
        return Uri.parse(baseUrl + uri.toString())
    }

    // Attachment type 2 is video
    val isVideo: Boolean
        get() = attachmentType == Constants.AttachmentType.VIDEO

    /**
     * Adds keys without clearing earlier ones. The trim range is taken only when both ends are
     * non-null, and optLong gives 0 for a value that is not numeric.
     */
    fun populateMetadata(metadataJson: JSONObject) {
        if (!metadataJson.isNull(KEY_DURATION)) {
            this.metadata.putLong(KEY_DURATION, metadataJson.optLong(KEY_DURATION))
        }

        if (!metadataJson.isNull(KEY_TRIM_START) && !metadataJson.isNull(KEY_TRIM_END)) {
            this.metadata.putLong(KEY_TRIM_START, metadataJson.optLong(KEY_TRIM_START))
            this.metadata.putLong(KEY_TRIM_END, metadataJson.optLong(KEY_TRIM_END))
        }
    }

    fun addDurationMetadata(duration: Long) {
        metadata.putLong(KEY_DURATION, duration)
    }

    /**
     * Returns 0 when no duration has been stored.
     */
    val duration: Long
        get() = metadata.getLong(KEY_DURATION, 0L)

    /**
     * Adds the trim start and end range of the video.
     */
    fun addTrimRange(startTime: Long, endTime: Long) {
        metadata.putLong(KEY_TRIM_START, startTime)
        metadata.putLong(KEY_TRIM_END, endTime)
    }

    /**
     * Removes the trim range.
     */
    fun removeTrimRange() {
        metadata.remove(KEY_TRIM_START)
        metadata.remove(KEY_TRIM_END)
    }

    /**
     * Gets the trim range, if present. If not, it will return null.
     */
    val trimRange: LongRange?
        get() {
            // Returns null unless both trim keys exist, even when one of them is set.
            return if (containsValidTrimRange()) {
                LongRange(metadata.getLong(KEY_TRIM_START), metadata.getLong(KEY_TRIM_END))
            } else {
                null
            }
        }

    fun containsValidTrimRange(): Boolean {
        return hasMetadata(KEY_TRIM_START) && hasMetadata(KEY_TRIM_END)
    }

    /**
     * Gets the adjusted duration. If a trim range is present, that duration will be calculated.
     */
    fun getAdjustedDuration(): Long {
        // A trim range of 1500..4500 gives 3000 whatever duration is stored; with no trim range,
        // the stored duration or 0 is returned.
        val trimRange = trimRange
        return if (trimRange != null) {
            trimRange.endInclusive - trimRange.start
        } else {
            duration
        }
    }

    fun hasMetadata(key: String): Boolean {
        return metadata.containsKey(key)
    }

    val allMetadataAsJson: JSONObject
        get() {
            val json = JSONObject()
            // Copies every key, including the trim keys that the external JSON leaves out.
            for (key in metadata.keySet()) {
                json.put(key, metadata.get(key))
            }
            return json
        }

    /**
     * Gets the metadata without the trim range: only the adjusted duration, if positive.
     */
    fun getExternalMetadataAsJson(): JSONObject {
        val json = JSONObject()
        val adjustedDuration = getAdjustedDuration()
        // A zero result, such as no duration and no trim range, yields an empty object.
        if (adjustedDuration > 0) {
            json.put(KEY_DURATION, adjustedDuration)
        }
        return json
    }

    /**
     * Get a serialized version of this as a [JSONObject].
     */
    fun serialize(): JSONObject {
        val json = JSONObject()
        json.put("uri", uri)
        json.put("attachment_type", attachmentType)
        json.put("metadata", allMetadataAsJson)
        return json
    }

    private fun isUriValid(): Boolean {
        return !TextUtils.isEmpty(uri.toString())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeInt(attachmentType)
        parcel.writeBundle(metadata)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmStatic
        fun isValid(attachmentResource: AttachmentResource?): Boolean {
            // A null resource gives false; otherwise, valid means the URI's string form is not
            // empty.
            return attachmentResource?.isUriValid() ?: false
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<AttachmentResource> {
            override fun createFromParcel(parcel: Parcel): AttachmentResource {
                return AttachmentResource(parcel)
            }

            override fun newArray(size: Int): Array<AttachmentResource?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Determines the attachment type corresponding to a given MIME type:
         * 1 for images, 2 for videos and 5 for anything else.
         */
        @JvmStatic
        fun attachmentTypeFromMimeType(mimeType: String?): Int {
            return when {
                mimeType == null -> 5
                mimeType.startsWith("image/") -> 1
                mimeType.startsWith("video/") -> 2
                else -> 5
            }
        }

        private fun attachmentTypeFromUri(uri: Uri): Int {
            return attachmentTypeFromMimeType(MediaUtil.getMimeType(uri))
        }

        const val KEY_DURATION = "duration"
        const val KEY_TRIM_START = "trim_range_start"
        const val KEY_TRIM_END = "trim_range_end"

        @JvmStatic
        fun deserialize(attachmentResourceJson: JSONObject?): AttachmentResource? {
            // Returns null for null input, or when uri or attachment_type is missing or has the
            // wrong type; metadata is optional.
            if (attachmentResourceJson != null) {
                try {
                    val uri = Uri.parse(attachmentResourceJson.getString("uri"))
                    val attachmentType = attachmentResourceJson.getInt("attachment_type")
                    val attachmentResource = AttachmentResource(uri, attachmentType)
                    val metadata = attachmentResourceJson.optJSONObject("metadata")
                    if (metadata != null) {
                        // Only the duration and trim keys are restored, so any other metadata keys
                        // written by serialize are dropped.
                        attachmentResource.populateMetadata(metadata)
                    }
                    return attachmentResource
                } catch (e: JSONException) {
                    return null
                }
            } else {
                return null
            }
        }

        // Attachment type 1 is image
        @JvmStatic
        fun createImageAttachmentResource(uri: Uri): AttachmentResource {
            return AttachmentResource(uri, 1)
        }

    }

}
