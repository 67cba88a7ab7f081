/*
 * Notification kinds, each with an integer code, a name and a clickable flag.
 */
package com.cynovio.holmes.model

enum class NotificationType private constructor(val intValue: Int, val stringValue: String, val isClickable: Boolean?) {
    TaskError(1, "TaskError", true),
    DownloadError(2, "DownloadError", true)
}
