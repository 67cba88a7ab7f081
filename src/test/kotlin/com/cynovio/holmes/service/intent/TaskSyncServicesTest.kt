/*
 * Drives the task download and upload intent services against the tenant server. It checks what
 * they leave in the local database, in the alarm manager and in broadcasts. setUp starts the
 * server, signs in and moves Robolectric's clock an hour ahead before any service runs.
 * submitFirstTask downloads tasks and saves a Complete action for the first one, which the upload
 * service then takes from the queue that queued reads. The tests follow a task from dispatch to
 * storage, a submitted action to the server, and a failed upload that must stay queued.
 */
package com.cynovio.holmes.service.intent

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.service.TaskActionUpdateDetailService
import com.cynovio.holmes.service.TaskDeleteService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskSyncServicesTest {
    private val server = TenantApiServer()
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server.start(0); signIn(server); ShadowSystemClock.advanceBy(Duration.ofHours(1)) }
    @After fun tearDown() { runCatching { server.stop() } }

    /**
     * A new TaskDeleteService is made only to reach its DAO factory; tasks are looked up by the
     * two service type ids the server dispatches.
     */
    private fun tasksStored() = TaskDeleteService().daoFactory!!.taskDao.findByServiceTypeIds(listOf("st-install", "st-repair"))

    @Test
    fun downloadStoresNewTasksAnnouncesThemAndSchedulesTheNextRun() {
        val dispatched = server.dispatchTask("agent-1001", "st-install")
        Robolectric.buildIntentService(TaskDownloadService::class.java, Intent(app, TaskDownloadService::class.java)).create().startCommand(0, 1)

        until { tasksStored().any { it.taskNumber == dispatched.get("taskNumber").asString } }
        // The download must also leave an alarm scheduled for its next run.
        until { shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm() != null }
        // The broadcast is matched against the first action of the filter the sync utility builds,
        // so the check follows whatever action that filter names.
        assertTrue(shadowOf(app as android.app.Application).broadcastIntents.any { it.action == TaskSyncUtil.createTaskSyncStatusIntentFilter().getAction(0) })
    }

    private fun submitFirstTask(): String {
        Robolectric.buildIntentService(TaskDownloadService::class.java, Intent(app, TaskDownloadService::class.java)).create().startCommand(0, 1)
        until { tasksStored().isNotEmpty() }
        val task = tasksStored().first()
        TaskActionUpdateDetailService().saveTaskActionUpdateDetail(TaskActionUpdateDetail().apply {
            // The correlation id is the task's mobile id with a -1 suffix; the upload test finds
            // the sent action by that suffix.
            this.task = task; taskId = task.id; taskNumber = task.taskNumber; action = "Complete"
            isPending = false; isOnline = true; correlationId = "${task.mobileTaskId}-1"
        })
        return task.taskNumber!!
    }

    /**
     * findAll(true, false) is what these tests treat as the upload queue: it must be non-empty
     * after a submit and empty after a successful upload.
     */
    private fun queued() = TaskDeleteService().daoFactory!!.taskActionUpdateDetailDao!!.findAll(true, false)

    private fun upload() =
        Robolectric.buildIntentService(TaskUploadService::class.java, Intent(app, TaskUploadService::class.java)).create().startCommand(0, 1)

    @Test
    fun uploadSendsTheSubmittedTaskAndClearsIt() {
        val taskNumber = submitFirstTask()
        upload()
        until { server.taskActions.any { it.get("correlationId")?.asString?.endsWith("-1") == true } }
        until { queued().isEmpty() }
        // Only the first received action is compared, so this holds while the submitted task is
        // the only one sent.
        assertTrue(server.taskActions.first().getAsJsonObject("task").get("taskNumber").asString == taskNumber)
    }

    @Test
    fun failedUploadIsKeptForTheNextRun() {
        submitFirstTask()
        server.stop()
        upload()
        // At least two alarms: the download scheduled one, and the failed upload must schedule
        // another before the queue is checked.
        until { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size >= 2 }
        assertTrue(queued().isNotEmpty())
    }
}
