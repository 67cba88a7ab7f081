/*
 * Tests the settings screen's configuration-update flow against a TenantApiServer that is started
 * and signed into before each test. Each test builds a fresh SettingsActivity. The activity asks
 * the server for updates unless the settings data source already records one, and it swaps the
 * visibility of the Update now and Check update buttons based on the answer. Pressing Update now
 * starts ConfigDownloadActivity. One test runs that activity to confirm that a ref-data value
 * added on the server is stored locally.
 */
package com.cynovio.holmes.presentation.settings

import android.view.View
import android.widget.Button
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.domain.signIn
import com.cynovio.holmes.domain.until
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.service.refdata.RefDataValueService
import com.google.gson.JsonParser
import com.cynovio.holmes.util.InjectionCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val tenant = TenantApiServer()

    @Before fun setUp() { tenant.start(0); signIn(tenant) }

    @After fun tearDown() = tenant.stop()

    /**
     * Each call builds and sets up a new activity, so its update check runs again.
     */
    private fun settingsScreen() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun anUpdateFoundLeadsToTheConfigDownload() {
        // Moving the stored last-modified date back to epoch zero makes the server's configuration
        // count as newer.
        InjectionCore.provideSettingsDataSource().setLastConfigModifiedDate(Date(0))
        val activity = settingsScreen()
        val updateNow = activity.findViewById<Button>(R.id.btnUpdateNow)
        until { updateNow.visibility == View.VISIBLE }
        // With an update found, the check button is hidden, so only one of the two buttons shows.
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnCheckUpdate).visibility)

        updateNow.performClick()
        // Only the started intent is checked here; the download activity itself is not run.
        assertEquals(ConfigDownloadActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun nothingNewIsUpToDateThenANewRefDataValueIsOfferedAndDownloaded() {
        // The first screen only shows that nothing new is found before the server is changed.
        val upToDate = settingsScreen().findViewById<View>(R.id.labelConfigUpToDate)
        until { upToDate.visibility == View.VISIBLE }
        // A value added on the server after the first check gives the next check something new to
        // offer.
        tenant.addRefDataValue(JsonParser.parseString("""{"id": "rdv-7", "rowId": "row-4", "columnId": "col-brand", "value": "Sol", "tenantId": "tenant-01"}""").asJsonObject)
        // A second screen is built because the first one has already finished its check.
        val activity = settingsScreen()
        val updateNow = activity.findViewById<Button>(R.id.btnUpdateNow)
        until { updateNow.visibility == View.VISIBLE }
        updateNow.performClick()
        // The download activity is built from the intent the button started, so it gets the same
        // extras.
        Robolectric.buildActivity(ConfigDownloadActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // A longer limit of 20000 is passed because the new value can only be found by its id once
        // the download has stored it.
        until(20000) { RefDataValueService().findById("rdv-7") != null }
    }

    @Test
    fun aStoredUpdateSkipsTheCheck() {
        // Request count before the screen opens; if it is unchanged at the end, no check was sent.
        val requests = tenant.requests.size
        // A stored flag saying an update is available makes the screen show Update now straight
        // away.
        InjectionCore.provideSettingsDataSource().isUpdateAvailable = true
        val activity = settingsScreen()
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnUpdateNow).visibility)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnCheckUpdate).visibility)
        assertEquals(requests, tenant.requests.size)
    }
}
