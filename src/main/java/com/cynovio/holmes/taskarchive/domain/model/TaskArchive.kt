/*
 * Holds one archived task as a mutable domain object: identifiers, display and service fields,
 * dates, status flags and an optional snapshot entity. Only dispatchDate, serviceBgColor and
 * snapshot may be null.
 */
package com.cynovio.holmes.taskarchive.domain.model

import com.cynovio.holmes.data.source.local.entity.TaskSnapshotEntity

import java.util.Date

class TaskArchive(
    var mobileTaskId: Int,
    var taskNumber: String,
    var serviceGroup: String,
    var displayText: String,
    var archiveDate: Date,
    var hasAttachment: Boolean,
    var priority: Int,
    var dispatchDate: Date?,
    var hasDispatchAddress: Boolean,
    var taskNumberPrefix: String,
    var serviceBgColor: String?,
    var snapshot: TaskSnapshotEntity?,
    var taskStatus: String,
    var isValid: Boolean)
