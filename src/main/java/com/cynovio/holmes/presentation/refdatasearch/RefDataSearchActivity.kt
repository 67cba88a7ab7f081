/*
 * Hosts a reference data search and returns the chosen value to the caller as an activity result.
 * A caller builds the launch intent with createIntent and reads the answer with getData. onCreate
 * attaches the search fragment, then builds the presenter that links that fragment, the query from
 * the intent and this activity as navigator. When the presenter reports a pick,
 * loadSelectedRefData writes the value back under the result key and finishes.
 */
package com.cynovio.holmes.presentation.refdatasearch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.util.InjectionCore

class RefDataSearchActivity : AppCompatActivity(),
  RefDataSearchContract.Navigator {

  companion object {
    private val EXTRA_REF_DATA_QUERY = "com.cynovio.holmes.EXTRA_REF_DATA_QUERY"
    /**
     * The presenter declares the same string, so the two must stay in step.
     */
    private val EXTRA_REF_DATA_QUERY_RESULT = "com.cynovio.holmes.EXTRA_REF_DATA_QUERY_RESULT"

    fun createIntent(context: Context, refDataQuery: RefDataQuery): Intent {
      val intent = Intent(context, RefDataSearchActivity::class.java)
      intent.putExtra(EXTRA_REF_DATA_QUERY, refDataQuery)
      return intent
    }

    /**
     * Returns null when the intent carries no result, such as after a cancelled search.
     */
    fun getData(intent: Intent): ValueHint? {
      return intent.getParcelableExtra(EXTRA_REF_DATA_QUERY_RESULT)
    }
  }

  private lateinit var presenter: RefDataSearchContract.Presenter

  override fun loadSelectedRefData(refdataValue: ValueHint) {
    // Reuses the launching intent, so the result intent also still holds the original query extra.
    val intent = getIntent()
    intent.putExtra(EXTRA_REF_DATA_QUERY_RESULT, refdataValue)
    setResult(Activity.RESULT_OK, intent)
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_ref_data_search)

    // After recreation the fragment manager already holds the fragment, so it is reused and a
    // second copy is not added.
    val refDataSearchFragment = supportFragmentManager.findFragmentById(R.id.container_ref_data_search) as RefDataSearchFragment?
        ?: RefDataSearchFragment().also {
          ActivityUtils.addFragmentToActivity(supportFragmentManager, it, R.id.container_ref_data_search)
        }

    val refDataQuery = intent.getParcelableExtra<RefDataQuery?>(EXTRA_REF_DATA_QUERY)

    // The presenter's init hands itself to the fragment, and the fragment starts the first search
    // from onCreateView only if a presenter is set by then.
    presenter = RefDataSearchPresenter(refDataSearchFragment, refDataQuery, this,
        InjectionCore.provideRefDataSearchUseCase(), InjectionCore.provideUseCaseHandler())
  }

}
