/*
 * Data class pairing alert content with an action, so equality compares all three values.
 */
package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.util.AlertManager

data class TaskActionRequestSuccessEvent(val alertContent: AlertManager.Content, val action: Action, val displayContent: Boolean)
