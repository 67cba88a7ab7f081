/*
 * Declares listing and replacing web views, with results reported through callbacks.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.WebView
import org.apache.commons.lang3.NotImplementedException

interface WebViewDataSource {

    /**
     * Both members have default bodies that report a NotImplementedException through onFailure, so
     * implementers override only what they support.
     */
    fun findAll(callback: LoadDataCallback<List<WebView>>){
        callback.onFailure(NotImplementedException("Method not yet implemented"))
    }

    fun replaceAll(webViews: List<WebView>?, callback: LoadDataCallback<Void>) {
        callback.onFailure(NotImplementedException("Method not yet implemented"))
    }
}
