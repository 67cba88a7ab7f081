/*
 * Declares the storage contract for task action update detail records. It covers creating, saving
 * and deleting them, one at a time, in bulk or by owning task. It also covers looking them up by
 * id, mobile id, web id or upload flags. Every operation reports its outcome through a
 * LoadDataCallback rather than a return value, so callers must not assume the result is ready when
 * the call returns.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

interface TaskActionUpdateDetailDataSource {
    fun create(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>)

    fun delete(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>)

    fun delete(taskActionUpdateDetails: List<TaskActionUpdateDetail>, callback: LoadDataCallback<List<TaskActionUpdateDetail>>)

    fun deleteByTask(task: Task, callback: LoadDataCallback<Task>)

    fun deleteByTask(task: List<Task>, callback: LoadDataCallback<List<Task>>)

    /**
     * Takes no input, and success carries Void, so only completion or failure is signalled.
     */
    fun deleteOnlineTaskActionUpdateDetailWithNullTask(callback: LoadDataCallback<Void>)

    fun find(callback: LoadDataCallback<List<TaskActionUpdateDetail>>)

    fun find(id: Int, callback: LoadDataCallback<TaskActionUpdateDetail>)

    fun find(isUploadable: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>)

    fun find(isUploadable: Boolean, isFirst: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>)

    fun findByMobileId(mobileId: Int, callback: LoadDataCallback<TaskActionUpdateDetail>)

    fun findByWebId(taskId: String, callback: LoadDataCallback<TaskActionUpdateDetail>)

    fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>)
}
