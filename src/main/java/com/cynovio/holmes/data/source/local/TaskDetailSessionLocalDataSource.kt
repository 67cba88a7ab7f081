package com.cynovio.holmes.data.source.local

import android.content.Context
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication

/**
 * Concrete implementation of the [TaskDetailSessionDataSource] that retrieves and saves task detail session-relevant configuration values
 * to the shared preferences of the Android-based operating system.
 */
class TaskDetailSessionLocalDataSource private constructor(context: Context) : HolmesPreferences(context), TaskDetailSessionDataSource {

    /**
     * All keys below live in the single preference file named by PREF_NAME_TASK_DETAIL_SESSION, so
     * clearing that file resets every value here.
     */
    companion object {
        /**
         * The specific instance of this data source implementation for this application.
         */
        private var INSTANCE: TaskDetailSessionDataSource? = null

        /**
         * Indicates the name of the preference item for the last created new task ID.
         */
        val KEY_LAST_NEW_TASK_ID = "lastNewTaskId"

        /**
         * Indicates the name of the preference document containing all the task detail session-relevant preference items.
         */
        private val PREF_NAME_TASK_DETAIL_SESSION = "com.cormant.holmes.TASK_DETAIL_SESSION"

        private val KEY_LAST_DIRTY_TASK_ID = "lastDirtyTaskId"
        private val KEY_IS_LAST_DOWNLOADED_ATTACHMENT_VIDEO = "IsLastDownloadedAttachmentVideo"
        private val KEY_LAST_DOWNLOADED_ATTACHMENT_ID = "LastDownloadedAttachmentId"

        /**
         * Creates a singleton of the [TaskDetailSessionDataSource] and then returns it.
         *
         * @param context The context of the Android-based operating system used to connect to the shared preferences of the Android-based environment.
         */
        fun getInstance(context: Context? = null): TaskDetailSessionDataSource {
            // The instance is created lazily. Once it exists, any context passed later is ignored,
            // and the first caller's context, or the application context, is kept for good.
            if (INSTANCE == null) {
                // When no context is given, the application context is used. This avoids tying the
                // singleton to a short-lived Activity context.
                INSTANCE = TaskDetailSessionLocalDataSource(context ?: LocationAwareApplication.getContext())
            }
            return INSTANCE!!
        }
    }

    /**
     * Clears the data store of the identifier of the last dirty task that was saved.
     *
     * The last dirty task typically serves as a task being edited by the user. It assumes no data has been changed or still hasn't
     * been saved. Once it has been saved, this value should be cleared.
     */
    override fun clearLastDirtyTaskId() {
        // Clearing writes the DIRTY_TASK_ID_NONE sentinel rather than removing the key. The
        // getter's default is the same sentinel, so "never set" and "cleared" read the same.
        saveIntPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_LAST_DIRTY_TASK_ID, TaskDetailSessionDataSource.DIRTY_TASK_ID_NONE)
    }

    /**
     * Clears the data store of the identifier of the last saved new task.
     */
    override fun clearLastNewTaskId() {
        // As with the dirty id, clearing stores NEW_TASK_ID_NONE, which is also the getter's
        // default.
        saveIntPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_LAST_NEW_TASK_ID, TaskDetailSessionDataSource.NEW_TASK_ID_NONE)
    }

    /**
     * Gets the identifier of the last dirty task that was saved.
     *
     * The last dirty task typically serves as a task being edited by the user. It assumes no data has been changed or still hasn't
     * yet been saved. Once it has been saved, this value should be cleared.
     *
     * Sets the identifier of the last dirty task that was saved.
     *
     * The last dirty task typically serves as a task being edited by the user. It assumes no data has been changed or still hasn't
     * been saved. Once it has been saved, this value should be cleared.
     *
     * @param id The integer identifier of the task to be set as the last dirty task saved.
     */
    override var lastDirtyTaskId: Int
        get() {
            return getIntPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_LAST_DIRTY_TASK_ID, TaskDetailSessionDataSource.DIRTY_TASK_ID_NONE)
        }
        set(id) {
            saveIntPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_LAST_DIRTY_TASK_ID, id)
        }

    /**
     * Gets the identifier of the last downloaded attachment.
     *
     * @return The integer identifier of the last downloaded attachment.
     *
     * Sets the identifier of the last download attachment.
     *
     * @param id The identifier of the downloaded attachment.
     */
    override var lastDownloadedAttachmentId: Int
        get() {
            // Returns 0 when no attachment id was ever stored. There is no separate "none" constant
            // for this value.
            return getIntPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_LAST_DOWNLOADED_ATTACHMENT_ID, 0)
        }
        set(id) {
            saveIntPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_LAST_DOWNLOADED_ATTACHMENT_ID, id)
        }

    /**
     * Gets the identifier of the last saved new task.
     *
     * Sets the identifier of the last new task that was saved.
     */
    override var lastNewTaskId: Int
        get() {
            return getIntPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_LAST_NEW_TASK_ID, TaskDetailSessionDataSource.NEW_TASK_ID_NONE)
        }
        set(id) {
            saveIntPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_LAST_NEW_TASK_ID, id)
        }

    /**
     * Gets a value indicating whether the last downloaded attachment is a video or not.
     *
     * @return True indicates the last downloaded attachment is a video; otherwise, it isn't a video.
     *
     * Sets a value indicating whether the last downloaded attachment is a video or not.
     *
     * @param isVideo Indicates the last downloaded attachment is a video.
     * True indicates the last downloaded attachment is a video; otherwise, it isn't a video.
     */
    override var isLastDownloadedAttachmentVideo: Boolean
        get() {
            // Returns false when the flag was never stored.
            return getBooleanPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_IS_LAST_DOWNLOADED_ATTACHMENT_VIDEO, false)
        }
        set(isVideo) {
            saveBooleanPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_IS_LAST_DOWNLOADED_ATTACHMENT_VIDEO, isVideo)
        }
}
