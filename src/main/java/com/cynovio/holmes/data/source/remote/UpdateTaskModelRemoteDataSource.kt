/*
 * Serves the update task model contract through a single network path: uploadTask passes the
 * TaskUploadRequest and callback to WebService.uploadTaskByUpdateTaskModel and returns. The class
 * holds only the WebService reference and no state of its own, so calls need no particular order.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import com.cynovio.holmes.data.source.remote.web.WebService

import org.apache.commons.lang3.NotImplementedException

/**
 * Only uploadTask talks to the server. Every storage and query method throws NotImplementedException, so update task
 * models must be stored and read through another source.
 */
class UpdateTaskModelRemoteDataSource(private val webService: WebService): UpdateTaskModelDataSource {

    /**
     * Every method up to uploadTask throws on entry, before any argument is read. Even an empty
     * list or a null mobileTaskId raises the exception instead of being ignored.
     */
    override fun save(updateTasksModel: List<UpdateTaskModel>, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findAll(callback: LoadDataCallback<List<UpdateTaskModel>>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun find(id: Int, callback: LoadDataCallback<UpdateTaskModel>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun update(updateTasksModel: List<UpdateTaskModel>, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findByMobileTaskId(mobileTaskId: Int, callback: LoadDataCallback<List<UpdateTaskModel>>) {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * There are two deleteByTaskMobileId overloads, one taking a nullable single id and one taking
     * a list of ids. Both throw.
     */
    override fun deleteByTaskMobileId(mobileTaskId: Int?, callback: LoadDataCallback<Int>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun deleteLatestByTaskMobileId(mobileTaskId: Int, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun deleteByTaskMobileId(mobileTaskId: List<Int>, callback: LoadDataCallback<Int>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun delete(updateTaskModels: List<UpdateTaskModel>, callback: LoadDataCallback<List<UpdateTaskModel>>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findMobileTaskIds(callback: LoadDataCallback<List<Int>>) {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * The callback is typed Void, so no result payload comes back from this upload.
     * TaskRemoteDataSource.uploadTask is different: it uses another WebService method and receives
     * TaskActionUpdateResult items.
     */
    override fun uploadTask(taskUploadRequest: TaskUploadRequest, callback: LoadDataCallback<Void>) {
        this.webService.uploadTaskByUpdateTaskModel(taskUploadRequest, callback)
    }


}
