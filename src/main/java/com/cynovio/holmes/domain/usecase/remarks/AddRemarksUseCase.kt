/*
 * Saves a remark for one task or for a list of tasks. Each remark holds a message, an optional
 * attachment, the current time and the session user's name. executeUseCase validates the request
 * and picks a branch. The single-task branch saves at once, while the list branch first looks the
 * tasks up and then saves one remark per task. A request with both a task and ids, or with
 * neither, matches no branch and does nothing. The use case is itself the callback for every save,
 * so its onSuccess and onFailure forward each result.
 */
package com.cynovio.holmes.domain.usecase.remarks

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import java.util.Date

class AddRemarksUseCase constructor(
        private val sessionValuesDataSource: SessionValuesDataSource,
        private val remarkDataSource: RemarkDataSource,
        private val taskDataSource: TaskDataSource
) : UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>>(),
        LoadDataCallback<Remark> {

    /**
     * Only message, task and mobileTaskIds decide the branch, and attachment is copied onto every
     * remark created.
     */
    data class Request(val message: String? = null,
                       val attachment: TaskAttachment? = null,
                       val task: Task? = null, val mobileTaskIds: List<Int>? = null)

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        requestValues.requestValue.apply {
            val message = message
            val task = task
            val mobileTaskIds = mobileTaskIds
            val attachment = attachment

            // Only a non-null empty message with no attachment is rejected. A null message with no
            // attachment passes and is saved as empty text.
            if (message != null && message.isEmpty() && requestValues.requestValue.attachment == null) {
                useCaseCallback?.onFailure(Exception("Message or attachment is required."))
                return
            }

            // Single task: save the remark for it directly
            if (task != null && mobileTaskIds == null) {
                // A missing message is saved as an empty one.
                val remark = createRemark(attachment, task, message ?: "")
                remarkDataSource.createRemarks(remark, this@AddRemarksUseCase)
            } else if (
            mobileTaskIds != null && !mobileTaskIds.isEmpty() && task == null) {
                // Several tasks: look them up and save one remark per task
                taskDataSource.findByTaskId(mobileTaskIds, object : LoadDataCallback<List<Task>> {
                    override fun onSuccess(tasks: List<Task>?) {
                        // A null or empty lookup result saves nothing and calls no callback.
                        if (tasks != null && !tasks.isEmpty()) {
                            for (t in tasks) {
                                val remark = createRemark(attachment, t, message ?: "")
                                remarkDataSource.createRemarks(remark, this@AddRemarksUseCase)
                            }
                        }
                    }

                    // A failed lookup goes straight to the use case callback without being logged,
                    // unlike a failed save.
                    override fun onFailure(e: Exception) {
                        useCaseCallback?.let { it.onFailure(e) }
                    }
                })
            }
        }
    }

    /**
     * This runs once per saved remark, so three looked-up tasks produce three success callbacks. A
     * null remark is dropped silently.
     */
    override fun onSuccess(remark: Remark?) {
        if (remark != null) {
            // Add the remark to the task's list of remarks
            requestValues?.requestValue?.task?.let { it.remarks = it.remarks.orEmpty() + remark }

            useCaseCallback?.onSuccess(UseCaseResponse(remark))
        }
    }

    override fun onFailure(e: Exception) {
        Logger.e(TAG, "Unable to save remarks.", e)
        useCaseCallback?.onFailure(e)
    }

    private fun createRemark(attachment: TaskAttachment?, task: Task?, message: String): Remark {
        val remark = Remark()
        remark.message = message
        remark.attachment = attachment
        remark.task = task
        remark.timestamp = Date()
        // Example: the author text is the last name, then a comma and a space, then the first
        // name.
        remark.author = sessionValuesDataSource.lastName + ", " + sessionValuesDataSource.firstName
        return remark
    }

    companion object {

        internal val TAG = AddRemarksUseCase::class.java.simpleName
    }
}
