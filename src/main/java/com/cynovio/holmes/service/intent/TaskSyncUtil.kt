/*
 * Builds and reads the sync status broadcast. Every intent shares one action and carries the
 * change type as its enum ordinal, keyed by the enum class name. Unassign intents also carry a
 * message string. Receivers register with the matching filter and decode the intent with the
 * getters.
 */
package com.cynovio.holmes.service.intent

import android.content.Intent
import android.content.IntentFilter

object TaskSyncUtil {
    private const val ACTION_SYNC_STATUS = "com.cynovio.holmes.ACTION_CHANGE_STATUS"
    private const val EXTRA_REMOVED_TASK_ID_LIST = "com.cynovio.holmes.EXTRA_REMOVED_TASK_ID_LIST"

    fun createTaskSyncStatusIntent(type: TaskSyncChangeType): Intent {
        val intent = Intent()
        intent.action = ACTION_SYNC_STATUS
        intent.putExtra(TaskSyncChangeType::class.java.name, type.ordinal)

        return intent
    }

    fun createTaskSyncStatusIntentFilter(): IntentFilter {
        return IntentFilter(ACTION_SYNC_STATUS)
    }

    fun createUnAssignTaskIntent(message: String): Intent {
        val intent = Intent()
        intent.action = ACTION_SYNC_STATUS
        intent.putExtra(TaskSyncChangeType::class.java.name, TaskSyncChangeType.TASK_UNASSIGNED.ordinal)
        intent.putExtra(EXTRA_REMOVED_TASK_ID_LIST, message)

        return intent
    }

    fun getUnAssignedMessage(intent: Intent): String {
        val message = intent.getStringExtra(EXTRA_REMOVED_TASK_ID_LIST)
        // Returns an empty string when no message was attached, as with intents built by
        // createTaskSyncStatusIntent.
        return message ?: ""
    }

    fun getChangeType(intent: Intent): TaskSyncChangeType? {
        var type: Int? = intent.getIntExtra(TaskSyncChangeType::class.java.name, -1)
        if (type == -1) type = null
        // A missing extra yields null; an ordinal outside the five constants, such as 7, makes get
        // throw.
        return type?.let { TaskSyncChangeType::class.java.enumConstants?.get(it) }
    }
}
