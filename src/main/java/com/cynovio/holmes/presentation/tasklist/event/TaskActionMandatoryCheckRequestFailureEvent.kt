/*
 * Describes a failed mandatory check through one required error message.
 */
package com.cynovio.holmes.presentation.tasklist.event

interface TaskActionMandatoryCheckRequestFailureEvent {
    val errorMessage: String
}
