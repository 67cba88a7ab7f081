/*
 * Declares entry points for deleting a task, running a named action and building menus.
 */
package com.cynovio.holmes.presentation

interface TaskPresenter {

    fun attemptDeleteTask()

    fun attemptAction(action: String)

    fun onCreateOptionsMenu()
}
