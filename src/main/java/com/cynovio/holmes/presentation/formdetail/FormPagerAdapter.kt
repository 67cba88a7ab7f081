/*
 * Turns a task's forms into pages, one fragment per level-one header, and saves the task when the
 * user navigates. Callers set the task, editability and screen URL, then call init(), which sorts
 * the forms and groups their fields under headers into three stores keyed by the header's
 * mobileFieldId: the header list, the owning form and the section model. getItem later reads those
 * stores to build each page's fragment. handleOnNavigatePage saves the visible fragment's fields
 * and then sends a task update through the use case handler.
 */
package com.cynovio.holmes.presentation.formdetail

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.support.v4.app.Fragment
import android.util.SparseArray

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.form.TaskUpdateUseCase
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.FormComparator
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.FormUtil

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter as o_2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import java.util.Collections
import java.util.Date

/**
 * Paged adapter for the form views. Creates a fragment for each form header.
 */
class FormPagerAdapter(private val useCaseHandler: UseCaseHandler,
                       private val taskUpdateUseCase: UseCase<UseCaseRequest<TaskUpdateUseCase.Request>, UseCaseResponse<Task>>,
                       fragmentManager: FragmentManager,
                       private val activity: Activity,
                       var refDataManager: RefDataManager,
                       private val taskType: Int) :
        o_2(fragmentManager) {
    /**
     * Must be set before init(), which dereferences task.forms with !!; saveTask also reads and
     * edits this object.
     */
    private var task: Task? = null
    private var isFormEditable: Boolean = false
    private var taskScreenUrl: String? = null
    private var formHeaders: MutableList<FormField> = mutableListOf()
    /**
     * Keyed by header mobileFieldId; a dummy header's entry is null when the task has no
     * mobileTaskId.
     */
    private var formSectionModels: SparseArray<FormSectionModel>? = SparseArray()
    /**
     * Maps each header's mobileFieldId to the form that owns it, so getItem can pass the right
     * form to its fragment.
     */
    private var sortedForms = SparseArray<Form>()
    private var formLockingManager: FormLockingManager? = null
    /**
     * Stays null until init() or cleanUp(), and then getItem does not record fragments; once set,
     * every fragment getItem creates is appended, including recreated pages.
     */
    private var formDetailFragments: ArrayList<FormDetailFragment>? = null
    private val eventBus = EventBusFactory.instance.eventBus
    /**
     * Holds values edited on the pages; saveTask copies them onto the task only when they differ
     * from it.
     */
    val formLookupValueHolder = FormLookupValueHolder()

    class FormLookupValueHolder {
        var dueDate: Date? = null
        var dispatchAdd: AddressEntity? = null
    }

    override fun getCount(): Int = formHeaders.size

    /**
     * Needs init() to have run first, because formLockingManager is forced with !!; without a
     * stored section model or form the fragment is returned without init.
     */
    override fun getItem(position: Int): Fragment {
        val formHeader = formHeaders[position]
        val formSectionModel = formSectionModels?.get(formHeader.mobileFieldId)
        val form = sortedForms[formHeader.mobileFieldId]
        // A null screen URL is passed as an empty string.
        val formDetailFragment = FormDetailFragment.createFragment(isFormEditable, taskScreenUrl
                ?: "")

        if (formSectionModel != null && form != null) {
            formDetailFragment.init(this, formSectionModel, refDataManager, formLockingManager!!, form, task)
        }

        formDetailFragments?.add(formDetailFragment)

        return formDetailFragment
    }

    override fun getPageTitle(position: Int): CharSequence? = formHeaders[position].label

    private fun getFormHeaders(): List<FormField>? = formHeaders

    /**
     * Only headers, section models and the fragment list are reset; task, sortedForms and
     * formLockingManager keep their values.
     */
    fun cleanUp() {
        Logger.d(TAG, "cleanUp")
        formHeaders = mutableListOf()
        formSectionModels = SparseArray()
        formDetailFragments = ArrayList()
    }

    /**
     * Returns 0 when nothing matches; with headers [(5,"A"), (7,"B"), (7,"B")], asking for (7,"B")
     * gives 2.
     */
    fun getSelectedPosition(fragmentMobileId: Int, fragmentLabel: String?): Int {
        // The last matching header wins
        var selectedPosition = 0
        getFormHeaders().orEmpty().forEachIndexed { index, formHeader ->
            if (fragmentMobileId == formHeader.mobileFieldId && fragmentLabel == formHeader.label) {
                selectedPosition = index
            }
        }
        return selectedPosition
    }

    /**
     * Each call appends to formHeaders and formSectionModels, so cleanUp() is needed before
     * running it again for new data.
     */
    fun init() {
        Logger.d("PerformanceLogger", "Start %s.init()", TAG)
        val durationCalculator = DurationCalculator()

        val sortedLocalForms = ArrayList(task?.forms!!)
        // Sorting the forms first fixes the page order, because headers are appended form by form.
        Collections.sort(sortedLocalForms, FormComparator())
        sortedLocalForms.forEach { groupFieldsByHeader(it) }

        // Populate RefDataQuery objects in the background
        PopulateRefDataQueryTask().execute(*sortedLocalForms.toTypedArray())

        // Built after grouping so the manager receives the filled section models.
        formLockingManager = FormLockingManager(formSectionModels!!)

        // The size only sets the initial capacity; the list starts empty.
        formDetailFragments = ArrayList(formHeaders.size)
        Logger.d("PerformanceLogger", "$TAG.init() Completed in: ${durationCalculator.end().formattedTime}")
    }

    private fun saveTask() {
        // Dates are compared by toString, and the due date is only replaced when the task already
        // has one; the new value is stored in web UI format.
        if (task?.dueDate != null && formLookupValueHolder.dueDate != null && formLookupValueHolder.dueDate!!.toString() != task?.dueDate!!.toString())
            task?.dueDate = DateTimeUtil.toWebUiDateFormat(formLookupValueHolder.dueDate)

        // A null dispatch address leaves the task's address unchanged.
        formLookupValueHolder.dispatchAdd?.let { dispatchAdd ->
            if (dispatchAdd.toString() != task?.dispatchAddress?.toString())
                task?.dispatchAddress = dispatchAdd
        }

        val useCaseRequest = TaskUpdateUseCase.Request().apply {
            task = this@FormPagerAdapter.task
            taskType = this@FormPagerAdapter.taskType
            taskScreen = taskScreenUrl
        }

        // Runs through the handler; both callbacks only log, so a failed save is not reported to
        // the user.
        useCaseHandler.execute(taskUpdateUseCase, UseCaseRequest(useCaseRequest),
                object : UseCaseCallback<UseCaseResponse<Task>> {
                    override fun onFailure(error: Exception) {
                        Logger.e(TAG, "Error while saving task: ${task?.toLogString()}", error)
                    }

                    override fun onSuccess(response: UseCaseResponse<Task>?) {
                        Logger.d(TAG, "Successfully saved task: ${task?.toLogString()}")
                    }
                })
    }

    /**
     * Only the first fragment marked visible saves its fields; saveTask runs even when none is
     * visible.
     */
    fun handleOnNavigatePage() {
        // Attempts to save changed form field values
        val fragments = formDetailFragments ?: emptyList<FormDetailFragment>()
        for (fragment in fragments) {
            if (fragment.isVisibleToUser) {
                fragment.saveFormFields()
                break
            }
        }
        saveTask()
    }

    /**
     * Example: fields by sequence [text a, HEADER1 h, text b] with a non-header first element give
     * a dummy header holding [a] and h holding [b].
     */
    private fun groupFieldsByHeader(forms: Form) {
        val formHeaderIds = mutableListOf<Int>()
        val formFields = forms.fields
        val sortedFormFields = ArrayList(formFields!!)
        sortFields(sortedFormFields)

        val taskMobileId: Int? = task?.mobileTaskId

        /**
         * Create a dummy header1 for forms with first element other than a {@link FieldType.HEADER1}.
         * We also group fields before the first header into this dummy header.
         */
        var firstHeaderIdx = 0 // Index of the first header in the sortedFormFields list
        // The dummy header is registered in all three stores, like a real header.
        if (forms.isFirstElementNotHeader1) {
            val dummyHeader1 = createDummyHeader1(forms)
            val headerMobileId = dummyHeader1.mobileFieldId
            formHeaderIds.add(headerMobileId)
            sortedForms.put(headerMobileId, forms)
            formHeaders.add(dummyHeader1)

            val formSectionFields = mutableListOf<FormField>()
            // Get all fields before the first header present in the list
            for (index in sortedFormFields.indices) {
                val formField = sortedFormFields[index]
                // When no HEADER1 exists, firstHeaderIdx stays 0, so the loop below walks every
                // field again and adds them to its initial model, which is never stored.
                if (FieldType.HEADER1.intValue == formField.type) {
                    firstHeaderIdx = index
                    break
                }
                formSectionFields.add(formField)
            }
            // Without a task mobile id no section model is stored for the dummy header
            val formSectionModel = taskMobileId?.let { taskId -> FormSectionModel(formSectionFields, headerMobileId, taskId) }
            formSectionModels?.put(headerMobileId, formSectionModel)
        }

        // Fields to group under their headers
        val headerFormFields = if (firstHeaderIdx == 0) sortedFormFields else sortedFormFields.subList(firstHeaderIdx, sortedFormFields.size)

        // Group each following field under the most recent header
        var formSectionModel = FormSectionModel()
        headerFormFields.forEach { formField ->
            if (FieldType.HEADER1.intValue == formField.type) {
                val headerMobileId = formField.mobileFieldId
                formHeaders.add(formField)
                sortedForms.put(headerMobileId, forms)

                // Without a task mobile id, the header gets the previous model, so fields after it
                // join that model.
                formSectionModel = taskMobileId?.let { taskId -> FormSectionModel(headerMobileId, taskId) } ?: formSectionModel
                formSectionModels!!.put(headerMobileId, formSectionModel)
            } else {
                // Relies on every model here having a non-null formFields list.
                formSectionModel.formFields!!.add(formField)
            }
        }
    }

    /**
     * Creates a dummy header for form that does not have one.
     * @param form The form to create the header for
     * @return header The dummy header
     */
    private fun createDummyHeader1(form: Form): FormField {
        val formTitle = form.title
        return FormField().apply {
            this.form = form
            // The id and templateFieldId both come from the form's formMobileId.
            id = form.formMobileId.toString()
            label = formTitle
            type = FieldType.HEADER1.intValue
            templateFieldId = form.formMobileId.toString()
            if (!form.fields.isNullOrEmpty() &&
                    formTitle != null) {
                // When the form has no fields or no title, mobileFieldId keeps the value FormField
                // gives it by default.
                mobileFieldId = FormUtil.generateDummyHeaderId(form, formTitle)
            }
            Logger.d(TAG, "Created dummy header for $formTitle form")
        }
    }

    private fun sortFields(fields: MutableList<FormField>) {
        // Orders by ascending sequence, using the difference of the two values as the comparison
        // result.
        Collections.sort(fields) { lhs, rhs -> lhs.sequence - rhs.sequence }
    }

    /**
     * Returns a map of templateFieldIds to the valueIds selected for their fields.
     * @param forms the forms to scan
     */
    fun createSelectedValueIdMap(forms: List<Form>): Map<String, String> {
        // When a templateFieldId appears in several forms, the later form's valueId overwrites the
        // earlier one.
        val map = HashMap<String, String>()
        for (form in forms) {
            for (field in form.fields!!) {
                // A selected value without a templateFieldId cannot be keyed, so it is logged and
                // skipped.
                if (field.refDataValue != null && field.templateFieldId == null) {
                    Logger.w(TAG, "templateFieldId of field ([label|id]) [${field.label}|${field.id}] is null.")
                    continue
                }
                // Only non-empty valueIds are added; blank selections are left out.
                if (field.refDataValue != null &&
                        field.refDataValue!!.valueId?.isNotEmpty() == true) {
                    map[field.templateFieldId!!] = field.refDataValue!!.valueId!!
                }
            }
        }
        return map
    }

    fun setTaskScreenUrl(url: String?) {
        this.taskScreenUrl = url
    }

    fun setTask(task: Task) {
        this.task = task
    }

    fun setFormEditable(formEditable: Boolean) {
        isFormEditable = formEditable
    }

    fun startEventListeners() {
        formLockingManager?.startEventListeners()
        refDataManager.startEventListeners()
    }

    fun stopEventListeners() {
        formLockingManager?.stopEventListeners()
        refDataManager.stopEventListeners()
    }

    val context: Context
        get() = activity

    /**
     * Runs off the main thread, so the ref data queries are filled while the pages are already
     * showing.
     */
    inner class PopulateRefDataQueryTask : AsyncTask<Form, Int, Long>() {
        private val TAG = PopulateRefDataQueryTask::class.java.simpleName

        /**
         * Creates RefDataQuery objects for the list and number fields of the given forms.
         * @param forms the forms of the task being loaded
         */
        private fun populateRefDataQuery(forms: List<Form>) {
            val taskFormRefUidTimer = DurationCalculator()
            val templateFieldRefDataValueIdMap = createSelectedValueIdMap(forms)

            // Blocks this background thread until every query is added; within a form, the LIST
            // and NUMBER fields with ref data run in parallel on the default dispatcher and are
            // all awaited before the next form starts.
            runBlocking {
                forms.forEach { form ->
                    form.fields?.filter {
                        (it.type == FieldType.LIST.intValue || it.type == FieldType.NUMBER.intValue) &&
                                it.templateFieldId != null &&
                                it.refData != null
                    }?.map { field ->
                        GlobalScope.async(Dispatchers.Default) {
                            val refDataQuery = refDataManager.createRefDataQuery(field, templateFieldRefDataValueIdMap)
                            val templateFieldId = field.templateFieldId
                            if (refDataQuery != null && templateFieldId != null) {
                                refDataManager.addRefDataQuery(refDataQuery, templateFieldId)
                            }
                        }
                    }?.map { it.await() }
                }
            }

            Logger.d("PerformanceLogger", "$TAG.populateRefDataQuery: ${taskFormRefUidTimer.end().formattedTime}")
        }

        override fun doInBackground(vararg params: Form): Long? {
            // The result is always null, and no post-execute step is defined.
            populateRefDataQuery(listOf(*params))

            return null
        }
    }

    companion object {
        private val TAG = FormPagerAdapter::class.java.simpleName
    }
}
