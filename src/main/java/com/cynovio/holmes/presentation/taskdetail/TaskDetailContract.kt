package com.cynovio.holmes.presentation.taskdetail

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailUpdate
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailViewModel

/**
 * This Contract defines the methods for the Task Detail MVP.
 *
 */
interface TaskDetailContract {

    /**
     * The task detail screen as driven by its presenter.
     */
    interface View : BaseView<Presenter> {
        /**
         * Set an IconHelper, to retrieve any status icon resources that need to be displayed
         */
        fun setIconHelper(iconHelper: IconHelper)

        /**
         * Update the action menu and refresh the options menu
         */
        fun reloadMenu()

        /**
         * Initialize task information and task status colorizing.
         *
         * @param task The task to load details of.
         */
        fun setTask(task: TaskDetailViewModel)

        /**
         * Shows or hides the cancel application button.
         */
        fun showCancelApplicationBtn(show: Boolean)

        /**
         * Displays a cancellation dialog confirmation message
         */
        fun showCancelApplicationDialog()

        /**
         * Show the Date Created container.
         */
        fun showDateCreatedContainer(dateCreated: String)

        /**
         * Play success sound notification when an action is submitted
         */
        fun playSuccessNotificationSound()

        /**
         * Shows or hides the marker for a task that still has updates waiting to sync.
         */
        fun showIconTaskWithPendingUpdate(show: Boolean)

        /**
         * Shows message informing the user that the task has been modified, and that it is not actionable.
         */
        fun showTaskDoesNotExistErrorMessage(taskId: Int)

        /**
         * Task cannot be actioned due to resto action network error
         */
        fun showActionErrorMessage(title: String, errorMessage: String)

        /**
         * Show the "Are you sure you want to [RESTO action]?" message.
         *
         * @param title     Dialog title
         * @param content   Dialog content
         * @param action    Resto action that is being invoked
         */
        fun showActionConfirmationMessage(title: String, content: String, action: Action?)

        /**
         * Displays a warning message for an online action with no network connection.
         */
        fun showOnlineActionNoNetworkWarningMessage()

        /**
         * Show a message for when the user attempted to POST invalid params using actions.
         */
        fun showInvalidParamsErrorMessage()

        /**
         * Adds the task actions as buttons to the layout
         *
         * @param label             Text label of the button
         * @param iconname          Name of the action's icon, if any
         * @param textDark          Whether the action's text is dark
         * @param primaryAction     Indication to show the action as a primary one, in the bar
         */
        fun addActionButton(label: String, iconname: String?, textDark: Boolean, primaryAction: Boolean)

        /**
         * A message that navigates the user back to the previous screen is displayed.
         *
         * @param message The message to be displayed.
         */
        fun showOfflineActionSuccessMessage(message: String)

        /**
         * Shows Error message when setting an invalid date as a dispatchedDate
         */
        fun showDispatchDatePastDateErrorMessage()

        /**
         * Records whether the header bar was clicked.
         */
        fun setIsHeaderClicked(isHeaderClicked: Boolean)
        /**
         * Indicates that the system is saving data on user request.
         *
         * @param message The message indicating the autosaving event.
         */
        fun showAutoSaveMessage(message: String)

        /**
         * Shows header links for the given set of forms.
         */
        fun showHeaderLinks(formSet: Collection<Form>)

        /**
         * Clears the action buttons shown for the task.
         */
        fun resetActions()

        /**
         * Update the task action menu to allow the user to add a remark before submitting the task
         *
         * @param taskAction The task action that the remark is related to
         */
        fun showPromptRemark(taskAction: Action)

        /**
         * Shows or hides the attachment buttons.
         *
         * @param show Show or hide the buttons
         */
        fun showHideAttachmentButtons(show: Boolean)

        /**
         * Determines visibility of Remarks button
         *
         * @param show Show or hide the button
         */
        fun showRemarksButton(show: Boolean)

        /**
         * Hide the navigation launcher button on the task details screen
         */
        fun hideNavigationLauncherButton()

        /**
         * Show task info in header
         */
        fun showTaskInfoHeader()

        /**
         * Show service type of current task
         *
         * @param serviceType - service type of the task
         */
        fun showServiceTypeInfo(serviceType: String)
    }

    /**
     * View Presenter for the Task Details
     */
    interface Presenter : BasePresenter {
        /**
         * The presenter handling the task's attachments.
         */
        var taskAttachmentPresenter: TaskAttachmentContract.Presenter
        /**
         * Whether the task is editable.
         */
        fun getIsTaskEditable(): Boolean

        /**
         * Updates the status of the task and reloads fragment as necessary
         * so the Action buttons and existing remarks display correctly
         *
         * @param action The action that needs to be attempted.
         */
        fun attemptAction(action: String)

        /**
         * Show the home screen.
         */
        fun showHomeScreen()

        /**
         * Take action on a single form
         *
         * @param formId The form ID that is associated with the action
         */
        fun handleAction(formId: String)

        /**
         * Cancels the current task.
         */
        fun cancelTask()

        /**
         * Clone the specified form
         *
         * @param form    Form to be cloned
         * @param formId  Mobile form Id of original form
         */
        fun cloneForm(form: Form, formId: String)

        /**
         * Removes the specified form from the header
         *
         * @param form The specified form to remove
         */
        fun removeForm(form: Form)

        /**
         * Receives video transcoding progress; the flag tells whether transcoding has finished.
         */
        fun onVideoTranscodeProgress(isCompleted: Boolean)

        /**
         * Receives the local path of a downloaded video attachment.
         */
        fun onVideoAttachmentDownload(filePath: String)

        /**
         * Sets the service type the task starts with.
         */
        fun setInitialServiceType(serviceType: String)

        /**
         * Called after a form field changes.
         */
        fun onFormFieldUpdate()

        /**
         * Start task service to upload pending task updates.
         */
        fun startTaskUpload()

        /**
         * Send the new remark content to be updated to the Task object in the TaskDetailActivity.
         *
         * @param remark The new value entered from the user for the remark.
         */
        fun updateTaskRemark(remark: String)

        /**
         * Determines what, if any image displays in the Header Bar for the selected form.
         *
         * @param position The position of the selected icon in the Header Bar.
         * @param formId The form ID of the selected form.
         */
        fun onHeaderClicked(position: Int, formId: String)

        /**
         * When user selects up navigation from the Options Menu
         */
        fun onHomeClicked()

        /**
         * Invoked right after the activity is created to create/show task items to the Header Bar
         */
        fun onStart()

        /**
         * Create options menu items from buttons (e.g., cancel, etc)
         */
        fun createOptionsMenu()

        /**
         * Checks whether the selected task has a pending phase to sync
         */
        fun checkTaskWithPendingUpdate()

        /**
         * On Cancel Task clicked
         */
        fun onCancelApplicationClicked()

        /**
         * Handles a tap on the remarks button.
         */
        fun onRemarksClicked()
    }

    /**
     * Handles navigation for the Task Details
     */
    interface Navigator {

        /**
         * Show the remarks screen for the task.
         */
        fun showRemarksScreen()

        /**
         * When the system is under processing of task actions, disables back button
         */
        fun enablePhysicalBackButton(isEnabled: Boolean)

        /**
         * When the system is under processing of task actions, disables up button
         */
        fun enableActionBarHomeButton(isEnabled: Boolean)

        /**
         * Start task service to upload pending task updates.
         */
        fun invokeTaskUploadService()

        /**
         * Applies the updated changes and navigates back a previous screen, if necessary
         *
         * @param resultCode        Code passed back to the previous screen
         * @param taskDetailUpdate  What type of update (if any) occurred
         * @param errorMessage      (Optional) Any error message that is to be displayed
         */
        fun showPreviousScreen(resultCode: Int, taskDetailUpdate: TaskDetailUpdate, errorMessage: String? = null)

        /**
         * Navigate to the notification screen
         */
        fun showNotificationScreen()

        /**
         * Navigate to form content screen with task details header
         * and task details footer with create and submit options
         */
        fun showFormsScreen(taskId: Int, isEditable: Boolean, formId: Int, formTitle: String, taskStatus: String, updateStatus: Int, isNewForm: Boolean)

        /**
         * Return to the task list (home screen)
         */
        fun showHomeScreen()

        /**
         * Show the task detail screen.
         */
        fun showTaskDetail()

        /**
         * (Re)initializes the presenter
         */
        fun initializeRemarksPresentation()
    }

    /**
     * Handles permissions for the Task Details
     */
    interface Permission {

        /**
         * Prompt the user to specify a location access permission.
         *
         * @param permissions The location access permissions to be requested.
         */
        fun requestLocationAccess(vararg permissions: String)

        /**
         * Prompt the user to specify a camera permission.
         *
         * @param permissions The camera permissions to be requested.
         */
        fun requestPictureCamera(permissions: Array<String>)

        /**
         * Prompt the user to specify a file write permission.
         *
         * @param permissions The file write permissions to be requested.
         */
        fun requestPictureWriteExternal(permissions: Array<String>)

        /**
         * Revoke URI permissions for the camera to access the determined image URI.
         */
        fun revokeUriPermissionsForCamera()
    }
}
