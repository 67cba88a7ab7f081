/*
 * Declares Int-keyed data access for WebView records, adding replaceAll for a whole list.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.WebView

interface WebViewDao : DaoTemplate<WebView, Int> {
    fun replaceAll(views: List<WebView>)
}
