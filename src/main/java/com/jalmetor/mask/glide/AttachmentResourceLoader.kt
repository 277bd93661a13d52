/*
 * Glide model loader that turns an AttachmentResource into an InputStream along one of three
 * paths: video items go to a VideoFrameDataFetcher, external URIs are fetched over HTTP, and all
 * other URIs are passed to a delegate Uri loader. The Factory owns one ModelCache that it gives to
 * every loader it builds.
 */
package com.jalmetor.mask.glide

import android.net.Uri
import android.os.Build
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.data.HttpUrlFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.model.ModelCache
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import com.bumptech.glide.signature.ObjectKey
import com.jalmetor.mask.net.InternetHelper
import com.jalmetor.mask.objects.AttachmentResource
import com.jalmetor.mask.util.media.MediaUtil
import java.io.InputStream
import okhttp3.OkHttpClient

/**
 * Responsible for loading an [AttachmentResource] as an [InputStream].
 */
class AttachmentResourceLoader(private val delegateLoader: ModelLoader<Uri, InputStream>, private val modelCache: ModelCache<AttachmentResource, GlideUrl>) : ModelLoader<AttachmentResource, InputStream> {

    override fun buildLoadData(model: AttachmentResource, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? {
        // Returning null tells Glide this loader cannot load the model, which is how invalid
        // resources are turned away while handles accepts everything.
        if (!AttachmentResource.isValid(model)) {
            return null
        }

        val loadData: ModelLoader.LoadData<InputStream>?

        if (model.isVideo) {
            // Without a trim range the offset is 0. A start of 1500 gives the key
            // "...?frame_offset=1500", so frames at different offsets of the same video are cached
            // apart.
            val startTimeMs: Long = model.trimRange?.start ?: 0
            val uriWithOffset: Uri = model.uri.buildUpon().appendQueryParameter("frame_offset", startTimeMs.toString()).build()
            loadData = ModelLoader.LoadData(ObjectKey(uriWithOffset.toString()), VideoFrameDataFetcher(uriWithOffset, startTimeMs))
        } else if (MediaUtil.isExternalUri(model.uri)) {
            // Caching is by model, width and height, so a repeated request at the same size reuses
            // one GlideUrl and key.
            var url = modelCache.get(model, width, height)

            if (url == null) {
                url = GlideUrl(model.uri.toString(), Headers.DEFAULT)
                modelCache.put(model, width, height, url)
            }

            val fetcher: DataFetcher<InputStream>
            // Below API 22 the request goes through an OkHttp client built by InternetHelper
            // instead of HttpUrlFetcher.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                val client = InternetHelper.createMaskServerTrustingClientPreLollipop(OkHttpClient.Builder()).build()
                fetcher = OkHttpStreamFetcher(client, url)
            } else {
                // The timeout comes from Glide's HttpGlideUrlLoader.TIMEOUT option and falls back
                // to 2500 when it is not set.
                fetcher = HttpUrlFetcher(url, options.get(HttpGlideUrlLoader.TIMEOUT) ?: 2500)
            }
            loadData = ModelLoader.LoadData(url, fetcher)
        } else {
            loadData = delegateLoader.buildLoadData(model.uri, width, height, options)
        }

        return loadData
    }

    override fun handles(model: AttachmentResource): Boolean {
        return true
    }

    class Factory : ModelLoaderFactory<AttachmentResource, InputStream> {

        /**
         * Up to 500 entries, shared by every loader this factory builds.
         */
        private val modelCache: ModelCache<AttachmentResource, GlideUrl> = ModelCache<AttachmentResource, GlideUrl>(500)

        override fun build(multiFactory: MultiModelLoaderFactory): AttachmentResourceLoader {
            return AttachmentResourceLoader(multiFactory.build(Uri::class.java, InputStream::class.java), modelCache)
        }

        override fun teardown() {
            // do nothing
        }
    }
}
