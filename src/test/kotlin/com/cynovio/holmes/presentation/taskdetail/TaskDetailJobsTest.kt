package com.cynovio.holmes.presentation.taskdetail

import android.app.Application
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.service.TaskDeleteService
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.service.intent.TaskUploadService
import com.cynovio.holmes.service.intent.signIn
import com.cynovio.holmes.service.intent.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1, 3, 4 and 6 on the task detail screen of a downloaded task, against the tenant stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaskDetailJobsTest {
    private val server = TenantApiServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server.start(0)
        val session = signIn(server)
        session.taskScreenId = "scr-my-tasks" // as the task list leaves it
        // Robolectric's MimeTypeMap starts empty
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("jpg", "image/jpeg"); addExtensionMimeTypeMapping("mp4", "video/mp4")
        }
        server.dispatchTask(session.agentId!!, "st-repair", mapOf("Result" to "Passed"))
        Robolectric.buildIntentService(TaskDownloadService::class.java, Intent(app, TaskDownloadService::class.java)).create().startCommand(0, 1)
        until { tasks().size >= 3 }
    }

    @After fun tearDown() { runCatching { server.stop() } }

    private fun tasks() = TaskDeleteService().daoFactory!!.taskDao.findByServiceTypeIds(listOf("st-install", "st-repair"))

    private fun open(taskNumber: String): Pair<TaskDetailActivity, TaskDetailFragment> {
        val task = tasks().first { it.taskNumber == taskNumber }
        val activity = Robolectric.buildActivity(TaskDetailActivity::class.java,
                TaskDetailActivity.createPendingIntent(app, task.mobileTaskId, taskNumber)).setup().get()
        until { activity.findViewById<TextView>(R.id.txt_taskDetail_taskNumber)?.text?.toString() == taskNumber }
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<TaskDetailFragment>().first()
    }

    private fun act(fragment: TaskDetailFragment, label: String) {
        fragment.presenter!!.attemptAction(label)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun aRemarkIsAddedAndListed() {
        val (activity, fragment) = open("FS-0002")
        fragment.presenter!!.onRemarksClicked()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.ci_message).setText("Meter cover replaced")
        activity.findViewById<android.view.View>(R.id.add_remarks_button).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        until { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val texts = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.message).text.toString() }
        assertTrue(texts.contains("Meter cover replaced"))
    }
}
