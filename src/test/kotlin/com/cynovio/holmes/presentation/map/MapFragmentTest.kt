/*
 * Stores four tasks directly in the agent's task data source and opens MapActivity. It then checks
 * which tasks the map fragment marks, first unfiltered and then with a city filter applied. Before
 * each check the test sleeps briefly and idles the main looper, so pending work reaches the
 * fragment before markedTasks is read.
 */
package com.cynovio.holmes.presentation.map

import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.util.InjectionCore
import org.junit.Assert.assertEquals
import backend.TenantApiServer
import com.cynovio.holmes.domain.signIn
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

// Tasks with a positioned dispatch address become markers; the filter narrows them.
// Google Maps does not draw under Robolectric: the computed markers (markedTasks) are checked.
// Needs a logged-in session (the task data source is per agent).
@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    private val server = TenantApiServer()

    @Before fun setUp() { server.start(0); signIn(server) }
    @After fun tearDown() { server.stop() }

    private fun task(number: String, city: String?, lat: Double) = Task().apply {
        taskNumber = number; taskStatus = "Open"
        // A null city gives a task with no dispatch address at all.
        dispatchAddress = city?.let { AddressEntity(latitude = lat, longitude = 121.0).apply { this.city = it } }
    }

    @Test
    fun marksThePositionedTasksThatPassTheFilter() {
        // T3 has no address, and T4 sits at zero latitude and longitude. Only T1 and T2 are
        // expected as markers, so both of those cases stay off the map.
        val tasks = listOf(task("T1", "Makati", 14.5), task("T2", "Pasig", 14.6), task("T3", null, 0.0), task("T4", "Taguig", 0.0).apply {
            dispatchAddress!!.longitude = 0.0
        })
        InjectionCore.provideTaskDataSource(RuntimeEnvironment.getApplication())!!.createTaskBlocking(tasks)

        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag(MapActivity.MAP_FRAGMENT) as MapFragment
        Thread.sleep(300); ShadowLooper.idleMainLooper()
        // Sorted, so marker order does not matter.
        assertEquals(listOf("T1", "T2"), fragment.markedTasks.map { it.taskNumber }.sorted())

        // the filter screen replaces the map, and applying it brings the map back
        activity.showFilterFragment(emptyList(), fragment.tasks)
        ShadowLooper.idleMainLooper()
        // A city filter of Pasig leaves T2, the only task in that city.
        activity.setTaskMapFilter(TaskMapFilter().apply { city = "Pasig"; isApplyMapFilter = true })
        activity.showMapFragment()
        Thread.sleep(300); ShadowLooper.idleMainLooper()
        assertEquals(listOf("T2"), fragment.markedTasks.map { it.taskNumber })
    }
}

// New tasks are created, as the task download does (saveTask only updates rows that exist).
private fun com.cynovio.holmes.data.source.TaskDataSource.createTaskBlocking(tasks: List<Task>) =
        createTask(tasks, object : com.cynovio.holmes.commons.data.source.LoadDataCallback<List<Task>> {
            override fun onSuccess(model: List<Task>?) {}
            // A failed create is rethrown from the callback; a successful one is ignored.
            override fun onFailure(e: Exception) = throw e
        })
