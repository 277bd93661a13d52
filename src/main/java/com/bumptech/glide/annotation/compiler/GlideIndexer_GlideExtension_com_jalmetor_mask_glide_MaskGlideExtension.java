/*
 * Declares an empty public class that has no fields, methods or behavior of its own.
 */
package com.bumptech.glide.annotation.compiler;

public class GlideIndexer_GlideExtension_com_jalmetor_mask_glide_MaskGlideExtension {}
