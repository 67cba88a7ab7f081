/*
 * Runs reference data searches for the search screen and passes a picked value on to the
 * navigator. The constructor registers itself with the view. Both start and a typed search call
 * performSearch, which shows loading and runs the use case through the handler with this as
 * callback. onSuccess shows results and closes loading, and onFailure only closes loading.
 */
package com.cynovio.holmes.presentation.refdatasearch

import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.RefDataQueryResult
import com.cynovio.holmes.service.refdata.RefDataSearchUseCase

class RefDataSearchPresenter(
  private val view: RefDataSearchContract.View,
  private val refDataQuery: RefDataQuery?,
  private val navigator: RefDataSearchContract.Navigator,
  private val refDataSearchUseCase: RefDataSearchUseCase,
  internal val useCaseHandler: UseCaseHandler
) : RefDataSearchContract.Presenter, UseCaseCallback<UseCaseResponse<RefDataQueryResult>> {

  companion object {
    private val EXTRA_REF_DATA_QUERY_RESULT = "com.cynovio.holmes.EXTRA_REF_DATA_QUERY_RESULT"
  }

  init {
    // Without this link the fragment would have no presenter and would never start a search.
    this.view.presenter = this
  }

  private fun performSearch(refDataQuery: RefDataQuery?) {
    view.showLoadingScreen()

    // With a null query the loading animation is shown but no request is sent.
    if (refDataQuery != null) {
      // The shared query's limit is reset to 0 before every request.
      refDataQuery.limit = 0
      val refDataSearchRequest = UseCaseRequest<RefDataQuery>(refDataQuery)
      useCaseHandler.execute(refDataSearchUseCase, refDataSearchRequest, this)
    }
  }

  override fun onFailure(error: Exception) {
    view.closeLoadingScreen()
  }

  fun onRefDataResultSelected(refDataValue: ValueHint) {
    navigator.loadSelectedRefData(refDataValue)
  }

  override fun onRefDataSearchByValue(searchText: String) {
    // Changes the shared query in place, so later searches keep this text and the dirty flag.
    refDataQuery?.field?.value = searchText
    refDataQuery?.field?.isDirty = true
    performSearch(refDataQuery)
  }

  override fun start() {
    performSearch(refDataQuery)
  }

  override fun stop() {
  }

  override fun onSuccess(response: UseCaseResponse<RefDataQueryResult>?) {
    val responseValue = response?.responseValue
    // A null response or response value leaves the loading animation running.
    if (responseValue != null) {
      view.showRefDataSearchResult(responseValue)
      view.closeLoadingScreen()
    }
  }

}
