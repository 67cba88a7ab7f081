/*
 * Gives the search screen a text box, a loading animation and a result list. Pressing search on
 * the keyboard sends the text to the presenter. The presenter then calls showLoadingScreen,
 * showRefDataSearchResult and closeLoadingScreen in that order. closeLoadingScreen makes this
 * fragment's root view the activity's whole content view.
 */
package com.cynovio.holmes.presentation.refdatasearch

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.LottieLoadingAnimation
import com.cynovio.holmes.model.RefDataQueryResult

class RefDataSearchFragment : Fragment(),
  RefDataSearchContract.View {

  /**
   * Assigned by the presenter's constructor, not by this fragment.
   */
  override var presenter: RefDataSearchContract.Presenter? = null

  private var refDataSearchText: EditText? = null
  private var refDataSearchLoadingAnimation: LottieLoadingAnimation? = null
  private var recyclerView: RecyclerView? = null
  private var refDataSearchView: View? = null

  override fun showLoadingScreen() {
    refDataSearchLoadingAnimation?.playAnimation()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    refDataSearchView = inflater.inflate(R.layout.fragment_ref_data_search, container, false)

    refDataSearchText = refDataSearchView?.findViewById(R.id.txt_refdata_search)

    // Only the search action is handled. Returning false for other actions leaves them to the
    // default editor handling.
    refDataSearchText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
      override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          presenter?.onRefDataSearchByValue(v.text.toString())
          return true
        }
        return false
      }
    })

    // When the fragment is not attached there is no context, so the colours are passed as null.
    val primaryColor = if (context != null) ContextCompat.getColor(context!!, R.color.primary) else null
    val animationMessages = listOf("Loading Values")
    val bgColor = if (context != null) ContextCompat.getColor(context!!, R.color.body_text_1_inverse) else null
    refDataSearchLoadingAnimation = LottieLoadingAnimation(activity, "lego_loader.json", primaryColor, animationMessages, bgColor)

    // Runs the first search with the query from the launching intent.
    presenter?.start()

    return refDataSearchView
  }

  override fun showRefDataSearchResult(refDataQueryResult: RefDataQueryResult) {

    // A result without a value list leaves the screen unchanged.
    val valueHintList = refDataQueryResult?.valueHintList
    val presenter = this.presenter

    if (valueHintList != null && presenter != null) {
      // Puts the query's field text back into the box, so it matches what was searched.
      refDataSearchText?.setText(refDataQueryResult?.refDataQuery?.field?.value)

      // The adapter needs the concrete presenter for onRefDataResultSelected, so this cast needs a
      // RefDataSearchPresenter.
      val refDataSearchAdapter = RefDataSearchAdapter((valueHintList), presenter as RefDataSearchPresenter)

      recyclerView = refDataSearchView?.findViewById(R.id.recycler_view)
      val layoutManager = LinearLayoutManager(getContext())
      recyclerView?.setLayoutManager(layoutManager)
      // Each result builds a new adapter and layout manager, replacing the earlier list.
      recyclerView?.adapter = refDataSearchAdapter
    }
  }

  override fun closeLoadingScreen() {
    // A view that still has a parent cannot be set as a content view, so it is detached first.
    if (refDataSearchView?.parent != null) {
      (refDataSearchView?.parent as ViewGroup).removeView(refDataSearchView)
    }

    activity?.setContentView(refDataSearchView)
    refDataSearchLoadingAnimation?.stopAnimation()
    refDataSearchLoadingAnimation?.onDestroy()
  }

}
