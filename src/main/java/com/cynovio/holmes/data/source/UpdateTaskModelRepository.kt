/*
 * Splits UpdateTaskModel work between two sources. uploadTask goes to the remote source, and every
 * other overridden call, including findOutgoingTaskIds, goes to the local source. Nothing is
 * combined, cached or retried, so each callback receives exactly what the chosen source reports.
 * The suspending save is inherited from the interface and ends up in the local source through the
 * callback save below.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest

class UpdateTaskModelRepository(
    private val localDataSource: UpdateTaskModelDataSource,
    private val remoteDataSource: UpdateTaskModelDataSource
) : UpdateTaskModelDataSource {

    /**
     * The inherited suspending save also reaches the local source through this method, since it
     * wraps this callback form.
     */
    override fun save(updateTaskModels: List<UpdateTaskModel>, callback: LoadDataCallback<Void>) =
        localDataSource.save(updateTaskModels, callback)

    override fun update(updateTasksModel: List<UpdateTaskModel>, callback: LoadDataCallback<Void>) =
        localDataSource.update(updateTasksModel, callback)

    /**
     * This is the only call sent to the remote source. The upload is not recorded locally here, so
     * a caller that wants a local copy must save it separately.
     */
    override fun uploadTask(request: TaskUploadRequest, callback: LoadDataCallback<Void>) =
        remoteDataSource.uploadTask(request, callback)

    override fun deleteByTaskMobileId(mobileTaskId: Int?, callback: LoadDataCallback<Int>) =
        localDataSource.deleteByTaskMobileId(mobileTaskId, callback)

    override fun deleteByTaskMobileId(mobileTaskId: List<Int>, callback: LoadDataCallback<Int>) =
        localDataSource.deleteByTaskMobileId(mobileTaskId, callback)

    override fun deleteLatestByTaskMobileId(mobileTaskId: Int, callback: LoadDataCallback<Void>) =
        localDataSource.deleteLatestByTaskMobileId(mobileTaskId, callback)

    override fun delete(
        updateTaskModel: List<UpdateTaskModel>,
        callback: LoadDataCallback<List<UpdateTaskModel>>
    ) =
        localDataSource.delete(updateTaskModel, callback)

    override fun find(id: Int, callback: LoadDataCallback<UpdateTaskModel>) =
        localDataSource.find(id, callback)

    override fun findAll(callback: LoadDataCallback<List<UpdateTaskModel>>) =
        localDataSource.findAll(callback)

    override fun findByMobileTaskId(
        mobileTaskId: Int,
        callback: LoadDataCallback<List<UpdateTaskModel>>
    ) =
        localDataSource.findByMobileTaskId(mobileTaskId, callback)

    override fun findMobileTaskIds(callback: LoadDataCallback<List<Int>>) =
        localDataSource.findMobileTaskIds(callback)

    /**
     * If the local source does not override findOutgoingTaskIds, the interface default answers,
     * and its failure reaches this callback.
     */
    override fun findOutgoingTaskIds(callback: LoadDataCallback<List<Int>>) =
        localDataSource.findOutgoingTaskIds(callback)

    companion object {

        fun getInstance(
            localDataSource: UpdateTaskModelDataSource,
            remoteDataSource: UpdateTaskModelDataSource
        ) = UpdateTaskModelRepository(localDataSource, remoteDataSource)
    }
}
