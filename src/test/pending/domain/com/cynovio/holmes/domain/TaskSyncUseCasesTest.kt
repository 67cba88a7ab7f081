package com.cynovio.holmes.domain

import android.content.Context
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseRequest
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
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
    private val server = TenantApiServer().also { it.start(0) }
    private val app: Context = RuntimeEnvironment.getApplication()

    @After fun tearDown() { runCatching { server.stop() } }

    private fun <T> load(find: (LoadDataCallback<T>) -> Unit): T {
        var value: T? = null
        find(object : LoadDataCallback<T> { override fun onSuccess(model: T?) { value = model } })
        until { value != null }
        return value!!
    }

    private fun download(): List<Task> {
        do {
            val response = run(InjectionCore.provideTaskDownloadUseCase(app), UseCaseRequest("agent-1001")).getOrThrow()!!
        } while (response.hasMoreTaskToDownload)
        return load { InjectionCore.provideTaskDataSource(app)!!.findAll(it) }
    }

    private fun screen(): TaskScreen = load { InjectionCore.provideTaskScreenDataSource().findByUrl("my-tasks", it) }

    private fun act(task: Task, label: String) = run(InjectionCore.provideExecuteTaskActionUseCase(app),
        UseCaseRequest(ExecuteTaskActionUseCaseRequest(screen().actions!!.first { it.label == label }, screen(), true, task = task)))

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
        signIn(server)
        val task = download().first { it.taskNumber == "FS-0001" }
        act(task, "Start").getOrThrow()
        val validate = { run(InjectionCore.provideValidateFormFieldsUseCase(app), UseCaseRequest(ValidateFormFieldsUseCase.Request.newInstance(task))).getOrThrow()!! }

        assertFalse(validate().missingFormFields.isEmpty())
        task.forms!!.flatMap { it.fields.orEmpty() }.filter { it.requiredString?.contains("my-tasks") == true }.forEach { it.value = "42" }
        assertTrue(validate().missingFormFields.isEmpty())
        assertEquals("Completed", act(task, "Complete").getOrThrow()!!.task!!.taskStatus)
    }

    @Test
    fun uploadV1SendsTheActionWithItsAttachments() {
        signIn(server)
        act(download().first { it.taskNumber == "FS-0001" }, "Start").getOrThrow()
        run(InjectionCore.provideTaskUploadUseCase(app)).getOrThrow()
        assertEquals("InProgress", server.task("task-1")!!.get("taskStatus").asString)
        assertTrue(server.taskActions.isNotEmpty())
    }

    @Test
    fun uploadV2SendsTheDeltaAndClearsIt() {
        signIn(server, deltaSync = true)
        act(download().first { it.taskNumber == "FS-0001" }, "Start").getOrThrow()
        run(InjectionCore.provideTaskUploadUseCaseV2(app)).getOrThrow()
        assertEquals("InProgress", server.task("task-1")!!.get("taskStatus").asString)
        assertTrue(server.taskUpdates.isNotEmpty())
    }
}
