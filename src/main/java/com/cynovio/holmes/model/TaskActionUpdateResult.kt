/*
 * Holds the outcome of a task action update: the action, a correlation id, the updated task,
 * per-field results and a numeric result code.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.repo.Task

class TaskActionUpdateResult {
    var action: String? = null
        private set
    var correlationId: String? = null
        private set
    var updatedTask: Task? = null
        private set
    var formFieldResult: List<FormFieldActionUpdateResult>? = null
        private set
    var result: Int = 0
        private set

    override fun toString(): String {
        // If no task is present, "[Missing]" is shown in its place.
        val id = if (updatedTask != null) updatedTask!!.id else "[Missing]"
        val status = TaskUpdateResult.findByValue(result)
        // The !! throws NullPointerException when findByValue returns null for the result code.
        return "Action: $action, Correlation ID: $correlationId, Result${status!!.stringValue}, Task ID $id"
    }
}
