/*
 * Request value carrying the task attachment that DeleteAttachmentUseCase removes.
 */
package com.cynovio.holmes.task.domain.usecase

import com.cynovio.holmes.model.repo.TaskAttachment

class DeleteAttachmentRequest(val attaachment: TaskAttachment)
