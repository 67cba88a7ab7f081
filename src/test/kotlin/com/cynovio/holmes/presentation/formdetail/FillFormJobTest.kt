package com.cynovio.holmes.presentation.formdetail

import android.app.Application
import android.content.Intent
import android.support.v7.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.formdetail.widget.NumberWidget
import com.cynovio.holmes.service.TaskDeleteService
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.service.intent.signIn
import com.cynovio.holmes.service.intent.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2 end to end: a downloaded task's form is filled on the form screen, saved on leaving, and shows the value again. */
@RunWith(RobolectricTestRunner::class)
class FillFormJobTest {
    private val server = TenantApiServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server.start(0); signIn(server).taskScreenId = "scr-my-tasks" }
    @After fun tearDown() { runCatching { server.stop() } }

    private fun tasks() = TaskDeleteService().daoFactory!!.taskDao.findByServiceTypeIds(listOf("st-install"))

    private fun numberWidget(task: Task): Pair<org.robolectric.android.controller.ActivityController<FormDetailsActivity>, NumberWidget> {
        val from = Robolectric.buildActivity(android.app.Activity::class.java).get()
        FormDetailsActivity.startActivityFrom(from, task.mobileTaskId, true, -1, "", task.taskNumber.orEmpty(), null, 0)
        val controller = Robolectric.buildActivity(FormDetailsActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        lateinit var widget: NumberWidget
        until {
            val list = controller.get().findViewById<RecyclerView>(R.id.form_fields_recycler)
            (0 until (list?.childCount ?: 0)).map { list.getChildAt(it) }.filterIsInstance<NumberWidget>().firstOrNull()
                    ?.also { widget = it } != null
        }
        return controller to widget
    }

    @Test
    fun aFilledFormIsSavedAndReloadsAsSaved() {
        Robolectric.buildIntentService(TaskDownloadService::class.java, Intent(app, TaskDownloadService::class.java)).create().startCommand(0, 1)
        until { tasks().isNotEmpty() }
        val task = tasks().first()

        val (first, meter) = numberWidget(task)
        meter.input!!.setText("12.5")
        first.pause().stop().destroy()

        val (_, reloaded) = numberWidget(task)
        assertEquals("12.5", reloaded.input!!.text.toString())
    }
}
