/*
 * Shows one task's detail screen: a header with the task's number, text, status badge, icons and
 * navigation button, links into its form sections, a media grid and a document list of
 * attachments, and an options menu of attachment and task actions. The fragment is a passive view
 * for two presenters. TaskDetailContract.Presenter gets task, action, form and menu events, and
 * TaskAttachmentContract.Presenter gets attachment events. onCreateView builds the adapters and
 * the header holder and only then starts both presenters, so their callbacks find those ready.
 * Menu work goes through items found in the menu stored by onCreateOptionsMenu, and most callbacks
 * return early once the fragment is no longer added.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.android.clickVibrateEffect
import com.cynovio.holmes.commons.ui.notification.SnackBarNotification
import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.cynovio.holmes.commons.ui.widget.NavigationLauncherButton
import com.cynovio.holmes.commons.ui.widget.extensions.view.isDisplayed
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.FormComparator
import com.cynovio.holmes.presentation.attach.DocumentListAdapter
import com.cynovio.holmes.presentation.attach.IntentFileResultHandler
import com.cynovio.holmes.presentation.attach.MediaAdapter
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailViewModel
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.ColorUtil
import com.cynovio.holmes.util.ToastManager
import java.text.MessageFormat
import java.util.ArrayList
import java.util.Collections
import com.google.common.base.Predicate
import com.google.common.eventbus.Subscribe

/**
 * Main responsibility of this class is to forward user interaction events to the
 * presenter described by TaskDetailContract.Presenter.
 * Also responsible for displaying the task information using the TaskDetailViewModel
 *
 */
class TaskDetailFragment : BaseFragment(), TaskDetailContract.View, TaskAttachmentContract.View, IntentFileResultHandler.View, MediaAdapter.View, DocumentListAdapter.View {

    /**
     * Receives task, action, form and menu events; while null, every forwarded call is skipped by
     * the safe calls.
     */
    override var presenter: TaskDetailContract.Presenter? = null

    /**
     * Handles viewing, adding and removing attachments, and also answers the
     * isDeleteAttachmentEnabled predicate given to both adapters.
     */
    private var attachmentPresenter: TaskAttachmentContract.Presenter? = null
    private var mediaGrid: AbsListView? = null
    private var documentList: AbsListView? = null
    /**
     * Kept across onCreateView calls: the layout is inflated only the first time, and a recreated
     * view reuses the same hierarchy.
     */
    private var rootView: View? = null
    /**
     * Parent passed to onCreateView, reused later as the inflation parent for header links in
     * createHeader1.
     */
    private var container: ViewGroup? = null
    private var emptyGridView: View? = null
    private var emptyListView: View? = null
    /**
     * Both adapters are created in onCreateView, so add, showMediaGrid, showDocumentList and the
     * adapter getters throw UninitializedPropertyAccessException if called before then.
     */
    private lateinit var mediaGridAdapter: MediaAdapter
    private lateinit var documentListAdapter: DocumentListAdapter
    private var taskInfoContainer: LinearLayout? = null
    private var taskInfoViewHolder: TaskInfoViewHolder? = null
    private var taskDetailViewModel: TaskDetailViewModel? = null
    /**
     * Stored from onCreateView so form panels can be inflated later, when showHeaderLinks runs.
     */
    private var inflater: LayoutInflater? = null
    private var iconHelper: IconHelper? = null
    /**
     * Set in onCreateOptionsMenu; until then every menu-based method here finds no items and
     * changes nothing.
     */
    private var menu: Menu? = null
    private var settingsDataSource: SettingsDataSource? = null
    /**
     * Shared by all header links: the first click sets it, and further clicks on any link are
     * ignored until the presenter calls setIsHeaderClicked(false).
     */
    private var isHeaderClicked: Boolean = false
    /**
     * Cached in onCreateOptionsMenu so showCancelApplicationBtn can toggle it without searching
     * the menu.
     */
    private var cancelApplication: MenuItem? = null
    /**
     * Uptime of the last accepted action-menu click, used with MAX_WAITING_TIME to throttle
     * repeated action taps.
     */
    private var lastClickTime: Long = 0
    /**
     * Throttle window in milliseconds: an action click counts only if more than 3000 ms of
     * SystemClock.elapsedRealtime have passed since the last accepted one.
     */
    private val MAX_WAITING_TIME: Long = 3000L

    /**
     * Asked by both adapters for each attachment; answers false when no attachment presenter is
     * set, so delete is offered only once one exists.
     */
    private val isDeleteAttachmentEnabled = Predicate<TaskAttachment> { attachment ->
        attachmentPresenter?.isDeleteAttachmentEnabled(attachment!!) ?: false
    }

    override fun setIconHelper(iconHelper: IconHelper) {
        this.iconHelper = iconHelper
    }

    /**
     * Forwards only when the fragment is added and both name and URL are non-null; anything else
     * is dropped without a message.
     */
    override fun viewAttachment(attachmentName: String?, attachmentUrl: String?) {
        if (!isAdded) return
        if (attachmentName == null) return
        if (attachmentUrl == null) return
        attachmentPresenter?.viewAttachment(attachmentName, attachmentUrl)
    }

    override fun playVideo(mediaUri: String) {
        if (!isAdded) return
        attachmentPresenter?.playVideo(mediaUri)
    }

    /**
     * Uses String.format, so this resource's placeholder follows java.util.Formatter syntax,
     * unlike the MessageFormat {0} used by other messages here; the toast is posted to the UI
     * thread.
     */
    override fun showRemainingSpaceForMediaAttachment(size: Long) {
        if (!isAdded) return
        var message = requireActivity().getString(R.string.toast_remaining_space_for_media_attachment)
        message = String.format(message, size)
        requireActivity().runOnUiThread {
            context?.let { ToastManager.forceShowToast(it, message) }
        }
    }


    override fun setAttachmentPresenter(attachmentPresenter: TaskAttachmentContract.Presenter?) {
        this.attachmentPresenter = attachmentPresenter
    }

    override fun getAttachmentPresenter(): TaskAttachmentContract.Presenter? {
        return attachmentPresenter
    }

    /**
     * Returns the lateinit adapter, which exists only after onCreateView.
     */
    override fun getDocumentListAdapter(): DocumentListAdapter {
        return documentListAdapter
    }

    override fun getMediaGridAdapter(): MediaAdapter {
        return mediaGridAdapter
    }

    /**
     * Routes by isMedia: media go to the grid and all others to the document list. This method
     * does not call notifyDataSetChanged; showMediaGrid and showDocumentList do.
     */
    override fun add(attachment: TaskAttachment) {
        if (!isAdded) return
        if (attachment.isMedia) {
            mediaGridAdapter.add(attachment)
        } else {
            documentListAdapter.addAttachment(attachment)
        }
    }

    /**
     * Only stores the model; the header reflects it once showTaskInfoHeader reads it.
     */
    override fun setTask(taskDetailViewModel: TaskDetailViewModel) {
        this.taskDetailViewModel = taskDetailViewModel
    }

    /**
     * Only ever shows the item: passing false leaves its current visibility unchanged. The icon
     * comes from iconHelper by the name in a string resource.
     */
    override fun showRemarksButton(visible: Boolean) {
        if (!isAdded) return
        if (visible) {
            val remarks = menu?.findItem(R.id.menuItem_taskDetail_remarks)
            if (remarks != null) {
                val remarkIconName = getString(R.string.icon_remarks)
                val drawable = iconHelper?.getDrawableIcon(
                    remarkIconName, R.color.text_color_dark, R.dimen.icon_size_small_dp
                )
                remarks.icon = drawable
            }
            remarks?.isVisible = true
        }

    }

    override fun removeDocumentAttachment(taskAttachment: TaskAttachment) {
        if (!isAdded) return
        attachmentPresenter?.removeDocumentAttachment(taskAttachment)
    }

    override fun removeMediaAttachment(taskAttachment: TaskAttachment) {
        if (!isAdded) return
        attachmentPresenter?.removeMediaAttachment(taskAttachment)
    }

    /**
     * Only the document adapter is told; the media grid adapter is not.
     */
    override fun setTaskEditable(editable: Boolean) {
        if (!isAdded) return
        getDocumentListAdapter().setTaskEditable(editable)
    }

    /**
     * Toggles the whole attachment menu group at once.
     */
    override fun showHideAttachmentButtons(display: Boolean) {
        if (!isAdded) return
        menu?.setGroupVisible(R.id.menuGroup_taskDetail_attachments, display)
    }

    /**
     * Drops entries whose files no longer exist and refreshes the list before applying visibility.
     * When displayed, entries are sorted by fileName with case-sensitive String.compareTo, so
     * "Zeta.pdf" sorts before "alpha.pdf". Every attachment needs a non-null fileName or the
     * comparator throws.
     */
    override fun showDocumentList(display: Boolean) {
        if (!isAdded) return
        documentListAdapter.removeNonExistingFiles()
        documentListAdapter.notifyDataSetChanged()
        documentList?.visibility = if (display) View.VISIBLE else View.GONE
        if (display) {
            if (documentListAdapter.attachments != null) {
                documentListAdapter.attachments.sortWith(Comparator { a1, a2 -> a1.fileName!!.compareTo(a2.fileName!!) })
            }
        }
    }

    override fun showImageViewerScreen(mediaUri: String, images: ArrayList<String>) {
        if (!isAdded) return
        attachmentPresenter?.showImageViewerScreen(mediaUri, images)
    }

    /**
     * MessageFormat puts the extension into the resource's {0}; the result shows as a snackbar
     * tied to this fragment.
     */
    override fun showFileNotSupportedErrorMessage(fileExtension: String) {
        if (!isAdded) return
        if (isAdded) {
            val message = MessageFormat.format(
                resources.getString(R.string.file_format_not_supported),
                fileExtension
            )
            val notification = SnackBarNotification(this)
            notification.setMessage(message).show()
        }

    }

    /**
     * Shown as a toast when no app can pick a file; skipped if the activity is gone.
     */
    override fun showNoFileBrowserAvailable() {
        if (isAdded) {
            val activity = activity ?: return
            ToastManager.forceShowToast(activity, R.string.toast_no_file_manager_app)
        }
    }

    override fun showDuplicateAttachmentError() {
        if (isAdded) {
            SnackBarNotification(this).setMessage(R.string.toast_duplicate_attachment).show()
        }
    }

    override fun showUnableToAttachErrorMessage() {
        if (isAdded) {
            SnackBarNotification(this).setMessage(R.string.toast_unable_to_attach).show()
        }
    }

    override fun showTotalFileSizeExceeded() {
        if (isAdded) {
            SnackBarNotification(this).setMessage(R.string.toast_total_attachments_size_exceeded)
                .show()
        }
    }

    override fun showFileNotFound() {
        if (!isAdded) return
        if (isAdded) {
            SnackBarNotification(this).setMessage(R.string.file_not_found).show()
        }
    }

    /**
     * MessageFormat puts the file name into the resource's {0}.
     */
    override fun showFileUnknownErrorMessage(name: String) {
        if (!isAdded) return
        if (isAdded) {
            val message = MessageFormat.format(resources.getString(R.string.file_unknown), name)
            val notification = SnackBarNotification(this)
            notification.setMessage(message).show()
        }
    }

    /**
     * Passes the flag to the document adapter only.
     */
    override fun setPhotoSyncEnabled(photoSyncEnabled: Boolean) {
        if (!isAdded) return
        getDocumentListAdapter().setPhotoSyncEnabled(photoSyncEnabled)
    }

    override fun showInvalidMimetype() {
        if (!isAdded) return
        val activity = activity ?: return
        ToastManager.forceShowToast(activity, R.string.toast_invalid_mimetype)
    }

    /**
     * Posted to the UI thread, so it can be called off the main thread; the context is re-checked
     * inside the posted block.
     */
    override fun showTranscodeInProgressMessage() {
        if (!isAdded) return
        val activity = activity ?: return
        activity.runOnUiThread { context?.let { ToastManager.forceShowToast(it, R.string.toast_transcode_in_progress) } }
    }

    override fun showTotalFileSizeExceededAfterTranscode() {
        if (!isAdded) return
        val activity = activity ?: return
        activity.runOnUiThread {
            context?.let { ToastManager.forceShowToast(it, R.string.toast_total_attachments_size_exceeded_after_transcode) }
        }
    }

    override fun onDownloadDocumentClicked(taskAttachment: TaskAttachment) {
        if (!isAdded) return
        attachmentPresenter?.onDownloadDocumentClicked(taskAttachment)
    }

    /**
     * Shows or hides the placeholder for an empty document list, independent of the list's own
     * visibility.
     */
    override fun showEmptyDocumentView(display: Boolean) {
        if (!isAdded) return
        val visibility = if (display) View.VISIBLE else View.GONE
        emptyListView?.visibility = visibility
    }

    override fun showEmptyMediaView(display: Boolean) {
        if (!isAdded) return
        val visibility = if (display) View.VISIBLE else View.GONE
        emptyGridView?.visibility = visibility
    }

    override fun showDownloadCompleteMessage() {
        if (isAdded) {
            val context = context
            if (context != null) {
                ToastManager.showToast(context, R.string.file_download_successful)
            }
        }

    }

    /**
     * Sorts by file name (case-sensitive, null names throw) before notifying, then shows or hides
     * the grid.
     */
    override fun showMediaGrid(display: Boolean) {
        if (!isAdded) return
        if (display && mediaGridAdapter.attachments != null) {
            mediaGridAdapter.attachments.sortWith(Comparator { a1, a2 -> a1.fileName!!.compareTo(a2.fileName!!) })
        }
        mediaGridAdapter.notifyDataSetChanged()
        val visibility = if (display) View.VISIBLE else View.GONE
        mediaGrid?.visibility = visibility
    }

    /**
     * Fills the header from the stored model. The status color falls back to gray when status or
     * color is missing; Color.parseColor accepts forms such as "#4CAF50" or "#FF4CAF50" and throws
     * IllegalArgumentException on text it cannot parse.
     */
    override fun showTaskInfoHeader() {
        if (!isAdded) return
        taskInfoViewHolder?.txtTaskNumber?.text = taskDetailViewModel?.taskNumber
        taskInfoViewHolder?.txtTaskDisplayText?.text = taskDetailViewModel?.displayText
        val ts = taskDetailViewModel?.taskStatus
        var statusColor = Color.GRAY
        if (ts?.color != null) {
            statusColor = Color.parseColor(ts.color)
        }

        showDisplayText()
        showTaskStatusBadge(ts, statusColor)

        showPriorityIcon()
        showScheduledIcon()

        showNavigationLauncherButton()
        taskInfoViewHolder?.txtServiceType?.text = taskDetailViewModel?.serviceType
    }

    /**
     * The Lottie sync indicator is looked up from rootView on each call rather than cached.
     */
    override fun showIconTaskWithPendingUpdate(displayed: Boolean) {
        if (!isAdded) return
        val imgTaskSync = rootView?.findViewById<LottieAnimationView>(R.id.img_task_event_syncing)
        imgTaskSync?.visibility = if (displayed) View.VISIBLE else View.GONE
    }

    /**
     * Overwrites the service type set by showTaskInfoHeader.
     */
    override fun showServiceTypeInfo(taskServiceType: String) {
        if (!isAdded) return
        taskInfoViewHolder?.txtServiceType?.text = taskServiceType
    }

    override fun hideNavigationLauncherButton() {
        if (!isAdded) return
        val navLaunchBtn = taskInfoViewHolder?.btnNavLaunch
        navLaunchBtn?.visibility = View.GONE
    }

    override fun showOfflineActionSuccessMessage(message: String) {
        if (!isAdded) return
        val activity = activity ?: return
        ToastManager.showToast(activity, message)
    }

    override fun showOnlineActionNoNetworkWarningMessage() {
        if (!isAdded) return
        val activity = activity ?: return
        ToastManager.showToast(activity, R.string.toast_warning_sync_offline)
    }

    /**
     * Builds a single error-type content block and shows it in a custom dialog under the given
     * title.
     */
    override fun showActionErrorMessage(title: String, message: String) {
        if (!isAdded) return
        val content = AlertManager.Content()
        content.type = AlertManager.Type.Error
        content.message = message

        AlertManager.showCustomMessageDialog(
            requireContext(),
            title,
            listOf(content)
        ) { _,i -> if (i != DialogInterface.BUTTON_NEUTRAL) return@showCustomMessageDialog }
    }

    /**
     * Shows or hides the five fixed action items together. menuID names an extra item whose
     * enabled state, not visibility, follows show, and 0 means none: showActionMenuItems(false,
     * R.id.action_cancel_application) hides the five and disables the cancel item.
     */
    override fun showActionMenuItems(show: Boolean, menuID: Int) {
        if (!isAdded) return
        val videoRecordMenu = menu?.findItem(R.id.menuItem_taskDetail_videoRecord)
        val browseFile = menu?.findItem(R.id.menuItem_taskDetail_browseFile)
        val photoCapture = menu?.findItem(R.id.menuItem_taskDetail_photoCapture)
        val actions = menu?.findItem(R.id.menuItem_taskDetail_actions)
        val remarks = menu?.findItem(R.id.menuItem_taskDetail_remarks)

        videoRecordMenu?.isVisible = show
        browseFile?.isVisible = show
        photoCapture?.isVisible = show
        actions?.isVisible = show
        remarks?.isVisible = show

        val cancel = if (menuID != 0) menu?.findItem(menuID) else null
        cancel?.isEnabled = show
    }

    /**
     * MessageFormat puts the task number into the resource's {0}.
     */
    override fun showAutoSaveMessage(taskNumber: String) {
        if (!isAdded) return
        val autoSaveMessage = MessageFormat.format(getString(R.string.toast_auto_save), taskNumber)
        val activity = activity
        if (activity != null) {
            ToastManager.forceShowToast(activity, autoSaveMessage)
        }
    }

    /**
     * Needs the action's label, which becomes both the dialog title and the key passed to
     * handleAction; the confirmation text is the message, or empty when absent.
     */
    override fun showPromptRemark(action: Action) {
        if (!isAdded ||
            action.label == null
        ) return

        val dialogTitle = action.label!!
        val dialogMessage = action.confirmation ?: ""
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(dialogTitle)
        dialog.setMessage(dialogMessage)
        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_TEXT
        dialog.setView(input)

        // The remark is sent to the presenter before the action is handled.
        dialog.setPositiveButton(context?.resources?.getString(R.string.dialog_yes)) { _, _ ->
            presenter?.updateTaskRemark(input.text.toString())
            presenter?.handleAction(dialogTitle)
        }
        dialog.setNegativeButton(context?.resources?.getString(R.string.dialog_no)) { di, i ->
        }

        val alertDialog = dialog.create()
        alertDialog.show()

        // AlertDialog creates its buttons only when shown, so the button is fetched after show();
        // it starts disabled so an empty remark cannot be submitted.
        val btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        btnPositive.isEnabled = false
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // TextUtils.isEmpty only tests length, so whitespace such as "  " still enables
                // the button.
                btnPositive.isEnabled = !TextUtils.isEmpty(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Hides the text view only when displayText has length 0. A null displayText makes the
     * comparison null == 0, which is false, so the view stays visible, empty.
     */
    private fun showDisplayText() {
        if (!isAdded) return
        if (taskDetailViewModel != null && taskInfoViewHolder != null) {
            taskInfoViewHolder!!.txtTaskDisplayText!!.visibility = gettxtTaskDisplayTextVisibility(
                !(taskDetailViewModel!!.displayText?.length == 0)
            )
        }
    }

    /**
     * Maps the flag to VISIBLE when true and GONE when false.
     */
    private fun gettxtTaskDisplayTextVisibility(hasAnyNonZeroDisplayTextCharacter: Boolean): Int {
        return if (hasAnyNonZeroDisplayTextCharacter) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun showScheduledIcon() {
        if (!isAdded) return
        val iconTaskScheduled = taskInfoViewHolder?.iconTaskScheduled
        // Comparing to true makes a null model or null flag count as not scheduled.
        iconTaskScheduled?.isDisplayed = taskDetailViewModel?.isScheduled == true
    }

    private fun showPriorityIcon() {
        if (!isAdded) return
        val iconTaskPriorityView = taskInfoViewHolder?.iconTaskPriority
        // A null model or null flag counts as not high priority.
        iconTaskPriorityView?.isDisplayed = taskDetailViewModel?.isHighPriority == true
    }

    /**
     * With an address, the button gets its latitude and longitude plus its toString text as the
     * destination label; without one it is hidden.
     */
    private fun showNavigationLauncherButton() {
        if (!isAdded) return
        val address = taskDetailViewModel?.navigationAddress

        if (address != null) {
            //initialize
            taskInfoViewHolder?.btnNavLaunch?.setDestinationLatLong(address.latitude, address.longitude)
            taskInfoViewHolder?.btnNavLaunch?.setDestinationString(address.toString())
            taskInfoViewHolder?.btnNavLaunch?.visibility = View.VISIBLE
        } else {
            hideNavigationLauncherButton()
        }
    }

    /**
     * The badge background must be a GradientDrawable, since the cast throws otherwise. The text
     * takes the status color, and the fill takes the color returned by
     * ColorUtil.applyColorTransparency for it. This has no isAdded check of its own and relies on
     * showTaskInfoHeader's.
     */
    private fun showTaskStatusBadge(taskStatus: TaskStatus?, statusColor: Int) {
        taskInfoViewHolder?.txtTaskStatus?.text = taskStatus?.label
        taskInfoViewHolder?.txtTaskStatus?.setTextColor(statusColor)
        val background = taskInfoViewHolder?.txtTaskStatus?.background as GradientDrawable
        background.setColor(ColorUtil.applyColorTransparency(statusColor))
    }

    /**
     * Clears only the Actions submenu and hides its item; primary actions added straight to the
     * menu by addActionButton stay.
     */
    override fun resetActions() {
        if (!isAdded) return
        val actions = menu?.findItem(R.id.menuItem_taskDetail_actions)
        val subMenu = actions?.subMenu
        subMenu?.clear()
        actions?.isVisible = false
    }

    /**
     * Rebuilds the forms container from scratch on each call, so repeated calls do not stack
     * panels. The collection is copied because assembleForms sorts its list in place.
     */
    override fun showHeaderLinks(forms: Collection<Form>) {
        if (!isAdded) return
        val container = rootView?.findViewById<View>(R.id.forms_container) as LinearLayout?
        container?.removeAllViews()
        val layout = assembleForms(ArrayList(forms))
        container?.addView(layout)
        container?.visibility = View.VISIBLE
    }

    /**
     * Lets the presenter re-arm header links after handling a click.
     */
    override fun setIsHeaderClicked(clicked: Boolean) {
        this.isHeaderClicked = clicked
    }

    /**
     * Sorts forms with FormComparator and builds one panel per form. For forms A and B with
     * template 5 and C with template 7, A and B get a remove button but C does not. Header-link
     * indices run across forms: if A has two HEADER1 fields and B one, they get 0, 1 and 2.
     */
    private fun assembleForms(forms: List<Form>): LinearLayout {
        // The outer container is built on the application context, while panels come from the
        // stored inflater.
        val panelContainer = LinearLayout(activity?.applicationContext)
        panelContainer.orientation = LinearLayout.VERTICAL
        panelContainer.visibility = View.VISIBLE
        Collections.sort(forms, FormComparator())
        var index = 0
        for (form in forms) {
            // Inflated without attaching and added at the end of the loop; the stored inflater
            // exists only after onCreateView.
            var panel = inflater?.inflate(R.layout.layout_task_detail_form_header_panel, panelContainer, false) as LinearLayout
            val title = panel.findViewById(R.id.txt_task_detail_form_header_panel_title) as TextView
            title.text = form.title
            title.visibility = View.VISIBLE
            val addForm = panel.findViewById(R.id.image_add_form) as ImageView

            // When no presenter is set this is null, which hides the add button like a
            // non-editable task.
            val isTaskEditable = presenter?.getIsTaskEditable()
            if (form.repeatable == true && isTaskEditable == true) {
                addForm?.isDisplayed = true
                addForm?.setOnClickListener { showInputFormNameDialog(form) }
            } else {
                addForm?.isDisplayed = false
            }

            val removeForm = panel.findViewById(R.id.image_remove_form) as ImageView
            // The list includes the form itself, so a size above 1 means another form shares its
            // template.
            val sameTemplates = ArrayList<Form>()
            for (otherForm in forms) {
                if (otherForm.templateId == form.templateId) {
                    sameTemplates.add(otherForm)
                }
            }
            if (sameTemplates.size > 1) {
                removeForm?.isDisplayed = true
                removeForm?.setOnClickListener { showConfirmFormDeleteDialog(form) }
            } else {
                removeForm?.isDisplayed = false
            }

            // Carries the running index into the next form.
            index = createSectionLinkAndAddErrorIndicator(form, panel, index)

            panelContainer.addView(panel)
        }

        return panelContainer
    }

    /**
     * Adds a link only for fields of type HEADER1 and returns the next free index. The form's
     * fields list must be non-null.
     */
    private fun createSectionLinkAndAddErrorIndicator(form: Form, panel: LinearLayout, index: Int): Int {
        var index = index
        for (field in form.fields!!) {
            if (FieldType.HEADER1.intValue == field.type) {
                panel.addView(createHeader1(field, index))
                index++
            }
        }
        return index
    }

    /**
     * Click handler for one header link; it passes the field's mobile id and label to the
     * presenter.
     */
    inner class HeaderOnClickListener constructor(
        private val formFieldMobileId: Int,
        private val formHeaderLabel: String,
        private val index: Int) : View.OnClickListener {

        override fun onClick(v: View) {
            if (isHeaderClicked) return
            isHeaderClicked = true
            presenter?.onHeaderClicked(formFieldMobileId, formHeaderLabel)
        }
    }

    /**
     * Called by a Guava EventBus this fragment is registered on when a form save succeeds; the
     * presenter reloads form data.
     */
    @Subscribe
    fun FormSaveSuccessEvent(formSaveSuccessEvent: FormSaveSuccessEvent) {
        presenter?.onFormFieldUpdate()
    }

    /**
     * Forwards whether a video transcode is running.
     */
    @Subscribe
    fun videoTranscodeEvent(videoTranscodeEvent: VideoTranscodeEvent) {
        presenter?.onVideoTranscodeProgress(videoTranscodeEvent.isTranscoding)
    }

    /**
     * Inflated against the fragment's container for layout params but returned unattached. Clicks
     * go to the whole header row, and the missing-field icon follows isFieldMissing.
     */
    private fun createHeader1(field: FormField, index: Int): LinearLayout {
        val panel = inflater?.inflate(R.layout.task_detail_form_header_link, container, false) as LinearLayout
        val headerName = panel.findViewById(R.id.txt_task_detail_form_header_name) as TextView
        headerName.text = field.label

        val headerContainer = panel.findViewById(R.id.header_container) as LinearLayout
        headerContainer.setOnClickListener(
            HeaderOnClickListener(
                field.mobileFieldId,
                field.label,
                index
            )
        )
        toggleErrorIndicatorDisplay(headerContainer, field.isFieldMissing)
        return panel
    }

    /**
     * A layout without the indicator makes the lookup null, and the call does nothing.
     */
    private fun toggleErrorIndicatorDisplay(headerContainer: View, missingFormField: Boolean) {
        val errorIndicator = headerContainer.findViewById(R.id.txt_task_detail_formMissingFieldIcon) as ImageView?
        errorIndicator?.isDisplayed = missingFormField
    }

    /**
     * Reveals the date container and sets the already-formatted date text.
     */
    override fun showDateCreatedContainer(dateCreated: String) {
        if (!isAdded) return
        val dateCreatedContainer = rootView?.findViewById<View>(R.id.date_created_container) as LinearLayout?
        dateCreatedContainer?.visibility = View.VISIBLE

        val dateCreatedTextView = dateCreatedContainer?.findViewById(R.id.date_created) as TextView?
        dateCreatedTextView?.text = dateCreated
    }

    override fun showInvalidParamsErrorMessage() {
        if (!isAdded) return
        val activity = activity ?: return
        activity.runOnUiThread { context?.let { ToastManager.showToast(it, R.string.toast_task_unable_to_load_invalid_param) } }
    }

    /**
     * MessageFormat formats the Int with locale grouping, so in an English locale a task id of
     * 12345 appears as "12,345".
     */
    override fun showTaskDoesNotExistErrorMessage(taskId: Int) {
        if (!isAdded) return
        val activity = activity ?: return
        activity.runOnUiThread { context?.let { ToastManager.showToast(it, MessageFormat.format(getString(R.string.toast_task_not_exist), taskId)) } }
    }

    override fun showDispatchDatePastDateErrorMessage() {
        if (!isAdded) return
        val activity = activity ?: return
        activity.runOnUiThread { context?.let { ToastManager.showToast(it, R.string.toast_date_is_past_date) } }
    }

    /**
     * Plays the success sound and a click vibration together, only while a context exists.
     */
    override fun playSuccessNotificationSound() {
        if (!isAdded) return
        context?.let {
            AlertManager.playSuccessNotificationSound(it)
            it.clickVibrateEffect()
        }
    }

    /**
     * Only the confirm button leads anywhere: it asks the presenter to cancel the task.
     */
    override fun showCancelApplicationDialog() {
        if (!isAdded) return

        AlertManager.showConfirmationDialog(
            requireContext(),
            getString(R.string.error_title_warning),
            getString(R.string.cancel_application)
        ) {
            presenter?.cancelTask()
        }
    }

    /**
     * A no-op until onCreateOptionsMenu has cached the item.
     */
    override fun showCancelApplicationBtn(visible: Boolean) {
        if (!isAdded) return
        cancelApplication?.isVisible = visible
    }

    /**
     * Invalidating makes Android call onPrepareOptionsMenu, which has the presenter rebuild the
     * menu.
     */
    override fun reloadMenu() {
        if (!isAdded) return
        super.getActivity()?.invalidateOptionsMenu()
    }

    /**
     * Same items and menuID rule as showActionMenuItems, but only their enabled state changes.
     */
    override fun enableActionMenuItems(enable: Boolean, menuID: Int) {
        if (!isAdded) return
        val videoRecordMenu = menu?.findItem(R.id.menuItem_taskDetail_videoRecord)
        val browseFile = menu?.findItem(R.id.menuItem_taskDetail_browseFile)
        val photoCapture = menu?.findItem(R.id.menuItem_taskDetail_photoCapture)
        val actions = menu?.findItem(R.id.menuItem_taskDetail_actions)
        val remarks = menu?.findItem(R.id.menuItem_taskDetail_remarks)

        videoRecordMenu?.isEnabled = enable
        browseFile?.isEnabled = enable
        photoCapture?.isEnabled = enable
        actions?.isEnabled = enable
        remarks?.isEnabled = enable

        val cancel = if (menuID != 0) menu?.findItem(menuID) else null
        cancel?.isEnabled = enable
    }

    /**
     * Positive opens the remark prompt for actions needing one, which itself handles the action
     * after input. Otherwise handleAction gets the title, so callers must pass the action label as
     * title. Negative dismisses, and neutral does nothing.
     */
    override fun showActionConfirmationMessage(message: String, title: String, eventAction: Action?) {
        if (!isAdded) return
        val content = AlertManager.Content()
        content.type = AlertManager.Type.Confirmation
        content.message = message

        AlertManager.showCustomConfirmationDialog(
            requireContext(),
            title,
            listOf(content)
        ) { dialog,i ->
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> {
                    if (eventAction != null && eventAction.isPromptRemark) {
                        showPromptRemark(eventAction)
                    } else {
                        presenter?.handleAction(title)
                    }
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog.dismiss()
                }
                DialogInterface.BUTTON_NEUTRAL -> ""
            }
        }
    }

    /**
     * Yes removes the form through the presenter. The button labels are literal strings here
     * rather than resources.
     */
    private fun showConfirmFormDeleteDialog(form: Form) {
        if (context == null) return
        val listener = DialogInterface.OnClickListener { dialog, i ->
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> presenter?.removeForm(form)
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }
        AlertManager.newDialog(
            context!!, form.title,
            requireContext().getString(R.string.confirm_delete_form), "Yes", listener, "No", listener
        ).show()
    }

    /**
     * Opting into the options menu is what makes onCreateOptionsMenu and onOptionsItemSelected run
     * for this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setHasOptionsMenu(true)
        settingsDataSource = SettingsLocalDataSource.instance
    }

    /**
     * The menu is stored before createOptionsMenu runs because the presenter's callbacks, such as
     * addActionButton, work through this.menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_taskdetail, menu)
        cancelApplication = menu?.findItem(R.id.action_cancel_application)
        this.menu = menu
        presenter?.createOptionsMenu()
    }

    /**
     * Checks run in order: up button, throttled action items, attachment items, remarks, then
     * cancel. The method reports every item as handled, including throttled taps and unknown
     * items.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == ID_UP_BUTTON) {
            presenter?.onHomeClicked()
            return true
        }

        if (item != null &&
            item.groupId == ID_MENUGRP_ACTIONS) {
            // With the last accepted tap at 10000 ms uptime, a tap at 12500 (2500 elapsed) is
            // ignored and one at 13001 is accepted.
            if (SystemClock.elapsedRealtime() - lastClickTime > MAX_WAITING_TIME) {
                lastClickTime = SystemClock.elapsedRealtime()
                // Action items carry no other key, so the presenter gets the visible label.
                presenter?.attemptAction(item.title.toString())
                return true
            }
        }

        if (item != null && item.itemId == R.id.menuItem_taskDetail_browseFile) {
            attachmentPresenter?.onRequestBrowseFile()
            return true
        }

        if (item != null && item.itemId == R.id.menuItem_taskDetail_photoCapture) {
            attachmentPresenter?.onRequestCapturePhoto()
            return true
        }

        if (item != null && item.itemId == R.id.menuItem_taskDetail_videoRecord) {
            attachmentPresenter?.onRequestRecordVideo()
            return true
        }

        if (item != null && item.itemId == R.id.menuItem_taskDetail_remarks) {
            presenter?.onRemarksClicked()
        }

        if (item != null && item.itemId == R.id.action_cancel_application) {
            presenter?.onCancelApplicationClicked()
        }

        return true
    }

    /**
     * Runs whenever the menu is prepared, for example after reloadMenu, so createOptionsMenu may
     * run many times. addActionButton skips primary items that already exist, but not submenu
     * items.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        presenter?.createOptionsMenu()
    }

    /**
     * Adapters are created anew on each call even though rootView may be reused, so attachments in
     * earlier adapters are not carried over.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        this.container = container
        rootView = rootView ?: inflater.inflate(R.layout.fragment_task_detail, container, false)

        mediaGrid = rootView!!.findViewById<View>(R.id.gridview) as AbsListView?
        emptyGridView = rootView!!.findViewById(R.id.empty_grid_indicator)
        documentList = rootView!!.findViewById<View>(R.id.listview) as AbsListView?
        emptyListView = rootView!!.findViewById(R.id.empty_list_indicator)
        // Both adapters share the same delete predicate, so media and documents follow one rule.
        mediaGridAdapter = MediaAdapter(requireActivity(), sessionPreferences, isDeleteAttachmentEnabled, this)
        documentListAdapter = DocumentListAdapter(requireActivity(), sessionPreferences, this, isDeleteAttachmentEnabled)
        mediaGrid?.adapter = mediaGridAdapter
        documentList?.adapter = documentListAdapter
        taskInfoContainer = rootView!!.findViewById<View>(R.id.grp_taskDetail_header) as LinearLayout?
        val builder = TaskInfoViewHolder.Builder()
            .setIconTaskPriority(taskInfoContainer!!.findViewById(R.id.txt_all_taskPriorityIcon))
            .setIconTaskScehduled(taskInfoContainer!!.findViewById(R.id.txt_all_taskScheduledIcon))
            .setTxtTaskNumber(taskInfoContainer!!.findViewById<View>(R.id.txt_taskDetail_taskNumber) as TextView)
            .setTxtDisplayText(taskInfoContainer!!.findViewById<View>(R.id.txt_task_detail_display_text) as TextView)
            .setTxtServiceType(taskInfoContainer!!.findViewById<View>(R.id.txt_task_detail_service_type) as TextView)
            .setTxtTaskStatus(taskInfoContainer!!.findViewById<View>(R.id.task_task_status_badge) as TextView)
            .setBtnNavLaunch(rootView!!.findViewById<View>(R.id.btn_task_detail_navigation_launcher) as NavigationLauncherButton)
        // build throws if any header view was not found, since every holder field is required.
        taskInfoViewHolder = builder.build()

        // The task presenter starts before the attachment presenter, and both start after the
        // views and adapters above exist.
        presenter?.start()

        attachmentPresenter?.start()

        return rootView
    }

    /**
     * Primary actions go into the top menu in the action group with id label.hashCode() and are
     * always shown. Others go into the Actions submenu, which is revealed with the "launch" icon.
     * Labels with equal hash codes, such as "Aa" and "BB" (both 2112), count as the same item.
     */
    override fun addActionButton(
        label: String, iconname: String?,
        textDark: Boolean, primaryAction: Boolean
    ) {
        if (!isAdded) return
        var item: MenuItem? = null
        if (primaryAction) {
            // Only primary actions are checked for duplicates.
            if (menu?.findItem(label.hashCode()) != null) //if action is already added.
            {
                return //already added do not add again,
            }


            item = menu?.add(ID_MENUGRP_ACTIONS, label.hashCode(), 1, label)
        } else {
            val actions = menu?.findItem(R.id.menuItem_taskDetail_actions)
            actions?.setIcon(
                iconHelper?.getDrawableIcon(
                    "launch",
                    R.color.text_color_dark,
                    R.dimen.icon_size_small_dp
                )
            )
            actions?.isVisible = true
            val subMenu = actions?.subMenu
            item = subMenu?.add(ID_MENUGRP_ACTIONS, label.hashCode(), 1, label)
        }

        item?.isVisible = true
        if (primaryAction && item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        // Primary icons use the dark text color and submenu icons the normal text color.
        if (iconname != null && item != null) {
            var drawable: Drawable? = null
            drawable = if (primaryAction)
                iconHelper?.getDrawableIcon(
                    iconname, R.color.text_color_dark,
                    R.dimen.icon_size_small_dp
                )
            else
                iconHelper?.getDrawableIcon(
                    iconname, R.color.text_color,
                    R.dimen.icon_size_small_dp
                )
            item.icon = drawable
        }
    }

    /**
     * ID_MENUGRP_ACTIONS marks action items so onOptionsItemSelected can tell them from fixed menu
     * items.
     */
    companion object {
        val ID_UP_BUTTON = android.R.id.home
        private val TAG = TaskDetailFragment::class.java.simpleName
        // Menu related constants
        private val ID_MENUGRP_ACTIONS = 1001

        fun createFragment(): TaskDetailFragment {
            return TaskDetailFragment()
        }
    }

    /**
     * Clones the form under the entered title; OK is fetched after show() and stays disabled while
     * the text is empty, and any non-empty text, whitespace included, enables it.
     */
    private fun showInputFormNameDialog(currentForm: Form) {
        val message = context?.resources?.getString(R.string.dialog_message_new_form_title)
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(currentForm.title)
        dialog.setMessage(message)
        val formTitle = EditText(context)
        formTitle.inputType = InputType.TYPE_CLASS_TEXT
        dialog.setView(formTitle)
        dialog.setNegativeButton(context?.resources?.getString(R.string.dialog_cancel)) { _, _ -> }
        dialog.setPositiveButton(context?.resources?.getString(R.string.dialog_ok)) { _, _ ->
            presenter?.cloneForm(currentForm, formTitle.text.toString())
        }

        val alertDialog = dialog.create()
        alertDialog.show()

        val positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveBtn.isEnabled = false

        formTitle.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                positiveBtn.isEnabled = !TextUtils.isEmpty(s.toString())
            }
        })
    }

    /**
     * Holds the header views found in onCreateView; every field is non-null, and the Builder
     * enforces that.
     */
    class TaskInfoViewHolder private constructor(
        val btnNavLaunch: NavigationLauncherButton,
        val txtTaskNumber: TextView,
        val txtTaskDisplayText: TextView,
        val iconTaskPriority: View,
        val iconTaskScheduled: View,
        val txtTaskStatus: TextView,
        val txtServiceType: TextView
    ) {

        /**
         * Every setter must be called before build(), which throws a NullPointerException for any
         * view left unset.
         */
        class Builder {
            private var btnNavLaunch: NavigationLauncherButton? = null
            private var txtTaskNumber: TextView? = null
            private var txtTaskDisplayText: TextView? = null
            private var iconTaskPriority: View? = null
            private var iconTaskScehduled: View? = null
            private var txtTaskStatus: TextView? = null
            private var txtServiceType: TextView? = null

            fun build(): TaskInfoViewHolder {
                return TaskInfoViewHolder(
                    this.btnNavLaunch!!,
                    this.txtTaskNumber!!, this.txtTaskDisplayText!!,
                    this.iconTaskPriority!!, this.iconTaskScehduled!!, this.txtTaskStatus!!,
                    this.txtServiceType!!
                )
            }

            internal fun setBtnNavLaunch(btnNavLaunch: NavigationLauncherButton): Builder {
                this.btnNavLaunch = btnNavLaunch
                return this
            }

            internal fun setIconTaskPriority(iconTaskPriority: View): Builder {
                this.iconTaskPriority = iconTaskPriority
                return this
            }

            internal fun setIconTaskScehduled(iconTaskScehduled: View): Builder {
                this.iconTaskScehduled = iconTaskScehduled
                return this
            }

            internal fun setTxtDisplayText(txtTaskDisplayText: TextView): Builder {
                this.txtTaskDisplayText = txtTaskDisplayText
                return this
            }

            internal fun setTxtServiceType(txtServiceType: TextView): Builder {
                this.txtServiceType = txtServiceType
                return this
            }

            internal fun setTxtTaskNumber(txtTaskNumber: TextView): Builder {
                this.txtTaskNumber = txtTaskNumber
                return this
            }

            internal fun setTxtTaskStatus(txtTaskStatus: TextView): Builder {
                this.txtTaskStatus = txtTaskStatus
                return this
            }
        }
    }
}
