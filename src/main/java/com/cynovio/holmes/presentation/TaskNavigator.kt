/*
 * Declares the callbacks that task logic uses to drive its host screen: adding, enabling or
 * removing buttons and menus, returning to the task list and closing.
 */
package com.cynovio.holmes.presentation

interface TaskNavigator {

    fun addActionButton(label: String, enabled: Boolean)

    fun clearActionButton()

    fun toggleActionButtonEnabled(enabled: Boolean)

    fun showTaskListScreen(refresh: Boolean)

    fun finish()

    fun addCancelMenu(enabled: Boolean)

    fun addRemoveScanButton(addButton: Boolean)

    fun toggleActionBarMenuEnabled(enabled: Boolean)

    fun addRemarksButton(enabled: Boolean)
}
