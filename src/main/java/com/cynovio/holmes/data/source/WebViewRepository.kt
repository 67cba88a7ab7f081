/*
 * Forwards web view listing and replacement to the single local source it wraps. Failures,
 * including the interface defaults if that source keeps them, reach the caller unchanged.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.WebView

class WebViewRepository(
    private val localDataSource: WebViewDataSource
) : WebViewDataSource {

    override fun findAll(callback: LoadDataCallback<List<WebView>>) = localDataSource.findAll(callback)

    /**
     * A null list is passed through as is, leaving its handling to the local source.
     */
    override fun replaceAll(webViews: List<WebView>?, callback: LoadDataCallback<Void>) =
        localDataSource.replaceAll(webViews, callback)

    companion object {

        fun getInstance(localDataSource: WebViewDataSource): WebViewRepository =
            WebViewRepository(localDataSource)

    }

}
