/*
 * Runs use cases from InjectionCore against one stored task, FS-0001, and the my-tasks screen,
 * using data loaded from an in-process TenantApiServer. setUp signs in with delta sync and
 * downloads every task page, then finds the task and the screen. It must finish before any test
 * reads task or screen. Data sources that answer through a LoadDataCallback become plain values:
 * the callback writes into a local var and until polls until that var is set. Each test then calls
 * one use case, or a pair, and checks either the result or the rows read back afterwards.
 */
package com.cynovio.holmes.domain

import android.content.Context
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.domain.usecase.form.SaveFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.form.TaskUpdateUseCase
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.remarks.AddRemarksUseCase
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.cynovio.holmes.taskarchive.domain.model.TaskArchive
import com.cynovio.holmes.taskarchive.domain.usecase.DeleteTaskArchiveUseCaseRequest
import com.cynovio.holmes.taskarchive.domain.usecase.createUseCaseRequest
import com.cynovio.holmes.util.InjectionCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.runBlocking
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** Field validation, task update, attachment lookup, ref-data search, remarks and history purge through the use cases as InjectionCore wires them. */
@RunWith(RobolectricTestRunner::class)
class FormAndRecordsUseCasesTest {
    /**
     * The server starts when the instance is built, so it is already running when setUp signs in.
     * JUnit builds a new instance for each test method, so every test gets its own server, and
     * tearDown stops it.
     */
    private val server = TenantApiServer().also { it.start(0) }
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Set only in setUp. Reading either one before setUp has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var task: Task
    private lateinit var screen: TaskScreen

    @Before fun setUp() {
        // The session is kept so that, at the end of setUp, it can be pointed at the screen found
        // below.
        val session = signIn(server, deltaSync = true)
        // do-while fetches at least one page and keeps going while hasMoreTaskToDownload is true.
        // getOrThrow()!! fails the setup on an error or a null result.
        do {
            val more = run(InjectionCore.provideTaskDownloadUseCase(app), UseCaseRequest("agent-1001")).getOrThrow()!!.hasMoreTaskToDownload
        } while (more)
        task = storedTasks().first { it.taskNumber == "FS-0001" }
        var found: TaskScreen? = null
        // findByUrl answers through the callback, possibly later, so the next line polls until
        // found has been written.
        InjectionCore.provideTaskScreenDataSource().findByUrl("my-tasks", object : LoadDataCallback<TaskScreen> { override fun onSuccess(model: TaskScreen?) { found = model } })
        until { found != null }
        screen = found!!
        session.taskScreenId = screen.id
    }

    /**
     * runCatching stops a failure in server.stop() from hiding the test's own outcome.
     */
    @After fun tearDown() { runCatching { server.stop() } }

    /**
     * Flattens the fields of every form, treating a null field list as empty. forms!! throws if
     * the task has no forms.
     */
    private fun fields() = task.forms!!.flatMap { it.fields.orEmpty() }

    /**
     * Reads the rows again on each call, so callers see what is stored now rather than the
     * in-memory task object.
     */
    private fun storedTasks(): List<Task> {
        var tasks: List<Task>? = null
        InjectionCore.provideTaskDataSource(app)!!.findAll(object : LoadDataCallback<List<Task>> { override fun onSuccess(model: List<Task>?) { tasks = model } })
        until { tasks != null }
        return tasks!!
    }

    @Test
    fun requiredAndMalformedValuesAreReported() {
        val form = task.forms!!.first()
        // Each edited field gets isDirty = true along with its value before the save below.
        form.fields!!.first { it.type == FieldType.CONTACTNO.intValue }.apply { value = "call me"; isDirty = true }
        form.fields!!.first { it.label == "Customer name" }.apply { value = ""; isDirty = true } // a required text field
        // The edits are saved before validation, which is given the whole task rather than the
        // changed fields.
        run(InjectionCore.provideSaveFormFieldsUseCase(), UseCaseRequest(SaveFormFieldsUseCase.Request(FormSectionModel(form.fields!!.toList(), 0, task.mobileTaskId)))).getOrThrow()
        val result = run(InjectionCore.provideValidateFormFieldsUseCase(app), UseCaseRequest(ValidateFormFieldsUseCase.Request.newInstance(task))).getOrThrow()!!
        // Errors are keyed by task number and listed in this order. Result is not edited here, so
        // its error comes from the field as it was downloaded.
        assertEquals(listOf("Customer name", "Result", "Contact number"), result.formFieldsWithErrors["FS-0001"])
        assertTrue("Customer name" in result.missingFormFields["FS-0001"]!!)
    }

    @Test
    fun aTaskUpdatedWithoutItsMobileIdIsWrittenToItsStoredRow() {
        // The real id is kept and then zeroed, so the update must find the stored row without it.
        // Afterwards the task object carries the original id again.
        val mobileTaskId = task.mobileTaskId
        task.mobileTaskId = 0
        val request = TaskUpdateUseCase.Request().apply { task = this@FormAndRecordsUseCasesTest.task; taskScreen = "my-tasks"; taskType = screen.taskType }
        run(InjectionCore.provideTaskUpdateUseCase(app), UseCaseRequest(request)).getOrThrow()
        assertEquals(mobileTaskId, task.mobileTaskId)
        // single() throws if the update added a second FS-0001 row. Matching dates show the
        // existing row was written.
        assertEquals(task.mobileLastModifiedDate, storedTasks().single { it.taskNumber == "FS-0001" }.mobileLastModifiedDate)
    }

    @Test
    fun anUnknownAttachmentIsReportedMissing() {
        // exceptionOrNull() is null on success, so the assertion also fails if an unknown id
        // yields a value.
        assertTrue(run(InjectionCore.provideGetAttachmentUseCase(app), UseCaseRequest(424242)).exceptionOrNull() is DataNotFoundException)
    }

    @Test
    fun refDataSearchFindsTheValuesOfAColumn() {
        // The query pairs the first ref-data field's column id with the field itself. HX-100 must
        // be among the returned hints.
        val field = fields().first { it.refData != null }
        val result = run(InjectionCore.provideRefDataSearchUseCase(), UseCaseRequest(RefDataQuery(field.refData!!.columnId!!, field))).getOrThrow()!!
        assertTrue(result.valueHintList!!.any { it.value == "HX-100" })
    }

    @Test
    fun remarksAreAddedAndListed() {
        run(InjectionCore.provideAddRemarksUseCase(), UseCaseRequest(AddRemarksUseCase.Request("Customer not home", task = task))).getOrThrow()
        // Remarks are listed by the task's mobile id. last() requires the new remark to come at
        // the end.
        val remarks = run(InjectionCore.provideGetAllRemarksUseCase(), UseCaseRequest(task.mobileTaskId)).getOrThrow()!!
        assertEquals("Customer not home", remarks.last().message)
    }

    @Test
    fun historyOlderThanTheRetentionDaysIsPurged() {
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        val archives = InjectionCore.provideTaskArchiveDataSource()
        // Index 0 becomes FS-90, 40 days old, and index 1 becomes FS-91, 5 days old. Each insert
        // is awaited, so both rows exist before the purge.
        listOf(40L, 5L).forEachIndexed { i, age ->
            runBlocking { archives.createTaskArchiveAsync(TaskArchive(i + 1, "FS-9$i", "grp", "", Date(System.currentTimeMillis() - age * day),
                false, 0, null, false, "", null, null, "Completed", true)).await() }
        }
        // With 30 retention days, the 40-day-old FS-90 is purged and the 5-day-old FS-91 is kept.
        // The use case returns what it removed.
        val purged = run(InjectionCore.provideDeleteTaskArchiveUseCase(), DeleteTaskArchiveUseCaseRequest.createUseCaseRequest(30)).getOrThrow()!!
        assertEquals(listOf("FS-90"), purged.map { it.taskNumber })
        // Reading the data source again confirms only FS-91 is still stored.
        assertEquals(listOf("FS-91"), runBlocking { InjectionCore.provideTaskArchiveDataSource().findAllAsync().await() }.map { it.taskNumber })
    }
}
