/*
 * Task download outcomes, each pairing a numeric code, 0 to 2 in declaration order, with a
 * user-facing message.
 */
package com.cynovio.holmes.domain.usecase.task.download

enum class TaskDownloadResponseCode private constructor(val intValue: Int, val stringValue: String) {

    NoStub(0, "No task updates available."),
    FailedStubDownload(1, "Task sync failed. If the problem persists, contact the Administrator."),
    DownloadSuccess(2, "Task Downloaded successfully")
}
