/*
 * Builds a new Task for a task screen and a service type, then saves it, through a chain of nested
 * asynchronous callbacks. executeUseCase loads the screen, and createTask fills in the core fields
 * and location before loading the service type. loadForms then builds one Form per distinct
 * template through mapForm, and mapField copies each template field along with per-screen
 * required, disabled and hidden lists for the service type's group. Once display text and validity
 * are set, saveTaskToDb hands the task to CreateCallback, which reports the result to
 * useCaseCallback. Data source failures along the chain are forwarded to
 * useCaseCallback.onFailure.
 */
package com.cynovio.holmes.domain.usecase.task.create.v2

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
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Holds only injected collaborators and no per-request fields; each request's Task lives in locals
 * captured by the nested callbacks.
 */
class CreateTaskUseCase(
        private val taskDataSource: TaskDataSource,
        private val serviceTypeDataSource: ServiceTypeDataSource,
        private val templateDataSource: TemplateDataSource,
        private val taskScreenDataSource: TaskScreenDataSource,
        private val taskDetailSessionDataSource: TaskDetailSessionDataSource,
        private val sessionDataSource: SessionValuesDataSource,
        private val remoteConfigDataSource: RemoteConfigDataSource,
        private val taskValidator: TaskValidator
) :
        UseCase<UseCaseRequest<CreateTaskUseCaseRequest>, UseCaseResponse<CreateTaskUseCaseResponse>>() {


    /**
     * The stopwatch is logged once createTask returns, so the logged duration covers the work done
     * before that call returns.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<CreateTaskUseCaseRequest>) {
        val stopWatch = DurationCalculator()
        val taskScreen = requestValues.requestValue.taskScreen
        val serviceTypeId = requestValues.requestValue.serviceTypeId
        taskScreenDataSource.findById(taskScreen, object : LoadDataCallback<TaskScreen> {
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)

            }

            override fun onSuccess(data: TaskScreen?) {
                // Rejecting a null or empty created list here is what keeps created!! and
                // created[0] in createTask from throwing.
                if (data == null || data.created.isNullOrEmpty()) {
                    useCaseCallback?.onFailure(Exception("Unable to create task. Task screen with id $taskScreen not found."))
                    return
                }
                createTask(data, serviceTypeId)
                Logger.d("PerformanceLogger", "%s.%s Completed in: %dms", TAG, "executeUseCase()", stopWatch.end().getDurationInMillis())
            }
        })
    }

    /**
     * Builds the task in memory with a random objectId and the current creation date, then fills
     * in service-type data inside the service type callback.
     */
    private fun createTask(taskScreen: TaskScreen, serviceTypeId: String) {
        val task = Task()
        task.objectId = UUID.randomUUID().toString()
        task.updateDateCreated(Date())
        task.priority = TaskPriority.NormalPriority.intValue
        task.remarks = ArrayList()

        val createdValues = taskScreen.created!!
        // The first entry of the screen's created list becomes the initial task status; the check
        // in executeUseCase guarantees it exists.
        task.taskStatus = createdValues[0]
        task.syncStatus = Task.SyncStatus.OnHold
        val taskMaxAge = remoteConfigDataSource.locationMaxAgeInMillis

        // The maximum location age comes from remote config; when getCurrentLocation returns null,
        // capturedMobileLocation is left unset.
        val location = sessionDataSource.getCurrentLocation(taskMaxAge)

        location?.let {
            val addressEntity = AddressEntity(it.latitude, it.longitude)
            addressEntity.accuracy = it.accuracy
            addressEntity.timestamp = Date(it.time)
            task.capturedMobileLocation = addressEntity
        }
        serviceTypeDataSource.findById(serviceTypeId, object : LoadDataCallback<ServiceType> {
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(data: ServiceType?) {
                if (data == null) {
                    useCaseCallback?.onFailure(Exception("Unable to set forms for task ${task.taskNumber}. Task creation failed."))
                    return
                }
                task.serviceTypeId = serviceTypeId
                val currentDate = Date()
                task.lastModifiedDate = DateTimeUtil.toWebUiDateFormat(currentDate)
                // For example, a service type named Repair and a dateCreatedIdentifier of X give a
                // taskNumber of Repair-X.
                task.taskNumber = data.name + "-" + task.dateCreatedIdentifier
                // loadForms attaches the forms to this same task object and passes it back as
                // loadedTask.
                loadForms(task, data, object : LoadDataCallback<Task> {
                    override fun onSuccess(loadedTask: Task?) {
                        // A null result ends the chain here without calling useCaseCallback.
                        if (loadedTask == null) {
                            return
                        }


                        // Display text is built only after loadForms has attached the forms to the
                        // task.
                        task.displayText = DisplayTextBuilder(task, serviceType = data).build().toString()

                        // Validation runs only when the screen has a URL, and otherwise isValid
                        // keeps Task's default. The validator gets a one-element list, and the
                        // task is valid exactly when no form fields are reported missing.
                        taskScreen.url?.let { url ->
                            val taskMap = listOf(task)
                            val result = this@CreateTaskUseCase.taskValidator
                                    .validate(taskScreen.taskType, url, taskMap)
                            task.isValid = result.missingFormFields.isEmpty()
                        }

                        saveTaskToDb(loadedTask)
                    }

                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(e)

                    }

                })
            }
        })
    }

    /**
     * CreateCallback turns the data source result into the use case response or failure.
     */
    private fun saveTaskToDb(task: Task) {
        taskDataSource.createTask(task, CreateCallback())
    }

    /**
     * Duplicate templates are dropped through a HashSet using Template equality. Because set
     * iteration order is unspecified, the forms are sorted with FormComparator before being
     * attached to the task.
     */
    internal fun loadForms(task: Task, serviceType: ServiceType, callback: LoadDataCallback<Task>) {
        val stopWatch = DurationCalculator()
        val serviceTypeId = serviceType.id
        templateDataSource.findTemplates(serviceTypeId, object : LoadDataCallback<List<Template>> {
            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }

            override fun onSuccess(data: List<Template>?) {
                if (data == null) {
                    callback.onFailure(Exception("No template found for service type $serviceTypeId. Task creation not performed."))
                    return
                }
                val set = HashSet<Template>()
                set.addAll(data)
                // Holds the last failure reported by mapForm. It is checked right after the loop,
                // so only failures reported before then abort the load.
                var formsException: Exception? = null
                val forms = ArrayList<Form>()
                for (template in set) {
                    mapForm(template, serviceType, object : LoadDataCallback<Form> {
                        override fun onFailure(e: Exception) {
                            formsException = e
                        }

                        override fun onSuccess(data: Form?) {
                            // Overwrites the createdDate that mapForm set with the time at which
                            // this callback runs.
                            val datetime = Calendar.getInstance()
                            data?.createdDate = datetime.time
                            data?.let {
                                forms.add(it)
                            }
                        }
                    })
                }
                // A single failed template aborts the whole load, and the forms already mapped are
                // discarded.
                if (formsException != null) {
                    callback.onFailure(Exception("One or more template failed to load for service type $serviceTypeId. Task creation not performed.", formsException))
                    return
                }
                Collections.sort(forms, FormComparator())

                task.forms = forms
                Logger.d("PerformanceLogger", "$TAG.loadForms: ${stopWatch.end().getDurationInMillis()}")
                callback.onSuccess(task)
            }
        })
    }

    /**
     * Creates a Form with a fresh objectId whose created and modified dates are the same instant,
     * then fills in its fields synchronously and reports it through callback.onSuccess at the end.
     */
    internal fun mapForm(template: Template, serviceType: ServiceType, callback: LoadDataCallback<Form>) {
        val currentDate = Date()
        val form = Form()
        form.objectId = UUID.randomUUID().toString()
        form.title = template.title
        form.templateId = template.id
        form.createdDate = currentDate
        form.lastModifiedDate = currentDate
        val serviceTypeId = serviceType.id
        // Sequence and repeatable flag come from the service type's entry for this template
        templateDataSource.findServiceTypeTemplateInfoByServiceTypeId(serviceTypeId, object : LoadDataCallback<List<ServiceTypeTemplateInfo>> {
            // The first info entry whose template title matches wins; with no match, sequence and
            // repeatable keep the Form defaults.
            override fun onSuccess(data: List<ServiceTypeTemplateInfo>?) {
                val info = data?.firstOrNull { it.template?.title == template.title }
                if (info != null) {
                    form.sequence = info.sequence
                    form.repeatable = info.repeatable
                }
            }

            // A failed lookup calls callback.onFailure, and callback.onSuccess still runs at the
            // end of this method.
            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }
        })


        // template.fields must be non-null here. Each field is mapped on Dispatchers.Default while
        // runBlocking blocks the calling thread until every result is awaited. Awaiting in list
        // order keeps formFields in template field order, and an exception thrown by mapField is
        // rethrown by await.
        val templateFields = template.fields!!
        val formFields = ArrayList<FormField>(templateFields.size)

        runBlocking {
            formFields.addAll(templateFields.map {
                GlobalScope.async(Dispatchers.Default) {
                    mapField(serviceType, it)
                }
            }.map { it.await() })
        }

        form.fields = formFields

        callback.onSuccess(form)
    }

    /**
     * Copies a template field into a new FormField with a fresh objectId and turns the per-group
     * screen settings into screen URL lists.
     */
    internal fun mapField(serviceType: ServiceType, templateField: TemplateField): FormField {
        val formField = FormField()
        formField.objectId = FormField.newObjectId()

        formField.type = templateField.type
        formField.fieldId = templateField.fieldId
        formField.templateFieldId = templateField.id
        formField.label = templateField.label
        formField.helpText = templateField.helpText
        formField.isSpan2Columns = (templateField.isSpan2Columns)
        formField.sequence = templateField.sequence
        formField.indicator = (templateField.indicator)
        formField.lockFieldType = templateField.lockFieldType
        formField.maxRenderSizeRatio = templateField.maxRenderSizeRatio
        // Options with a null value are dropped, and each remaining option becomes a new Option
        // that carries only its value.
        formField.options = templateField.options?.filter { it.value != null }?.map { Option(value = it.value!!) }
        formField.refData = templateField.refData
        formField.weight = templateField.weight
        formField.decimalPlaces = templateField.decimalPlaces
        formField.rounding = templateField.rounding
        formField.formula = templateField.formula
        formField.value = templateField.value
        val required = ArrayList<String>()
        val disabled = ArrayList<String>()
        val hidden = ArrayList<String>()
        val screenSettings = templateField.screenSettings
        // Only group settings whose serviceGroupId equals the service type's group id count; when
        // the group is null, only settings with a null serviceGroupId match. A screen URL joins a
        // list when any matching setting has that flag, so one matching setting that is disabled
        // and another that is required put the URL in both disabled and required. screenUrl!!
        // throws if a flagged setting has no URL.
        for (setting in screenSettings) {
            val groupSettings = setting.groupSettings
            val groupSetting = groupSettings.filter {
                it.serviceGroupId == serviceType.group?.id
            }
            if (groupSetting.any { it.isDisabled }) {
                disabled.add(setting.screenUrl!!)
            }
            if (groupSetting.any { it.isRequired }) {
                required.add(setting.screenUrl!!)
            }
            if (groupSetting.any { it.isHidden }) {
                hidden.add(setting.screenUrl!!)
            }
        }
        formField.required = required.toTypedArray()
        formField.disabled = disabled.toTypedArray()
        formField.hidden = hidden.toTypedArray()

        val metadata = templateField.metadata
        formField.otp = templateField.otp
        formField.metadata = (metadata)
        formField.mappedUserExtraFieldConfigId = (templateField.mappedUserExtraFieldConfigId)
        // A field is visible only when its metadata has no rules; with null metadata, isVisible is
        // left unchanged.
        if (metadata != null) {
            formField.isVisible = metadata.rules.isEmpty()
        }
        return formField
    }

    /**
     * Completes the use case after the data source stores the task, wrapping any storage error
     * with a fixed message.
     */
    inner class CreateCallback : LoadDataCallback<Task> {
        override fun onFailure(e: Exception) {
            useCaseCallback?.onFailure(Exception("Error occurred while creating or loading task", e))
        }

        override fun onSuccess(data: Task?) {
            if (data != null) {
                val forms = data.forms
                if (forms != null) {
                    // Replaces the forms with a new ArrayList holding the same elements before the
                    // task is returned in the response.
                    data.forms = ArrayList(forms)
                }
                // Records the new task's mobileTaskId as lastNewTaskId in the task detail session.
                taskDetailSessionDataSource.lastNewTaskId = data.mobileTaskId
                val createTaskUseCaseResponse = CreateTaskUseCaseResponse(data)
                useCaseCallback?.onSuccess(UseCaseResponse(createTaskUseCaseResponse))
            } else {
                useCaseCallback?.onFailure(Exception("Cannot create or find task"))
            }
        }
    }

    companion object {
        /**
         * Used as the prefix in the PerformanceLogger messages from executeUseCase and loadForms.
         */
        val TAG: String = CreateTaskUseCase::class.java.simpleName
    }
}
