/*
 * Declares the feedback a task screen gives: notices, a success sound, a delete warning and titled
 * error or confirmation messages.
 */
package com.cynovio.holmes.presentation

interface TaskView {

    fun showEmptyAttachmentFound(caption: String)

    fun playSuccessNotificationSound()

    fun showDeleteTaskWarningMessage()

    fun showActionErrorMessage(tilte: String, message: String)

    fun showActionConfirmationMessage(title: String, message: String)
}
