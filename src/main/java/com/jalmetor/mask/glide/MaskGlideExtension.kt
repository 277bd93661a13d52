/*
 * Adds a generated request option for Glide that center-crops an image and then rounds its corners
 * by a radius given in dp.
 */
package com.jalmetor.mask.glide

import com.bumptech.glide.annotation.GlideExtension
import com.bumptech.glide.annotation.GlideOption
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.BaseRequestOptions
import com.jalmetor.library.utils.Util
import kotlin.jvm.JvmStatic

/**
 * Extends [BaseRequestOptions] to support the request options mixin provided by Glide's annotation processor.
 */
@GlideExtension
object MaskGlideExtension {
    @JvmStatic
    @GlideOption
    fun roundedCenterCrop(options: BaseRequestOptions<*>, dpRadius: Float): BaseRequestOptions<*> {
        // The radius is converted to pixels and truncated by toInt, so 2.75 px becomes 2 px.
        return options.transform(CenterCrop(), RoundedCorners(Util.dpToPx(dpRadius).toInt()))
    }
}
