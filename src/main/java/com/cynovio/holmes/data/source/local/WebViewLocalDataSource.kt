/*
 * Exposes the WebView DAO through the WebViewDataSource callback contract, sending each DAO result
 * or exception to the given callback.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.WebViewDao
import com.cynovio.holmes.data.source.WebViewDataSource
import com.cynovio.holmes.model.repo.WebView

class WebViewLocalDataSource(private val webViewDao: WebViewDao): WebViewDataSource {
	override fun findAll(callback: LoadDataCallback<List<WebView>>) {
		try {
			callback.onSuccess(webViewDao.findAll())
		} catch (e: Exception) {
			callback.onFailure(e)
		}
	}

	override fun replaceAll(item: List<WebView>?, callback: LoadDataCallback<Void>) {
		try {
			// A null list skips the DAO entirely yet still reports success.
			if (item != null)
				webViewDao.replaceAll(item)
			callback.onSuccess(null)
		} catch (e: Exception) {
			callback.onFailure(e)
		}
	}
}
