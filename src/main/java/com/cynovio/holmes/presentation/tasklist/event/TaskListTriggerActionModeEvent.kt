/*
 * Bundles the selection count, a nullable ActionMode callback and three boolean flags into one
 * immutable event.
 */
package com.cynovio.holmes.presentation.tasklist.event

import android.support.v7.view.ActionMode

class TaskListTriggerActionModeEvent(val selectedListCount: Int, val actionModeCallback: ActionMode.Callback?, val isDoDisplayProgress: Boolean,
                                     val isTaskStatusDifferent: Boolean, val isChecked: Boolean)
