package com.cynovio.holmes.presentation.tasklist

import android.support.design.widget.NavigationView
import android.view.View
import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.outgoing.OutgoingActivity
import org.junit.Assert.assertEquals
import backend.TenantApiServer
import com.cynovio.holmes.domain.signIn
import com.cynovio.holmes.domain.until
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 1 (empty state) and job 2 (the drawer opens the outgoing list). Needs a logged-in session.
@RunWith(RobolectricTestRunner::class)
class TaskListActivityTest {
    private val server = TenantApiServer()

    @Before fun setUp() { server.start(0); signIn(server) }
    @After fun tearDown() { server.stop() }

    @Test
    fun anEmptyListShowsItsEmptyStateAndTheDrawerOpensOutgoing() {
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        until { activity.findViewById<View>(R.id.grp_tasklist_emptylist).visibility == View.VISIBLE }

        val nav = activity.findViewById<NavigationView>(R.id.grp_commons_ui_nav_view)
        nav.menu.performIdentifierAction(R.id.nav_outgoing, 0)
        val outgoing = shadowOf(activity).nextStartedActivity
        assertEquals(OutgoingActivity::class.java.name, outgoing.component!!.className)
        assertEquals("Outgoing", outgoing.getStringExtra(TaskListActivity.EXTRA_SCREEN_TYPE))
    }
}
