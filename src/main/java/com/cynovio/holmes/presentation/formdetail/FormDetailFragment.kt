/*
 * Shows one form section's fields as a list of widget models and sends the widgets' events to the
 * camera, a barcode scanner, a reference-data search screen, an image viewer or the add and delete
 * use cases. The caller builds the fragment with createFragment and must call init before
 * onCreate, because onCreate builds the widget models from the section, the locking manager and
 * the reference-data manager that init supplies. The list is bound to the RecyclerView only while
 * the page is visible. Activities started for a widget report back in onActivityResult through the
 * matching last* field. Field values are saved on every pause, and attachment changes trigger a
 * task sync.
 */
package com.cynovio.holmes.presentation.formdetail

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.camera.CameraWrapper
import com.cynovio.holmes.commons.camera.DefaultCameraAppWrapper
import com.cynovio.holmes.commons.extensions.collection.toList
import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.cynovio.holmes.commons.extensions.mvvm.addHandler
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.form.AddFieldsToFormUseCase
import com.cynovio.holmes.domain.usecase.form.DeleteFieldsFromFormUseCase
import com.cynovio.holmes.domain.usecase.form.SaveFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.task.SyncTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.SyncTrigger
import com.cynovio.holmes.domain.usecase.task.action.ExecuteTaskActionUseCaseResponse
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.FormFieldIndicator
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.presentation.formdetail.widget.BarcodeWidgetModel
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetFactory
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetModel
import com.cynovio.holmes.presentation.formdetail.widget.PhotoWidgetModel
import com.cynovio.holmes.presentation.formdetail.widget.RefDataWidgetModel
import com.cynovio.holmes.presentation.image.ImageViewerActivity
import com.cynovio.holmes.presentation.refdatasearch.RefDataSearchActivity
import com.cynovio.holmes.presentation.taskdetail.FormSaveSuccessEvent
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.cynovio.holmes.service.AttachmentService
import com.cynovio.holmes.service.PhotoService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.holmes.util.ToastManager

import android.support.v7.widget.DefaultItemAnimator

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * This Fragment displays Form Fields associated with a Task.
 */
class FormDetailFragment : Fragment() {

    /**
     * Shared bus. The fragment registers on it in onViewCreated and unregisters in onDestroyView,
     * and the same bus is passed to the widget factory and both managers.
     */
    private val eventBus = EventBusFactory.instance.eventBus

    var isVisibleToUser = false
        private set
    /**
     * Photo URIs keyed by field sequence. They fill the list that showImageViewerScreen hands to
     * the image viewer.
     */
    private val photoUris = SparseArray<String>()
    var adapter: FormPagerAdapter? = null
        private set
    /**
     * Captured from the activity in onCreate. The getContext override returns this field instead
     * of the framework value.
     */
    private var hostContext: Context? = null
    private var photoService: PhotoService? = null
    private var attachmentService: AttachmentService? = null
    /**
     * Lazy, so the injected data source is only fetched on first use.
     */
    private val sessionPreferences: SessionValuesDataSource by lazy { InjectionCore.provideSessionValuesDataSource() }
    private val settingsDataSource: SettingsDataSource
        get() = SettingsLocalDataSource.instance
    private var formWidgetsAdapter: FormWidgetsAdapter? = null
    /**
     * The widget models for this section. The adapter receives this same list, and copy or delete
     * of a header replaces it with a new list.
     */
    private var formWidgetModels: MutableList<FormWidgetModel> = ArrayList()
    /**
     * Inflated once and reused when the view is recreated, so the same widget views come back
     * after onDestroyView.
     */
    private var formDetailView: FrameLayout? = null
    private var statusLinearLayout: LinearLayout? = null
    private var statusTextView: TextView? = null
    private var permissionProvider: PermissionProvider? = null
    private var cameraWrapper: CameraWrapper? = null
    /**
     * Read through the pager adapter on each access, so it is null until init has supplied an
     * adapter.
     */
    private val formLookupValueHolder : FormPagerAdapter.FormLookupValueHolder?
        get() = adapter?.formLookupValueHolder

    /**
     * Widget waiting for a camera result. It is set before the activity starts and cleared once
     * onActivityResult handles the result.
     */
    private var lastPhotoModel: PhotoWidgetModel? = null
    /**
     * Widget waiting for a scan result. It is cleared on every scan result, whether OK, cancelled
     * or any other code.
     */
    private var lastFormBarcode: BarcodeWidgetModel? = null
    /**
     * Widget waiting for a reference-data pick. It is cleared only after an OK result that carries
     * data.
     */
    private var lastRefDataModel: RefDataWidgetModel? = null

    /**
     * Null when no host activity was present in onCreate, in which case syncTask logs nothing and
     * does no work.
     */
    private var saveTaskDeltaUseCase: UseCase<UseCaseRequest<SyncTaskUseCaseRequest>, UseCaseResponse<ExecuteTaskActionUseCaseResponse>>? = null

    private var refDataManager: RefDataManager? = null
    private var calculationManager: CalculationManager? = null
    private var rulesManager: RulesManager? = null
    private var lockingManager: FormLockingManager? = null

    private var formSectionModel: FormSectionModel? = null
    private var task: Task? = null
    private var form: Form? = null
    /**
     * Null when the fragment has no arguments. In that case onCreate builds no widgets.
     */
    private var isEditable: Boolean? = null
    private var taskScreenUrl: String? = null

    private val useCaseHandler = InjectionCore.provideUseCaseHandler()
    private val saveFormFieldsUseCase = InjectionCore.provideSaveFormFieldsUseCase()
    private val addFieldsToFormUseCase = InjectionCore.provideAddFieldsToFormUseCase()
    private val deleteFieldsFromFormUse = InjectionCore.provideDeleteFieldsFromFormUseCase()

    /**
     * Keeps the first URI stored for a sequence and never overwrites an existing entry.
     */
    private fun addToImageViewer(field: FormField) {
        field.attachment?.let { attachment ->
            val uri = getAttachmentUri(attachment)

            if (photoUris[field.sequence] == null) {
                photoUris.put(field.sequence, uri)
            }
        }
    }

    private fun addWidgetsToView() {
        formWidgetsAdapter?.widgetModels = formWidgetModels
    }

    /**
     * Asks the use case to copy this header's fields into the form. On success it rebuilds every
     * widget model of the section from the returned fields and reinitialises the managers. A
     * progress banner covers the list while the work runs.
     */
    private fun copyHeaderFields(headerField: FormField) {
        if (addFieldsToFormUseCase != null && formSectionModel != null) {

            showProgress(true, headerField.label, "Copying")
            addFieldsToFormUseCase?.let {
                val request = AddFieldsToFormUseCase.Request(form, headerField, formSectionModel?.formFields)

                val addFieldsCalculator = DurationCalculator(name = "AddFieldsToFormUseCase")

                // Runs asynchronously. Both callbacks log the duration and hide the progress
                // banner before doing anything else.
                useCaseHandler.execute(it, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<List<FormField>>> {

                    override fun onFailure(e: Exception) {
                        addFieldsCalculator.log((this@FormDetailFragment::class.simpleName ?: "").withTopic("copy_header"))
                        showProgress(false)
                        Logger.e(
                            (this@FormDetailFragment::class.simpleName ?: "").withTopic("copy_header"),
                            "Error encountered while copying header ${headerField.label} for task: ${task?.taskNumber}", e
                        )
                    }

                    override fun onSuccess(response: UseCaseResponse<List<FormField>>?) {
                        addFieldsCalculator.log((this@FormDetailFragment::class.simpleName ?: "").withTopic("copy_header"))
                        showProgress(false)

                        // These returns leave onSuccess. If any manager is missing, the returned
                        // fields are dropped after the banner has already been hidden.
                        response?.responseValue?.let { formFields ->
                            val screenUrl = taskScreenUrl
                            val editable = isEditable
                            val lockingManager = lockingManager ?: return
                            val refDataManager = refDataManager ?: return
                            val permissionProvider = permissionProvider ?: return

                            if (screenUrl != null && editable != null) {
                                val updatedFormWidgetModels = FormWidgetFactory.createFormWidgetModel(
                                    formFields, screenUrl, editable, lockingManager, refDataManager,
                                    formSectionModel?.headerId ?: -1, eventBus, permissionProvider
                                )

                                // The new list replaces the old one, and -1 stands in when the
                                // section has no header id.
                                formWidgetModels = updatedFormWidgetModels.toMutableList()

                                formSectionModel?.formFields = formFields.toMutableList()

                                formWidgetsAdapter?.widgetModels = formWidgetModels
                                initManagers(updatedFormWidgetModels)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Deletes a repeated header section only if another field in the form still has the same
     * templateFieldId. For example, a header that appears twice gives a count of 2 and is deleted,
     * while a single occurrence opens the cannot-delete dialog.
     */
    private fun deleteHeaderFields(headerField: FormField) {
        if (deleteFieldsFromFormUse == null) {
            return
        }
        val size = form?.fields?.let { fields -> fields.filter { field -> field.templateFieldId == headerField.templateFieldId } } ?: emptyList()

        if (size.size > 1) {

            showProgress(true, headerField.label, "Deleting")

            val request = DeleteFieldsFromFormUseCase.Request(form, headerField)

            useCaseHandler.execute(
                deleteFieldsFromFormUse!!, UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<List<FormField>>> {
                    override fun onFailure(e: Exception) {
                            showProgress(false)
                            Logger.e(TAG, "Error encountered while deleting header section ${headerField.label} for task ${task?.taskNumber}")
                    }

                    override fun onSuccess(response: UseCaseResponse<List<FormField>>?) {

                        showProgress(false)

                        val formFields = response?.responseValue

                        if (formFields != null) {
                            // updateWidgetModels only swaps the adapter's list, so the adapter is
                            // also told to redraw.
                            updateWidgetModels(formFields)
                            formWidgetsAdapter?.notifyDataSetChanged()
                        }
                    }
                })
        } else {
            showCannotDeleteHeaderDialog(headerField.label)
        }
    }

    /**
     * Uses the local file name when there is one. Otherwise it builds a server URL from the
     * session base URL and API_ATTACHMENT, with webPath put in place of {0}, or an empty string
     * when webPath is null.
     */
    private fun getAttachmentUri(attachment: TaskAttachment): String {
        return attachment.mobileFileName
            ?: NetworkUtil.formatUrl(sessionPreferences.baseUrl, API_ATTACHMENT, *arrayOf(attachment.webPath ?: ""))
    }

    /**
     * Receives every event from the widgets adapter, as registered in loadWidgetsToUI, and hands
     * each event type to its own handler.
     */
    private fun handleFormEvent(event: FormEvent) {
        when (event) {
            is FormEvent.TakePhoto -> takePhoto(event.photoWidgetModel)
            is FormEvent.ScanBarcode -> scanBarcode(event.barcodeWidgetModel)
            is FormEvent.AttachmentSaved -> onAttachmentSaved(event)
            is FormEvent.AttachmentDeleted -> onAttachmentRemoved(event)
            is FormEvent.OpenGallery -> showImageViewerScreen(event.photoUri)
            is FormEvent.SearchRefData -> searchRefData(event.refDtaWidgetModel, event.refDataQuery)
            is FormEvent.CopyHeaderFields -> copyHeaderFields(event.headerField)
            is FormEvent.DeleteHeaderFields -> deleteHeaderFields(event.headerField)
        }
    }

    /**
     * Sorts the section's fields by sequence in place, records the URI of each photo field that
     * has an attachment, and then appends the new widget models to formWidgetModels.
     */
    private fun initFormWidgets(screenUrl: String, editable: Boolean) {
        val viewCreationCalculator = DurationCalculator()

        val formFields = formSectionModel?.formFields

        if (formFields != null && formFields.size > 1) {
            formFields.sortBy { field -> field.sequence }
        }

        // Items with attachments is tracked
        formFields?.let { fields ->
            fields.filter { field -> field.type == FieldType.PHOTO.intValue }.forEach { field ->
                field.attachment?.let { attachment ->
                    photoUris.put(field.sequence, getAttachmentUri(attachment))
                }
            }
        }

        if (formFields == null) {
            Logger.e(TAG, "Empty form fields passed")
            return
        }
        // If init has not supplied the managers, or the permission provider is missing, no widgets
        // are created and nothing is logged.
        lockingManager?.let { lockingManager ->
            refDataManager?.let { refDataManager ->
                permissionProvider?.let { permissionProvider ->
                    val fieldModels = FormWidgetFactory.createFormWidgetModel(
                        formFields, screenUrl, editable, lockingManager, refDataManager,
                        formSectionModel?.headerId ?: -1, eventBus, permissionProvider
                    )

                    fieldModels.forEach { model -> formWidgetModels.add(model) }

                    Logger.d("PerformanceLogger",
                        "$TAG.initFormWidgets with size ${formFields.size}, completed in ${viewCreationCalculator.end().formattedTime}")
                }
            }
        }
    }

    /**
     * Must run before onCreate. It also creates the calculation and rules managers for this form
     * on the shared bus.
     */
    fun init(
        adapter: FormPagerAdapter, formSectionModel: FormSectionModel,
        refDataManager: RefDataManager, lockingManager: FormLockingManager, form: Form, task: Task?
    ) {
        this.adapter = adapter
        this.formSectionModel = formSectionModel
        this.refDataManager = refDataManager
        calculationManager = CalculationManager(form, eventBus)
        rulesManager = RulesManager(eventBus, form)
        this.lockingManager = lockingManager
        this.task = task
        this.form = form
    }


    /**
     * Runs on GlobalScope, so it does not block the caller and is not cancelled with the fragment.
     * The calculation manager is skipped when there is no task or the task is archived. The rules
     * manager always runs.
     */
    private fun initManagers(list: List<FormWidgetModel>) {
        GlobalScope.launch {
            task?.let { task -> if (!task.isArchive) calculationManager?.init(list) }
            rulesManager?.init(list)
        }
    }

    /**
     * Creates a new adapter on every call and binds it to the RecyclerView. It needs the
     * fragment's view to exist, because view!! throws when the view is null.
     */
    private fun loadWidgetsToUI() {
        val viewCreationCalculator = DurationCalculator()
        formWidgetsAdapter = FormWidgetsAdapter()
        formWidgetsAdapter?.event?.addHandler(this, ::handleFormEvent)
        view!!.findViewById<RecyclerView>(R.id.form_fields_recycler).run {
            layoutManager = LinearLayoutManager(context)
            adapter = formWidgetsAdapter
            itemAnimator = DefaultItemAnimator()
            setHasFixedSize(true)
        }
        addWidgetsToView()

        Logger.d("PerformanceLogger", "$TAG.onCreateView: ${viewCreationCalculator.end().formattedTime}")
    }

    /**
     * Handles three request codes. A camera result counts unless it was cancelled. A scan result
     * is applied only on OK with data. A reference-data result is applied only on OK with data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == CAMERA_PIC_REQUEST && resultCode != Activity.RESULT_CANCELED) {

            val photoUri = cameraWrapper?.getCameraResult()
            // The camera URI permissions are revoked before the path is passed to the widget.
            cameraWrapper?.revokeUriPermissions()

            // Capture Photo
            photoUri?.path?.let { path -> lastPhotoModel?.setPhotoUrl(path) }
            lastPhotoModel = null
        } else if (requestCode == SCAN_RESULT_CODE) {

            if (resultCode == Activity.RESULT_OK) {
                if (lastFormBarcode != null && data != null) {
                    // A missing SCAN_RESULT extra is stored as an empty value.
                    lastFormBarcode?.setValue(data.getStringExtra("SCAN_RESULT") ?: "")
                } else {
                    hostContext?.let { context -> ToastManager.showToast(context, R.string.form_barcode_scan_fail) }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Skips the toast when the fragment is no longer attached.
                if (!isAdded)
                    return

                hostContext?.let { context -> ToastManager.showToast(context, getString(R.string.toast_scan_canceled)) }
            }
            lastFormBarcode = null
        } else if (requestCode == RefDataManager.RC_REF_DATA_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
            refDataManager?.startEventListeners() // Search is initialized on a separate Activity
            val refDataItem = RefDataSearchActivity.getData(data)
            lastRefDataModel?.onItemValueClick(refDataItem?.id, refDataItem?.value)
            lastRefDataModel = null
        }
    }

    /**
     * The permission provider must exist before initFormWidgets runs, because widget creation
     * needs it. requireActivity throws if no activity is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val viewCreationCalculator = DurationCalculator()
        super.onCreate(savedInstanceState)
        hostContext = activity
        photoService = PhotoService()
        attachmentService = AttachmentService()
        permissionProvider = EasyPermissionProvider(requireActivity())
        cameraWrapper =  DefaultCameraAppWrapper(this)
        saveTaskDeltaUseCase = if (hostContext != null) InjectionCore.provideSyncTaskUseCase() else null

        val fragmentArgs = this.arguments
        isEditable = fragmentArgs?.getBoolean(FORM_FIELDS_ENABLED)
        taskScreenUrl = fragmentArgs?.getString(TASK_SCREEN_URL)

        // Widgets are built only when both arguments are present.
        taskScreenUrl?.let { screenUrl -> isEditable?.let { isEditable -> initFormWidgets(screenUrl, isEditable) } }

        Logger.d("PerformanceLogger", "$TAG.onCreate: ${viewCreationCalculator.end().formattedTime}")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (formDetailView == null) {
            formDetailView = inflater.inflate(R.layout.fragment_form_detail, container, false) as FrameLayout
        }

        statusLinearLayout = formDetailView?.findViewById(R.id.edit_header_status)
        statusTextView = formDetailView?.findViewById(R.id.text_header_progress)

        return formDetailView
    }

    /**
     * Undoes the registrations that onViewCreated makes, so they stay paired across view
     * recreation.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        eventBus.safeUnregister(this)
        calculationManager?.stopEventListeners()
        rulesManager?.stopEventListeners()
    }

    override fun onPause() {
        super.onPause()
        //Save the fields for later use.
        saveFormFields()
    }

    /**
     * Registers on the bus and starts the managers' listeners each time the view is created. The
     * list is bound now only if the page is already visible; otherwise setUserVisibleHint binds it
     * later.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        eventBus.register(this)
        calculationManager?.startEventListeners()
        rulesManager?.startEventListeners()
        if (userVisibleHint) { // Page is visible to the user.
            loadWidgetsToUI()
        }
        initManagers(formWidgetModels)
    }

    /**
     * Save the value of the fields.
     */
    fun saveFormFields() {

        // let with an early return leaves saveFormFields when no section is set.
        val formSectionValue = formSectionModel ?: let {
            Logger.w(TAG, "formSectionModel is null")
            return
        }

        val request = SaveFormFieldsUseCase.Request(formSectionValue)
        // Asynchronous. A failure is only logged, and the local model stays unchanged.
        useCaseHandler.execute(saveFormFieldsUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<FormSectionModel>> {
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error saving fields ", e)
            }

            override fun onSuccess(response: UseCaseResponse<FormSectionModel>?) {

                if (response == null) return
                // The saved model replaces the local one. If the response value is null, later
                // saves only log a warning.
                formSectionModel = response.responseValue

                // Only fields with a value are passed on, which keeps the value!! in
                // setFormLookupHolder from failing.
                formSectionModel?.formFields?.filter { field -> !field.value.isNullOrEmpty() }?.forEach { field -> setFormLookupHolder(field) }

                eventBus.post(FormSaveSuccessEvent())
            }

        })
    }

    /**
     * Copies a due date or a dispatch address from a field into the pager's lookup holder. An
     * address that cannot be parsed from JSON is logged and stored as null.
     */
    private fun setFormLookupHolder(field: FormField) {
        formLookupValueHolder?.let {
            if (FormFieldIndicator.DueDate.value == field.indicator) {
                it.dueDate = DateTimeUtil.parseDate(field.value!!)
            }
            if (FormFieldIndicator.DispatchAddress.value == field.indicator) {
                it.dispatchAdd = try {
                    GsonUtil.fromJson(field.value, AddressEntity::class.java, null)
                } catch (e: Exception) {
                    Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
                    null
                }
            }
        }
    }

    override fun getContext(): Context? {
        return hostContext
    }

    /**
     * Binds the widgets when a resumed page becomes visible. Before resume, onViewCreated does
     * this instead.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        if (isResumed && isVisibleToUser)
            loadWidgetsToUI()
    }

    private fun onAttachmentRemoved(evt: FormEvent.AttachmentDeleted) {
        val field = evt.formField
        photoUris.remove(field.sequence)
        syncTask(evt.trigger)
    }

    /**
     * Only a PhotoAttached trigger adds the photo to the viewer list, but every saved attachment
     * triggers a sync.
     */
    private fun onAttachmentSaved(evt: FormEvent.AttachmentSaved) {
        val field = evt.formField
        // Do nothing if there is no attachment
        field.attachment ?: return

        if (evt.trigger == SyncTrigger.PhotoAttached)
            addToImageViewer(field)

        syncTask(evt.trigger)
    }

    private fun requestPictureCamera(vararg perms: String) {
        // The rationale text is formatted with the app name.
        val message = String.format(getString(R.string.rationale_picture_camera), getString(R.string.app_name))
        permissionProvider?.requestPermissions(message, RC_PICTURE_CAMERA, *perms)
    }

    private fun requestPictureWriteExternal(vararg perms: String) {
        permissionProvider?.requestPermissions(getString(R.string.rationale_write_external_storage_attachment), RC_PICTURE_WRITE_EXTERNAL, *perms)
    }

    /**
     * Opens the preferred scanner through an explicit intent. When the scanner is missing, it
     * offers a dialog that opens the scanner's store page instead.
     */
    private fun scanBarcode(lastFormBarcode: BarcodeWidgetModel) {
        if (DeviceManager.isPreferredBarCodeScannerInstalled(hostContext!!)) {
            val intent = Intent("com.google.zxing.client.android.SCAN")
            intent.setPackage("com.google.zxing.client.android")
            // Stored before the activity starts so onActivityResult can reach the widget.
            this.lastFormBarcode = lastFormBarcode
            startActivityForResult(intent, SCAN_RESULT_CODE)
        } else {
            val onClickListener = DialogInterface.OnClickListener { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=com.google.zxing.client.android")
                startActivity(intent)
            }
            AlertManager.showOptionsDialog(hostContext!!, getString(R.string.toast_barcode_download_tittle), getString(R.string.toast_barcode_download_notif), onClickListener)
        }
    }

    private fun searchRefData(lastRefDataModel: RefDataWidgetModel, query: RefDataQuery) {
        this.lastRefDataModel = lastRefDataModel
        startActivityForResult(RefDataSearchActivity.createIntent(requireContext(), query), RefDataManager.RC_REF_DATA_SEARCH)
    }

    private fun showCannotDeleteHeaderDialog(headerName: String?) {
        if(isAdded && hostContext != null) {
            val content = AlertManager.Content().apply {
                type = AlertManager.Type.Error
                message = hostContext!!.getString(R.string.cannot_delete_header_section)
            }

            AlertManager.showCustomMessageDialog(hostContext!!, headerName, listOf(content)) { }
        }
    }

    /**
     * Passes the chosen photo together with every photo URI known to this section.
     */
    private fun showImageViewerScreen(photoUri: String) {
        val uriList = ArrayList(photoUris.toList())
        startActivity(ImageViewerActivity.createIntent(hostContext!!, photoUri, uriList))
    }

    /**
     * Hides the field list while the status banner shows and restores it afterwards. The banner
     * text changes only when both the header name and the action are given. Visibility is set both
     * before and after the fade.
     */
    private fun showProgress(show: Boolean, headerName : String? = null, headerFieldMsg: String? = null) {
        if (!isAdded)
            return

        val formFieldRv = view!!.findViewById<RecyclerView>(R.id.form_fields_recycler)
        formFieldRv.setDisplayed(!show)

        if (headerName != null && headerFieldMsg != null) {
            statusTextView?.text = "$headerFieldMsg fields from Header: $headerName"
        }

        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        statusLinearLayout?.visibility = if (show) View.VISIBLE else View.GONE
        statusLinearLayout?.animate()
            ?.setDuration(shortAnimTime.toLong())
            ?.alpha((if (show) 1 else 0).toFloat())
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    statusLinearLayout?.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }

    /**
     * Syncs the task delta only when a task is set and the session supports delta sync. Success is
     * logged only when the response carries a value.
     */
    private fun syncTask(trigger: SyncTrigger) {
        Logger.d((FormDetailFragment::class.simpleName ?: "").withTopic("task_sync"), "Save task delta triggered by ${trigger.stringValue} ")

        if (task != null && sessionPreferences.supportsDeltaSync) {
            val request = SyncTaskUseCaseRequest(task = task, syncTrigger = trigger, taskScreenId = sessionPreferences.taskScreenId)

            saveTaskDeltaUseCase?.run {
                useCaseHandler.execute(
                    this, UseCaseRequest(request),
                    { response: UseCaseResponse<ExecuteTaskActionUseCaseResponse>? ->
                        response?.responseValue?.run {
                            task?.let {
                                Logger.d((this@FormDetailFragment::class.simpleName ?: "").withTopic("task_sync"), "Task changes saved successfully. Trigger:${trigger.stringValue}")
                            }
                        }
                    },
                    { Logger.e((this@FormDetailFragment::class.simpleName ?: "").withTopic("task_sync"), "Error saving task changes. Trigger:${trigger.stringValue}") }
                )
            }

        } else {
            Logger.d((FormDetailFragment::class.simpleName ?: "").withTopic("task_sync"), "Delta sync is not supported.")
        }
    }

    /**
     * Collects the missing permissions, and storage is only needed when photos are saved to the
     * gallery. With none missing, capture starts at once. For example, with gallery saving on and
     * both permissions missing, the list is [WRITE_EXTERNAL_STORAGE, CAMERA] and the camera
     * rationale is shown.
     */
    private fun takePhoto(lastPhotoModel: PhotoWidgetModel) {

        // Stored first, so the widget still gets the camera result after a permission request.
        this.lastPhotoModel = lastPhotoModel
        val perms = ArrayList<String>()

        if (settingsDataSource.isSavePhotoToGallery) {
            if (!permissionProvider!!.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        if (!permissionProvider!!.hasPermission(Manifest.permission.CAMERA)) {
            perms.add(Manifest.permission.CAMERA)
        }

        val permissionList = perms.toTypedArray()
        if (perms.isEmpty()) {
            cameraWrapper?.startImageCapture(requireContext(), CAMERA_PIC_REQUEST, getString(R.string.file_provider_authority))
        } else {
            if (perms.contains(Manifest.permission.CAMERA)) {
                requestPictureCamera(*permissionList)
            } else {
                requestPictureWriteExternal(*permissionList)
            }
        }
    }

    /**
     * Updates widget models and UI after deleting header section by removing repeated fields that are no longer existing.
     *
     * @param updatedFormFields   form fields that have no repeated fields
     */
    private fun updateWidgetModels(updatedFormFields: List<FormField>) {

        // Keeps the adapter's models whose mobileFieldId is still present and numbers uiPosition
        // from 0. For example, if five models lose positions 2 and 3, the three that remain become
        // 0, 1 and 2.
        val newWidgetModels = mutableListOf<FormWidgetModel>()

        val updatedFormFieldsMobileIds = updatedFormFields.map(FormField::mobileFieldId)

        formWidgetsAdapter?.widgetModels?.forEach { widgetModel ->
            if (widgetModel.mobileFieldId !in updatedFormFieldsMobileIds) return@forEach

            widgetModel.uiPosition = newWidgetModels.size
            newWidgetModels.add(widgetModel)
        }

        formWidgetModels = newWidgetModels

        formWidgetsAdapter?.widgetModels = newWidgetModels
        initManagers(newWidgetModels)
    }

    companion object {
        /**
         * Creates this fragment.
         * The parameters can be accessed through a call to getArguments
         */
        fun createFragment(isEditable: Boolean, taskScreenUrl: String): FormDetailFragment {
            val fragment = FormDetailFragment()
            val args = Bundle()
            args.putString(TASK_SCREEN_URL, taskScreenUrl)
            args.putBoolean(FORM_FIELDS_ENABLED, isEditable)
            fragment.arguments = args
            return fragment
        }

        /**
         * Argument keys read back in onCreate.
         */
        const val FORM_FIELDS_ENABLED = "com.cynovio.holmes.FORM_FIELDS_ENABLED"
        const val TASK_SCREEN_URL = "com.cynovio.holmes.TASK_SCREEN_URL"
        private val TAG = FormDetailFragment::class.java.simpleName
        /**
         * Path template used by getAttachmentUri. The {0} is filled with the attachment's webPath.
         */
        private const val API_ATTACHMENT = "/api/attachment/{0}"
        /**
         * Request codes passed with permission requests. The camera code is used when the camera
         * permission is missing.
         */
        private const val RC_PICTURE_CAMERA = 300
        private const val RC_PICTURE_WRITE_EXTERNAL = 301
        /**
         * Request codes matched in onActivityResult.
         */
        private const val CAMERA_PIC_REQUEST = 1126
        private const val SCAN_RESULT_CODE = 1127

        //Header action strings
        private const val COPY_HEADER_ACTION = "Copying"
        private const val DELETE_HEADER_ACTION = "Deleting"
    }
}
