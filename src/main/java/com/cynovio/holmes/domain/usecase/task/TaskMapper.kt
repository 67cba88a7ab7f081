/*
 * Converts task data between the TaskInfo model and the Task repository entity by plain property
 * assignment. The two functions mirror each other: each creates an empty object with its
 * no-argument constructor and assigns the same 34 properties in the same order. A round trip
 * therefore keeps exactly those properties, and both functions are internal to the module.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.repo.Task

/**
 * Builds a new Task and leaves the receiver unchanged. Any Task property outside this list keeps
 * whatever the no-argument constructor gives it. A property added to both types must be copied
 * here and in toInfo, or it is lost on conversion.
 */
internal fun TaskInfo.toEntity(): Task {
    val entity = Task()
    entity.agentId = agentId
    entity.archiveDate = archiveDate
    entity.assignedDate = assignedDate
    entity.capturedMobileLocation = capturedMobileLocation
    entity.correlationId = correlationId
    entity.createdBy = createdBy
    entity.dateCreated = dateCreated
    entity.dateCreatedIdentifier = dateCreatedIdentifier
    entity.dispatchAddress = dispatchAddress
    entity.dispatchDate = dispatchDate
    entity.dispatchTimeInSeconds = dispatchTimeInSeconds
    entity.displayText = displayText
    entity.dueDate = dueDate
    entity.id = id
    entity.isStub = isStub
    entity.isDispatchDateTimeModified = isDispatchDateTimeModified
    entity.isDispatchAcknowledged = isDispatchAcknowledged
    entity.isPendingSubmit = isPendingSubmit
    entity.isReadyForSync = isReadyForSync
    entity.isSaved = isSaved
    entity.isValid = isValid
    entity.lastAssignedAgentId = lastAssignedAgentId
    entity.lastModifiedDate = lastModifiedDate
    entity.mobileLastModifiedDate = mobileLastModifiedDate
    entity.mobileTaskId = mobileTaskId
    entity.nextTaskStatus = nextTaskStatus
    entity.objectId = objectId
    entity.priority = priority
    // The sync state is carried as its raw integer, so the entity and the info agree on it without
    // translation.
    entity.syncStatusInt = syncStatusInt
    entity.serviceTypeId = serviceTypeId
    entity.submittedDate = submittedDate
    entity.taskNumber = taskNumber
    entity.taskStatus = taskStatus
    entity.hasAttachment = hasAttachment
    return entity
}

/**
 * Reverse of toEntity over the same property list. For example, info.toEntity().toInfo() yields a
 * new TaskInfo whose 34 listed properties equal the original's, while any other property is back
 * at its constructor default.
 */
internal fun Task.toInfo(): TaskInfo {
    val info = TaskInfo()
    info.agentId = agentId
    info.archiveDate = archiveDate
    info.assignedDate = assignedDate
    info.capturedMobileLocation = capturedMobileLocation
    info.correlationId = correlationId
    info.createdBy = createdBy
    info.dateCreated = dateCreated
    info.dateCreatedIdentifier = dateCreatedIdentifier
    info.dispatchAddress = dispatchAddress
    info.dispatchDate = dispatchDate
    info.dispatchTimeInSeconds = dispatchTimeInSeconds
    info.displayText = displayText
    info.dueDate = dueDate
    info.id = id
    info.isStub = isStub
    info.isDispatchDateTimeModified = isDispatchDateTimeModified
    info.isDispatchAcknowledged = isDispatchAcknowledged
    info.isPendingSubmit = isPendingSubmit
    info.isReadyForSync = isReadyForSync
    info.isSaved = isSaved
    info.isValid = isValid
    info.lastAssignedAgentId = lastAssignedAgentId
    info.lastModifiedDate = lastModifiedDate
    info.mobileLastModifiedDate = mobileLastModifiedDate
    info.mobileTaskId = mobileTaskId
    info.nextTaskStatus = nextTaskStatus
    info.objectId = objectId
    info.priority = priority
    info.syncStatusInt = syncStatusInt
    info.serviceTypeId = serviceTypeId
    info.submittedDate = submittedDate
    info.taskNumber = taskNumber
    info.taskStatus = taskStatus
    info.hasAttachment = hasAttachment
    return info
}
