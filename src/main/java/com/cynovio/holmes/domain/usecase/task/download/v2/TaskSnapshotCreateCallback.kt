package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger

/**
 * Callback object that is passed in to any creation of task snapshot
 * data. It logs whether the snapshots were created.
 */
internal class TaskSnapshotCreateCallback internal constructor() : LoadDataCallback<Void> {

    /**
     * Errors are logged only; nothing is passed on, so a failed snapshot does not stop the
     * download.
     */
    override fun onFailure(e: Exception) {
        Logger.e(TaskDownloadUseCase.TAG, "Failed to create task snapshots", e)
    }

    /**
     * There is no result to read; the Void is always ignored.
     */
    override fun onSuccess(data: Void?) {
        Logger.d(TaskDownloadUseCase.TAG, "Successfully created task snapshots")
    }
}
