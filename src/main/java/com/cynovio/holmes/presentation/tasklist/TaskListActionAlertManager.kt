/*
 * Builds the task-list dialogs with AlertManager and answers them only by posting events on the
 * shared event bus. A confirmed or validated action becomes a TaskActionRequestEvent with the
 * chosen tasks, and a declined one becomes an ActionModeCancelEvent. The remark prompt also posts
 * the typed remark for the tasks' mobile ids before the action request. The validation dialog may
 * chain into a second confirmation for tasks with missing fields.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.presentation.tasklist.event.ActionModeCancelEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionRequestEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskRemarkUpdateEvent
import com.cynovio.holmes.util.AlertManager

/**
 * The dialogs around a task action on the list: confirmation, remark prompt and the result of the
 * mandatory-field check. A confirmed action is posted as a [TaskActionRequestEvent]; a dismissed one
 * ends the action mode.
 */
class TaskListActionAlertManager(private val context: Context) {

    private fun post(event: Any) = EventBusFactory.instance.eventBus.post(event)

    /**
     * A fresh anonymous ActionModeCancelEvent is made on each call, and subscribers receive it by
     * its type.
     */
    private fun cancel() = post(object : ActionModeCancelEvent {})

    private fun confirm(title: String?, message: String, onConfirm: () -> Unit) {
        // One listener serves both buttons: only the positive one runs onConfirm, and the negative
        // one cancels the action mode.
        val listener = DialogInterface.OnClickListener { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) onConfirm() else cancel()
        }
        AlertManager.newDialog(context, title, message, "Yes", listener, "No", listener).show()
    }

    fun showConfirmationAlertDialog(tasks: List<TaskListItemViewModel>, contents: List<AlertManager.Content>,
                                    action: Action, taskScreen: TaskScreen) {
        // The message is the contents' non-null messages one per line, so messages A, null and B
        // give A and B on two lines.
        confirm(action.label, contents.mapNotNull { it.message }.joinToString("\n")) {
            post(TaskActionRequestEvent(tasks, action, true))
        }
    }

    fun showRemarkPromptDialog(tasks: List<TaskListItemViewModel>, taskScreen: TaskScreen, action: Action) {
        // The remark field is set as the dialog's view and is read only when OK is tapped.
        val remark = EditText(context)
        val listener = DialogInterface.OnClickListener { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The remark update is posted before the action request and is keyed by each
                // task's mobileTaskId.
                post(TaskRemarkUpdateEvent(tasks.map { it.mobileTaskId }, remark.text.toString()))
                post(TaskActionRequestEvent(tasks, action, true))
            } else {
                cancel()
            }
        }
        AlertManager.newDialog(context, action.label, action.confirmation, "OK", listener, "Cancel", listener)
                .apply { setView(remark) }
                .show()
    }

    /**
     * Tasks with errors are listed and left out; tasks with missing fields go ahead once confirmed;
     * the rest go ahead at once.
     */
    fun displayValidationAlertDialog(action: Action, result: TaskValidationResult, taskScreen: TaskScreen) {
        val ready = result.tasksToBeSubmittedImmediately.toList()
        val unconfirmed = result.tasksForMissingFieldsConfirmation.toList()
        // An empty task list ends the action mode instead of requesting the action for no tasks.
        val proceed = { tasks: List<TaskListItemViewModel> ->
            if (tasks.isEmpty()) cancel() else post(TaskActionRequestEvent(tasks, action, true))
        }
        when {
            // Errors come first: OK sends the ready tasks, or, when some tasks lack fields, asks
            // again and sends the ready and missing-field tasks on Yes; No there cancels
            // everything, the ready tasks too.
            result.taskWithError.isNotEmpty() -> AlertManager.newDialog(context, context.getString(R.string.error_title_warning),
                    result.tasksWithErrorString.joinToString("\n"), "OK",
                    DialogInterface.OnClickListener { _, _ ->
                        if (unconfirmed.isEmpty()) proceed(ready)
                        else confirm(context.getString(R.string.error_title_warning),
                                result.tasksForMissingFieldsConfirmationTaskNumbers.joinToString("\n")) { proceed(ready + unconfirmed) }
                    }, "Cancel",
                    DialogInterface.OnClickListener { _, _ -> cancel() }).show()
            // With no errors but missing fields, Yes sends the ready and missing-field tasks
            // together.
            unconfirmed.isNotEmpty() -> confirm(context.getString(R.string.error_title_warning),
                    result.tasksForMissingFieldsConfirmationTaskNumbers.joinToString("\n")) { proceed(ready + unconfirmed) }
            else -> proceed(ready)
        }
    }
}
