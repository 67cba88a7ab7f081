/*
 * Holds a task's snapshot string with its mobile task id, creation date and status.
 */
package com.cynovio.holmes.tasksnapshot.domain.model

import java.util.Date

class TaskSnapshot(val mobileTaskId: Int,
                   val taskSnapshot: String,
                   var id: Int = 0,
                   var dateCreated: Date,
                   var taskStatus: String)
