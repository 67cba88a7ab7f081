/*
 * Holds per-session task detail markers: the last dirty and new task ids and the last downloaded
 * attachment's id and video flag, with sentinel values meaning none.
 */
package com.cynovio.holmes.data.source

interface TaskDetailSessionDataSource {

    var lastDirtyTaskId: Int

    var lastNewTaskId: Int

    var lastDownloadedAttachmentId: Int

    var isLastDownloadedAttachmentVideo: Boolean

    fun clearLastNewTaskId()

    fun clearLastDirtyTaskId()

    companion object {
        // The setters are private, so other code cannot reassign these sentinels.
        var DIRTY_TASK_ID_NONE = -2
            private set
        var NEW_TASK_ID_NONE = -1
            private set
    }
}
