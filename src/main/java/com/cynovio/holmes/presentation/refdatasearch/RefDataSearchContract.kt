/*
 * Defines the three roles of the reference data search: the view shows loading and results, the
 * presenter runs searches, and the navigator takes the chosen value off the screen.
 */
package com.cynovio.holmes.presentation.refdatasearch

import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.RefDataQueryResult

class RefDataSearchContract {
  interface View : BaseView<Presenter> {
    fun showLoadingScreen()
    fun closeLoadingScreen()
    fun showRefDataSearchResult(refDataQueryResult: RefDataQueryResult)
  }

  interface Presenter : BasePresenter {
    fun onRefDataSearchByValue(searchText: String)
  }

  interface Navigator {
    /**
     * Called once a value has been picked. The activity uses it to finish with that value.
     */
    fun loadSelectedRefData(refdataValue: ValueHint)
  }

}
