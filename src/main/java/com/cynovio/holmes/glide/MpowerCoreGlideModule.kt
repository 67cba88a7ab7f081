/*
 * Routes Glide's URL image loads through an OkHttp client that the app's own client factory
 * builds, so image downloads carry the same interceptors as API calls. The interceptors are
 * created when Glide constructs the module, while remote config is read lazily on its first use in
 * registerComponents. Glide calls registerComponents during initialization, and the appended
 * factory then handles GlideUrl to InputStream loads after any loaders already registered for that
 * pair.
 */
package com.cynovio.holmes.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.cynovio.holmes.api.CustomRequestHeaderInterceptor
import com.cynovio.holmes.api.OkHttClientFactory
import com.cynovio.holmes.api.OkHttpNetworkRequestLogger
import com.cynovio.holmes.api.UnauthorizedRequestInterceptor
import com.cynovio.holmes.util.InjectionCore
import java.io.InputStream

/**
 * Glide custom module, which adds additional logic around image loads using the
 * OkHttpUrlLoader.
 */
@GlideModule
class MpowerCoreGlideModule : AppGlideModule() {
    /**
     * Built in a property initializer, so InjectionCore must be able to provide the web service
     * before Glide instantiates this module.
     */
    private val unauthorizedRequestInterceptor = UnauthorizedRequestInterceptor(InjectionCore.provideWebService())
    private val customRequestHeaderInterceptor = CustomRequestHeaderInterceptor()
    private val networkLogger = OkHttpNetworkRequestLogger()

    /**
     * Resolved on first access, which happens inside registerComponents when the client factory is
     * requested.
     */
    private val remoteConfig by lazy {
        InjectionCore.provideRemoteConfigDataSource()

    }

    /**
     * The unauthorized-request interceptor goes in a separate list from the header and logging
     * interceptors; getOkHttpClient decides how each list is attached.
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        /**
         * This downloads images from the API, so it needs to include the logic around
         * making authorized requests etc.
         */
        registry.append(GlideUrl::class.java, InputStream::class.java,
                OkHttpUrlLoader.Factory(OkHttClientFactory.getInstance(remoteConfig).getOkHttpClient(OkHttClientFactory.RequestType.LOW_LATENCY_REQUEST,
                        listOf(unauthorizedRequestInterceptor),
                        listOf(customRequestHeaderInterceptor, networkLogger))))
    }
}
