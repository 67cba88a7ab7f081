/*
 * Drives a local tenant server through the app's own use cases, as InjectionCore provides them,
 * and checks both the stored local state and what the server recorded. Each test starts with
 * signIn against the server. download() then pages through the download use case and reads the
 * stored tasks back. Action tests run screen actions through act(), and upload tests push the
 * result and wait for the server's records before asserting on the server-side task. load() turns
 * callback-based data sources into plain return values, and the other helpers build on it.
 */
package com.cynovio.holmes.domain

import android.content.Context
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.domain.usecase.task.SyncTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.form.SaveFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseRequest
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.cynovio.holmes.util.InjectionCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Task download, action and upload through the use cases as InjectionCore wires them (v1, and v2 with delta sync). */
@RunWith(RobolectricTestRunner::class)
class TaskSyncUseCasesTest {
    /**
     * Started while the test instance is built, on port 0 so the system picks a free port. JUnit
     * builds a new instance for each test, so each test gets its own server.
     */
    private val server = TenantApiServer().also { it.start(0) }
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * runCatching keeps a failing stop from replacing the test's own failure.
     */
    @After fun tearDown() { runCatching { server.stop() } }

    /**
     * Bridges a callback lookup to a return value: the callback stores the model and until waits
     * for it to appear. A null model cannot be told apart from no answer yet, so it is never
     * returned.
     */
    private fun <T> load(find: (LoadDataCallback<T>) -> Unit): T {
        var value: T? = null
        find(object : LoadDataCallback<T> { override fun onSuccess(model: T?) { value = model } })
        until { value != null }
        return value!!
    }

    private fun download(): List<Task> {
        // The download use case works in pages: it runs again while the response says more tasks
        // remain, and only then is the whole stored list read back.
        do {
            val response = run(InjectionCore.provideTaskDownloadUseCase(app), UseCaseRequest("agent-1001")).getOrThrow()!!
        } while (response.hasMoreTaskToDownload)
        return load { InjectionCore.provideTaskDataSource(app)!!.findAll(it) }
    }

    /**
     * The screen with URL "my-tasks"; its actions and id feed act() and the screen ids set in the
     * tests.
     */
    private fun screen(): TaskScreen = load { InjectionCore.provideTaskScreenDataSource().findByUrl("my-tasks", it) }

    /**
     * Looks the action up by its label, so a label absent from the screen makes first throw.
     * screen() is loaded afresh for both the action and the screen argument.
     */
    private fun act(task: Task, label: String) = run(InjectionCore.provideExecuteTaskActionUseCase(app),
        UseCaseRequest(ExecuteTaskActionUseCaseRequest(screen().actions!!.first { it.label == label }, screen(), true, task = task)))

    /**
     * Shared by the v1 and v2 download tests: after the download, FS-0001 must be stored with its
     * forms, and the server must have marked task-1 as dispatch-acknowledged.
     */
    private fun downloadAndAcknowledge(deltaSync: Boolean) {
        signIn(server, deltaSync)
        val tasks = download()
        assertTrue(tasks.any { it.taskNumber == "FS-0001" && !it.forms.isNullOrEmpty() })
        assertTrue(server.task("task-1")!!.get("dispatchAcknowledged").asBoolean)
    }

    @Test fun downloadV1StoresTheAgentsTasksAndAcknowledgesThem() = downloadAndAcknowledge(false)

    @Test fun downloadV2StoresTheAgentsTasksAndAcknowledgesThem() = downloadAndAcknowledge(true)

    @Test
    fun mandatoryFieldsBlockSubmissionUntilFilled() {
        // The session returned by signIn is given this screen's id before the download.
        signIn(server).taskScreenId = screen().id
        val task = download().first { it.taskNumber == "FS-0001" }
        act(task, "Start").getOrThrow()
        // Rebuilt on each call, so every check validates the task's current saved state.
        val validate = { run(InjectionCore.provideValidateFormFieldsUseCase(app), UseCaseRequest(ValidateFormFieldsUseCase.Request.newInstance(task))).getOrThrow()!! }

        // Right after Start the required fields are still empty, so validation reports some as
        // missing.
        assertFalse(validate().missingFormFields.isEmpty())
        val form = task.forms!!.first()
        // Only fields that are empty and required for the "my-tasks" screen are filled. Each is
        // marked dirty, as an edit on screen would be, before the fields are saved.
        form.fields!!.filter { it.isEmptyAndRequired("my-tasks") }.forEach { it.value = "Passed"; it.isDirty = true }
        run(InjectionCore.provideSaveFormFieldsUseCase(), UseCaseRequest(SaveFormFieldsUseCase.Request(FormSectionModel(form.fields!!.toList(), 0, task.mobileTaskId)))).getOrThrow()
        assertTrue(validate().missingFormFields.isEmpty())
        // With nothing missing, Complete goes through and the returned task's next status is
        // Completed.
        assertEquals("Completed", act(task, "Complete").getOrThrow()!!.task!!.nextTaskStatus)
    }

    @Test
    fun uploadV1SendsTheOnlineActionAsMultipart() {
        signIn(server)
        val task = download().first { it.taskNumber == "FS-0001" }
        // Start then Complete, so the upload carries a completed task. The server status is read
        // only after the server has recorded at least one action.
        act(task, "Start").getOrThrow()
        act(task, "Complete").getOrThrow()
        run(InjectionCore.provideTaskUploadUseCase(app)).getOrThrow()
        until { server.taskActions.isNotEmpty() }
        assertEquals("Completed", server.task("task-1")!!.get("taskStatus").asString)
    }

    @Test
    fun uploadV2SendsTheDelta() {
        signIn(server, deltaSync = true)
        // Only Start is synced here, so after the v2 upload the server task is expected to be
        // InProgress rather than Completed.
        val start = SyncTaskUseCaseRequest(screen().actions!!.first { it.label == "Start" }, task = download().first { it.taskNumber == "FS-0001" }, taskScreenId = screen().id)
        run(InjectionCore.provideSyncTaskUseCase(), UseCaseRequest(start)).getOrThrow()
        Thread.sleep(5500) // past the undo window
        run(InjectionCore.provideTaskUploadUseCaseV2(app)).getOrThrow()
        // Waits for the server to record the delta before reading the task status.
        until { server.taskUpdates.isNotEmpty() }
        assertEquals("InProgress", server.task("task-1")!!.get("taskStatus").asString)
    }
}
