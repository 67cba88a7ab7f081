/*
 * Exercises ServiceTypePresenter with a fake view and a fake navigator, wired to real use cases
 * and data sources from InjectionCore, after a sign-in against a TenantApiServer. The fake view
 * keeps the last list of groups passed to updateView. The navigator records each request code and
 * service type it is asked to open. start() delivers the groups asynchronously, so the test polls
 * until they arrive, then checks their order and selects the first type.
 */
package com.cynovio.holmes.presentation.servicetype

import com.cynovio.holmes.presentation.servicetype.model.ServiceGroupViewModel
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel
import com.cynovio.holmes.util.InjectionCore
import org.junit.Assert.assertEquals
import backend.TenantApiServer
import com.cynovio.holmes.domain.signIn
import com.cynovio.holmes.domain.until
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// After config download the creatable service types are listed by group; choosing one opens
// the new task's detail screen. Needs the downloaded configuration (tenant stand-in) in the database.
@RunWith(RobolectricTestRunner::class)
class ServiceTypePresenterTest {
    private val server = TenantApiServer()

    @Before fun setUp() { server.start(0); signIn(server) }
    @After fun tearDown() { server.stop() }

    @Test
    fun listsTheServiceTypesByGroupAndOpensTheChosenOne() {
        // Written by the fake view's updateView and read by the wait and the assertions below.
        var groups: List<ServiceGroupViewModel> = emptyList()
        // Each entry pairs the request code with the service type passed to showTaskDetailScreen.
        val opened = mutableListOf<Pair<Int, ServiceTypeViewModel>>()
        val view = object : ServiceTypeContract.View {
            override var presenter: ServiceTypeContract.Presenter? = null
            override fun showLoadingScreen() {}
            override fun closeLoadingScreen() {}
            override fun updateView(serviceGroups: List<ServiceGroupViewModel>) { groups = serviceGroups }
        }
        val navigator = object : ServiceTypeContract.Navigator {
            override fun showPreviousScreen() {}
            override fun showTaskDetailScreen(requestCode: Int, serviceType: ServiceTypeViewModel) { opened.add(requestCode to serviceType) }
        }
        val presenter = ServiceTypePresenter(view, navigator, InjectionCore.provideAllServiceTypeUseCase(),
                InjectionCore.provideUseCaseHandler(), InjectionCore.provideSessionValuesDataSource(),
                InjectionCore.provideTaskDetailSessionDataSource(), InjectionCore.provideSyncTaskUseCase())

        // The screen id is set before start(), so it is in place when the presenter loads and
        // opens types.
        InjectionCore.provideSessionValuesDataSource().taskScreenId = "scr-my-tasks" // as the task list leaves it
        presenter.start()
        until { groups.isNotEmpty() }

        // Sorting by position must leave the list unchanged, so groups must already be delivered
        // in position order, for example 1, 2, 3 and not 2, 1, 3.
        assertEquals(groups.sortedBy { it.position }, groups)
        val chosen = groups.first().serviceTypes.first()
        presenter.onSelectServiceType(chosen)
        // Exactly one navigation is expected: request code -1 paired with the selected type.
        assertEquals(listOf(-1 to chosen), opened)
    }
}
