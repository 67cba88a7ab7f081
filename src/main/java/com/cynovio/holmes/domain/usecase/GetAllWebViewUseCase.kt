/*
 * Fetches all stored WebView records from the WebView data source, with no request payload, and
 * forwards them or the data source's exception to the use case callback.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.WebViewDataSource
import com.cynovio.holmes.model.repo.WebView

class GetAllWebViewUseCase constructor(private val webViewDataSource: WebViewDataSource) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<WebView>>>() {

    override fun executeUseCase() {
        webViewDataSource.findAll(object : LoadDataCallback<List<WebView>> {
            override fun onSuccess(webViews: List<WebView>?) {
                // The list is asserted non-null, so a null from the data source throws here inside
                // the callback instead of reaching onFailure.
                useCaseCallback?.onSuccess(UseCaseResponse(webViews!!))
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }
}
