/*
 * Returns the check outcome, which may be null, with the action and select-all flag.
 */
package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.TaskValidationResult

class TaskActionMandatoryCheckRequestSuccessEvent(val result: TaskValidationResult?, val action: Action, val isSelectedAll: Boolean)
