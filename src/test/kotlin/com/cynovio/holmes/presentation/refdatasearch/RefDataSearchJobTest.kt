/*
 * Drives the ref-data search activity against a local TenantApiServer that is started and signed
 * into in setUp. The test builds the activity from an intent made by createIntent with a query for
 * one column and one field. It submits a search through the IME action and waits until the
 * RecyclerView's adapter has rows. It then clicks the first row and reads the chosen value back
 * from the activity's result intent with getData.
 */
package com.cynovio.holmes.presentation.refdatasearch

import android.app.Application
import android.support.v7.widget.RecyclerView
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.domain.signIn
import com.cynovio.holmes.domain.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ref-data search (signIn of the domain tests also downloads the configuration and its ref data): a ref-data query from a field lists the matching rows; choosing one returns it to the field. */
@RunWith(RobolectricTestRunner::class)
class RefDataSearchJobTest {
    private val server = TenantApiServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * signIn takes the server, so the server must be started first; port 0 lets it pick a free
     * port.
     */
    @Before fun setUp() { server.start(0); signIn(server) }
    /**
     * runCatching keeps a failure in stop from hiding the test's own result.
     */
    @After fun tearDown() { runCatching { server.stop() } }

    @Test
    fun aChosenRowIsReturnedToTheField() {
        val field = FormField().apply { label = "Brand" }
        val controller = Robolectric.buildActivity(RefDataSearchActivity::class.java,
                RefDataSearchActivity.createIntent(app, RefDataQuery("col-brand", field))).setup()
        val activity = controller.get()
        // The text is set first, and then the search is triggered by the IME search action.
        activity.findViewById<EditText>(R.id.txt_refdata_search).apply { setText("Hel") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Rows arrive asynchronously after the search; a null adapter counts as zero rows.
        until { (list.adapter?.itemCount ?: 0) > 0 }
        // The list is measured and laid out by hand so that getChildAt(0) returns a row view to
        // click.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.getChildAt(0).findViewById<android.view.View>(R.id.layout_ref_data_search_result).performClick()

        // The row click must have set a result on the activity; the !! fails the test if getData
        // finds no chosen row.
        val chosen = RefDataSearchActivity.getData(shadowOf(activity).resultIntent)!!
        assertEquals("Helix", chosen.value)
    }
}
