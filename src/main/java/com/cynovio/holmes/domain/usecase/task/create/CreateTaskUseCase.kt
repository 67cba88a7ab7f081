/*
 * Builds a new task from a task screen and a service type, gives it forms mapped from the service
 * type's templates, and saves it. Control runs as a chain of callbacks. executeUseCase loads the
 * screen, and createTask sets up the task and loads the service type. loadForms fetches the
 * templates and calls mapForm for each one, and mapForm calls mapField for each template field.
 * The finished task goes to saveTaskToDb, whose CreateCallback reports the result to
 * useCaseCallback. Failures from the data sources are passed on to useCaseCallback.onFailure, some
 * wrapped with a message.
 */
package com.cynovio.holmes.domain.usecase.task.create

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCaseResponse
import com.cynovio.holmes.domain.usecase.task.DisplayTextBuilder
import com.cynovio.holmes.model.repo.Option
import com.cynovio.holmes.model.TaskPriority
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.model.repo.TemplateField
import com.cynovio.holmes.presentation.FormComparator
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.validator.TaskValidator
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.UUID

/**
 * Takes the ids of a task screen and a service type in the request and answers with the created
 * task. The validator is internal, so code in the same module can reach it.
 */
class CreateTaskUseCase(
    private val sessionDataSource: SessionValuesDataSource,
    private val remoteConfigDataSource: RemoteConfigDataSource,
    private val taskDataSource: TaskDataSource,
    private val serviceTypeDataSource: ServiceTypeDataSource,
    private val templateDataSource: TemplateDataSource,
    private val taskScreenDataSource: TaskScreenDataSource,
    private val taskDetailSessionDataSource: TaskDetailSessionDataSource,
    internal val taskValidator: TaskValidator
) : UseCase<UseCaseRequest<CreateTaskUseCaseRequest>, UseCaseResponse<CreateTaskUseCaseResponse>>() {

    companion object {
        /**
         * Used as the log tag and as the prefix of the performance log lines.
         */
        val TAG = CreateTaskUseCase::class.java.simpleName + "Legacy"
    }

    /**
     * Measures time only from here until createTask returns. Work still running in later callbacks
     * is not counted in that figure.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<CreateTaskUseCaseRequest>) {
        val calc = DurationCalculator()
        val taskScreenId = requestValues.requestValue.taskScreen
        val serviceTypeId = requestValues.requestValue.serviceTypeId
        taskScreenDataSource.findById(taskScreenId, object : LoadDataCallback<TaskScreen> {
            override fun onSuccess(data: TaskScreen?) {
                // A screen with no created statuses is rejected here, because createTask reads the
                // first entry of created without another check.
                if (data == null || data.created.isNullOrEmpty()) {
                    useCaseCallback?.onFailure(Exception("Unable to create task. Task screen with id $taskScreenId not found."))
                } else {
                    createTask(data, serviceTypeId)
                    Logger.d("PerformanceLogger", "$TAG.executeUseCase() Completed in: ${calc.end().getFormattedTime()}")
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }


    /**
     * Fills the fields that do not depend on the service type right away. Everything after that
     * happens inside the service type lookup callback.
     */
    private fun createTask(screen: TaskScreen, serviceTypeId: String) {
        val newTask = Task()

        // A random UUID string becomes the object id, so each run creates a distinct task.
        newTask.objectId = UUID.randomUUID().toString()
        newTask.updateDateCreated(Date())
        newTask.priority = TaskPriority.NormalPriority.intValue
        newTask.remarks = ArrayList()
        // The initial status is the first entry of the screen's created list, which executeUseCase
        // has checked is non-empty.
        newTask.taskStatus = screen.created!![0]

        // New tasks start as OnHold rather than queued for sync.
        newTask.syncStatus = Task.SyncStatus.OnHold
        // A location is attached only when the session has one within the max age from remote
        // config. Otherwise capturedMobileLocation stays unset.
        val location = sessionDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
        if (location != null) {
            val capturedMobileLocation = AddressEntity(location.latitude, location.longitude)
            capturedMobileLocation.accuracy = location.accuracy
            capturedMobileLocation.timestamp = Date(location.time)
            newTask.capturedMobileLocation = capturedMobileLocation
        }

        serviceTypeDataSource.findById(serviceTypeId, object : LoadDataCallback<ServiceType> {
            override fun onSuccess(data: ServiceType?) {
                // start of checking && loading service type
                if (data != null) {
                    newTask.serviceTypeId = serviceTypeId
                    newTask.lastModifiedDate = DateTimeUtil.toWebUiDateFormat(Date())
                    // For a service type named "Repair" this gives "Repair-" followed by the
                    // task's dateCreatedIdentifier.
                    newTask.taskNumber = data.name + "-" + newTask.dateCreatedIdentifier

                    // start of checking && loading forms
                    loadForms(screen, newTask, data, object : LoadDataCallback<Task> {
                        override fun onSuccess(task: Task?) {
                            if (task != null) {
                                // start of mapping && saving task
                                newTask.displayText = DisplayTextBuilder(newTask, data).build().toString()

                                if (screen.url != null) {
                                    // Validation runs only when the screen has a url. isValid
                                    // becomes true exactly when the result lists no missing form
                                    // fields.
                                    val taskValidationResult = taskValidator.validate(screen.taskType, screen.url!!, listOf(newTask))
                                    newTask.isValid = taskValidationResult.missingFormFields.isEmpty()
                                }

                                // loadForms passes back the same object it was given, so this
                                // saves newTask with its display text and validity set.
                                saveTaskToDb(task)
                                // end of mapping && saving task
                            }
                        }

                        override fun onFailure(e: Exception) {
                            useCaseCallback?.onFailure(e)
                        }
                    })
                    // end of checking && loading forms
                } else {
                    // A null service type stops creation before any forms are loaded.
                    useCaseCallback?.onFailure(Exception("Unable to set forms for task ${newTask.toLogString()}. Task creation failed."))
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
        // end of checking && loading service type
    }

    /**
     * Does nothing, and never calls the callback, when the service type has no id.
     */
    internal fun loadForms(screen: TaskScreen, task: Task, serviceType: ServiceType, callback: LoadDataCallback<Task>) {
        val calc = DurationCalculator()
        serviceType.id?.let { id ->
            templateDataSource.findTemplates(id, object : LoadDataCallback<List<Template>> {
                override fun onSuccess(data: List<Template>?) {
                    if (data != null) {
                        // The HashSet drops templates that are equal under Template's equals and
                        // hashCode, and it does not keep order. The sort below decides the final
                        // form order.
                        val templateList = HashSet<Template>()
                        templateList.addAll(data)
                        val forms = mutableListOf<Form>()
                        // Only the last failure reported during the loop is kept. Any failure
                        // still aborts the whole creation.
                        var error: Exception? = null
                        // mapForm calls onSuccess before it returns, so every mapped form is in
                        // the forms list by the time this loop ends.
                        templateList.forEach { template ->
                            mapForm(screen, template, serviceType, object : LoadDataCallback<Form> {
                                override fun onSuccess(dataForm: Form?) {
                                    if (dataForm != null) {
                                        // Replaces the createdDate that mapForm set with the time
                                        // the form is collected.
                                        dataForm.createdDate = Calendar.getInstance().time
                                        forms.add(dataForm)
                                    }
                                }

                                override fun onFailure(e: Exception) {
                                    error = e
                                }
                            })
                        }
                        error?.let {
                            callback.onFailure(Exception("One or more template failed to load for service type ${serviceType.id}. Task creation not performed.", it))
                            return
                        }
                        // The order of forms on the task comes only from FormComparator.
                        Collections.sort(forms, FormComparator())
                        task.forms = forms

                        Logger.d("PerformanceLogger", "$TAG.loadForms: ${calc.end().getFormattedTime()}")
                        callback.onSuccess(task)
                    } else {
                        // A null list fails here. An empty list passes and leaves the task with no
                        // forms.
                        callback.onFailure(Exception("No template found for service type ${serviceType.id}. Task creation not performed."))
                    }
                }

                override fun onFailure(e: Exception) {
                    callback.onFailure(e)
                }
            })
        }
    }

    /**
     * Copies a template field into a form field. The required, disabled and hidden arrays are
     * built only from the screen settings that apply to this screen and service group.
     */
    private fun mapField(screen: TaskScreen, serviceType: ServiceType, templateField: TemplateField): FormField {
        return FormField().apply {
            type = templateField.type
            fieldId = templateField.fieldId
            templateFieldId = templateField.id
            label = templateField.label
            helpText = templateField.helpText
            isSpan2Columns = templateField.isSpan2Columns
            sequence = templateField.sequence
            indicator = templateField.indicator
            lockFieldType = templateField.lockFieldType
            maxRenderSizeRatio = templateField.maxRenderSizeRatio
            // Options whose value is null are dropped, so the values [a, null, b] give two
            // options.
            options = templateField.options?.filter { it.value != null }?.map { Option(it.value!!) }
            refData = templateField.refData
            weight = templateField.weight
            decimalPlaces = templateField.decimalPlaces
            rounding = templateField.rounding
            formula = templateField.formula
            value = templateField.value

            val required = mutableListOf<String>()
            val disabled = mutableListOf<String>()
            val hidden = mutableListOf<String>()

            // Only settings whose url equals the current screen's url count. A null url never
            // matches.
            templateField.screenSettings.forEach { screenSetting ->
                if (screen.url == screenSetting.screenUrl && screenSetting.screenUrl != null) {
                    // Keeps the group settings for the service type's group. When the group or its
                    // id is null, this matches settings whose serviceGroupId is null.
                    val groupSettings = screenSetting.groupSettings.filter { it.serviceGroupId == serviceType.group?.id }
                    // The url is added once per matching screen setting. Two matching settings
                    // with the same url that are both disabled therefore add it twice.
                    if (groupSettings.any { it.isDisabled }) disabled.add(screenSetting.screenUrl!!)
                    if (groupSettings.any { it.isRequired }) required.add(screenSetting.screenUrl!!)
                    if (groupSettings.any { it.isHidden }) hidden.add(screenSetting.screenUrl!!)
                }
            }

            // The this@apply qualifier is needed because the local lists have the same names as
            // the FormField properties.
            this@apply.required = required.toTypedArray()
            this@apply.disabled = disabled.toTypedArray()
            this@apply.hidden = hidden.toTypedArray()

            otp = templateField.otp
            metadata = templateField.metadata
            columnSpan = templateField.columnSpan
            mappedUserExtraFieldConfigId = templateField.mappedUserExtraFieldConfigId
        }
    }

    internal fun mapForm(screen: TaskScreen, template: Template, serviceType: ServiceType, callback: LoadDataCallback<Form>) {
        // One timestamp is used for both dates, so a new form starts with createdDate equal to
        // lastModifiedDate.
        val now = Date()

        val form = Form().apply {
            title = template.title
            templateId = template.id
            createdDate = now
            lastModifiedDate = now
        }

        // Looks up this template's sequence. The first info whose template title equals this
        // template's title wins, and with no match form.sequence stays as Form sets it.
        templateDataSource.findServiceTypeTemplateInfoByServiceTypeId(serviceType.id, object : LoadDataCallback<List<ServiceTypeTemplateInfo>> {
            override fun onSuccess(data: List<ServiceTypeTemplateInfo>?) {
                val serviceTypeTemplate = data?.firstOrNull { x -> x.template?.title == template.title }
                serviceTypeTemplate?.let { form.sequence = it.sequence }
            }

            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }
        })

        // Templates must carry a field list, or this throws.
        val templateFields = template.fields!!
        val fields = ArrayList<FormField>(templateFields.size)
        // If mapping any field throws, map fails before addAll runs. The error is logged and the
        // form keeps an empty field list instead of failing.
        try {
            fields.addAll(templateFields.map {
                mapField(screen, serviceType, it)
            })
        } catch (e: Exception) {
            Logger.e(TAG, "Error on adding template fields :", e)
        }

        form.fields = fields
        // Called on the caller's thread before mapForm returns. loadForms depends on this when it
        // reads the collected forms.
        callback.onSuccess(form)
    }

    /**
     * The result reaches the use case's callback through CreateCallback.
     */
    internal fun saveTaskToDb(task: Task) {
        taskDataSource.createTask(task, CreateCallback())
    }


    /**
     * Declared inner so it can reach useCaseCallback of the enclosing use case.
     */
    inner class CreateCallback : LoadDataCallback<Task> {
        override fun onSuccess(observable: Task?) {
            if (observable != null) {
                // Replaces the forms with a new ArrayList holding the same forms.
                observable.forms?.let { observable.forms = ArrayList(it) }

                // Stores the mobile task id of the created task in the task detail session as the
                // last new task id.
                taskDetailSessionDataSource.lastNewTaskId = observable.mobileTaskId

                val response = CreateTaskUseCaseResponse(observable)
                Logger.i(TAG, "Created task ${observable.toLogString()}")
                useCaseCallback?.onSuccess(UseCaseResponse(response))
            } else {
                useCaseCallback?.onFailure(Exception("Cannot create or find task"))
            }

        }

        override fun onFailure(e: Exception) {
            // Wraps the data source error so the cause stays attached to the message.
            useCaseCallback?.onFailure(Exception("Error occurred while creating or loading task", e))
        }
    }

}
