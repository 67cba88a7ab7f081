/*
 * Opens the About screen against a signed-in local tenant, clicks its version label and links, and
 * reads each resulting start request off the activity's shadow. The order matters:
 * nextStartedActivity removes the intent it returns, so each click's intent is read before the
 * next click.
 */
package com.cynovio.holmes.presentation.about

import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.activity.TextReaderActivity
import com.mikepenz.aboutlibraries.ui.LibsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import backend.TenantApiServer
import com.cynovio.holmes.domain.signIn
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The version shows; the licences, terms and privacy texts open.
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    private val server = TenantApiServer()

    @Before fun setUp() { server.start(0); signIn(server) }
    @After fun tearDown() { server.stop() }

    @Test
    fun showsTheVersionAndOpensLicencesTermsAndPrivacy() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable.
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val version = activity.findViewById<TextView>(R.id.application_version)
        // Only the prefix is checked, so the test does not depend on the build's version value.
        assertTrue(version.text.startsWith("Version "))

        version.performClick()
        assertEquals(LibsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<TextView>(R.id.link_terms_of_use).performClick()
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(TextReaderActivity::class.java.name, terms.component!!.className)
        // The terms page is told apart from the privacy page only by this title extra; the privacy
        // link is checked just for its target activity.
        assertEquals(activity.getString(R.string.activity_title_terms_and_conditions), terms.getStringExtra("com.cynovio.holmes.EXTRA_TITLE"))

        activity.findViewById<TextView>(R.id.link_privacy_policy).performClick()
        assertEquals(TextReaderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
