package com.cynovio.holmes.commons.ui.notification

/**
 * A representation of an "in-app" notification.
 */
interface InAppNotification {


    /**
     * Set the message to display in this notification.
     * @param messageRes The notification message as a String resource.
     * @return This [InAppNotification].
     */
    fun setMessage(messageRes: Int)
            : InAppNotification


    /**
     * Display this notification.
     */
    fun show()


    /**
     * Set the message to display in this notification.
     * @param message The notification message as a String.
     * @return This [InAppNotification].
     */
    fun setMessage(message: String): InAppNotification


}
