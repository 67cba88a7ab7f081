/*
 * Keeps a per-task flag saying whether an attachment is being transcoded, stored in one named
 * preferences file through HolmesPreferences. The instance is created lazily on the first
 * getInstance call and reused after that.
 */
package com.cynovio.holmes.data.source.local

import android.content.Context
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication

class TaskVideoTranscodeSessionLocalDataSource(context: Context) :
        HolmesPreferences(context), TaskVideoTranscodeDataSource {

    companion object {

        private var INSTANCE: TaskVideoTranscodeDataSource? = null

        private val KEY_IS_TRANSCODING_ATTACHMENT = "isTranscodingAttachment"
        private val PREF_NAME_TASK_VIDEO_TRANSCODING_SESSION =
                "com.cormant.holmes.TASK_DETAIL_SESSION"

        /**
         * Only the first call's context matters; later calls return the stored instance. A null
         * context falls back to the application context.
         */
        fun getInstance(context: Context?): TaskVideoTranscodeDataSource =
                INSTANCE ?: TaskVideoTranscodeSessionLocalDataSource(context
                        ?: LocationAwareApplication.getContext()).also { INSTANCE = it }
    }

    /**
     * Clears the whole preferences file, dropping the flags for every task at once.
     */
    override fun clearTaskVideoTranscodeStatuses() =
            clearPreference(PREF_NAME_TASK_VIDEO_TRANSCODING_SESSION)

    /**
     * The key is the constant followed by the task number, so task "42" uses
     * "isTranscodingAttachment42". A missing key reads as false.
     */
    override fun isTranscodingAttachment(taskNumber: String): Boolean =
            getBooleanPreference(PREF_NAME_TASK_VIDEO_TRANSCODING_SESSION,
                    KEY_IS_TRANSCODING_ATTACHMENT + taskNumber, false)

    override fun setIsTranscodingAttachment(taskNumber: String, isTranscoding: Boolean) =
            saveBooleanPreference(PREF_NAME_TASK_VIDEO_TRANSCODING_SESSION,
                    KEY_IS_TRANSCODING_ATTACHMENT + taskNumber, isTranscoding)

}
