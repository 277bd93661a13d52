/*
 * Registers with Glide how AttachmentResource models are read, as InputStreams produced by
 * AttachmentResourceLoader's factory.
 */
package com.jalmetor.mask.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.jalmetor.mask.objects.AttachmentResource;

import java.io.InputStream;

/**
 * The app's Glide setup: attachments (images, video first frames) load through
 * AttachmentResourceLoader. Glide reaches it through com.bumptech.glide.GeneratedAppGlideModuleImpl.
 */
@GlideModule
public final class MaskGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // append adds this loader after the loaders Glide already has for these types instead of
        // replacing them.
        registry.append(AttachmentResource.class, InputStream.class, new AttachmentResourceLoader.Factory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // False makes Glide skip modules declared in the manifest, so only annotated modules
        // configure it.
        return false;
    }
}
