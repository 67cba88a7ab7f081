package com.cynovio.holmes.presentation.taskdetail

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.image.ImageViewerActivity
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
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 1, 3, 4 and 6 on the task detail screen of a downloaded task, against the tenant stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaskDetailJobsTest {
    private val server = TenantApiServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server.start(0)
        val session = signIn(server)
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
        until { activity.findViewById<TextView>(R.id.txt_taskDetail_taskNumber)?.text == taskNumber }
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<TaskDetailFragment>().first()
    }

    private fun act(fragment: TaskDetailFragment, label: String) {
        fragment.presenter!!.attemptAction(label)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun anActionIsRefusedWhileMandatoryFieldsAreEmptyAndSubmittedWhenFilled() {
        val dispatched = tasks().first { it.taskNumber !in listOf("FS-0001", "FS-0002") }.taskNumber
        val (_, empty) = open(dispatched)
        act(empty, "Start")
        act(empty, "Complete")
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Customer name"))

        val (_, filled) = open("FS-0002")
        act(filled, "Complete")
        Robolectric.buildIntentService(TaskUploadService::class.java, Intent(app, TaskUploadService::class.java)).create().startCommand(0, 1)
        until { server.taskActions.any { it.get("action")?.asString == "Complete" } }
        val sent = server.task(server.tasks.first { it.get("taskNumber").asString == "FS-0002" }.get("id").asString)!!
        assertEquals("Completed", sent.get("taskStatus").asString)
    }

    @Test
    fun aPhotoAndAVideoAreAttachedShownInTheViewerDeletedAndSubmitted() {
        val (activity, fragment) = open("FS-0002")
        for (capture in listOf(activity::capturePhoto, { activity.recordVideo(0) })) {
            capture()
            val camera = shadowOf(activity).nextStartedActivityForResult
            val result = Robolectric.buildActivity(Class.forName(camera.intent.component!!.className) as Class<Activity>, camera.intent).setup().get()
            shadowOf(activity).receiveResult(camera.intent, shadowOf(result).resultCode, shadowOf(result).resultIntent)
        }
        val media = fragment.getMediaGridAdapter()
        until { media.count == 2 }

        fragment.showImageViewerScreen(media.images.first(), media.images)
        assertEquals(ImageViewerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        fragment.removeMediaAttachment(media.attachments.first { it.isVideo })
        assertEquals(1, media.count)

        // job 6: the submitted action carries the remaining photo
        act(fragment, "Complete")
        Robolectric.buildIntentService(TaskUploadService::class.java, Intent(app, TaskUploadService::class.java)).create().startCommand(0, 1)
        until { server.taskActions.isNotEmpty() }
        assertEquals(listOf("image/jpeg"), server.attachments.map { it.mimeType })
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
