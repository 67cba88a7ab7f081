/*
 * Declares how task attachments are looked up, created, saved and deleted, with each outcome
 * reported through a LoadDataCallback. Two default suspend methods turn the callback lookup and
 * the batch save into coroutine calls. They resume with the result on onSuccess and rethrow the
 * exception passed to onFailure.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.TaskAttachment
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

interface AttachmentDataSource {

    fun findByWebAttachmentId(id: Int, callback: LoadDataCallback<TaskAttachment>)

    fun findByAttachmentId(id: Int, callback: LoadDataCallback<TaskAttachment>)

    /**
     * Uses suspendCancellableCoroutine, so the waiting coroutine can be cancelled before the
     * callback fires. Implementations must pass a non-null attachment, because `!!` throws
     * NullPointerException inside onSuccess instead of resuming.
     */
    suspend fun findByAttachmentId(id: Int): TaskAttachment =
            suspendCancellableCoroutine { continuation -> findByAttachmentId(id, object : LoadDataCallback<TaskAttachment>{
                override fun onSuccess(attachment: TaskAttachment?) {
                    continuation.resume(attachment!!)
                }

                override fun onFailure(e: Exception) {
                    continuation.resumeWithException(e)
                }
            }) }

    fun createAttachment(attachment: TaskAttachment, callback: LoadDataCallback<TaskAttachment>)

    fun saveAttachment(attachment: TaskAttachment, callback: LoadDataCallback<TaskAttachment>)

    fun saveAttachment(attachments: List<TaskAttachment>, callback: LoadDataCallback<List<TaskAttachment>>)

    /**
     * Uses plain suspendCoroutine, so cancelling the caller does not end the wait; the coroutine
     * stays suspended until the callback answers. A null list breaks the `!!` in the same way.
     */
    suspend fun saveAttachmentSuspending(attachments: List<TaskAttachment>): List<TaskAttachment> =
            suspendCoroutine { continuation ->
                saveAttachment(attachments, object : LoadDataCallback<List<TaskAttachment>> {
                    override fun onSuccess(response: List<TaskAttachment>?) {
                        continuation.resume(response!!)
                    }

                    override fun onFailure(e: Exception) {
                        continuation.resumeWithException(e)
                    }
                })
            }

    fun deleteAttachment(attachment: TaskAttachment, callback: LoadDataCallback<Void>)
    fun deleteAttachment(attachments: List<TaskAttachment>, callback: LoadDataCallback<Void>)
    fun findAttachmentByTaskId(taskId: Int, callback: LoadDataCallback<List<TaskAttachment>>)
}
