/*
 * Declares storage, lookup and upload of UpdateTaskModel records, keyed either by an integer id or
 * by a mobile task id. Most members report through a LoadDataCallback. One save overload suspends
 * instead, and findOutgoingTaskIds has a default body, so implementers may leave it out.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.apache.commons.lang3.NotImplementedException

interface UpdateTaskModelDataSource {

    fun find(id: Int, callback: LoadDataCallback<UpdateTaskModel>)
    fun findAll(callback: LoadDataCallback<List<UpdateTaskModel>>)
    fun findByMobileTaskId(mobileTaskId: Int, callback: LoadDataCallback<List<UpdateTaskModel>>)
    fun findMobileTaskIds(callback: LoadDataCallback<List<Int>>)

    /**
     * Unless overridden, this reports a NotImplementedException through onFailure instead of
     * throwing, so callers must handle the failure path.
     */
    fun findOutgoingTaskIds(callback: LoadDataCallback<List<Int>>){
        callback.onFailure(NotImplementedException("Method not yet implemented"))
    }

    fun save(updateTaskModels: List<UpdateTaskModel>, callback: LoadDataCallback<Void>)

    /**
     * Bridges to the callback save above. It returns once onSuccess fires and rethrows the
     * exception passed to onFailure. The callback must fire exactly once, or the coroutine stays
     * suspended or throws on a second resume.
     */
    suspend fun save(updateTaskModels: List<UpdateTaskModel>) = suspendCoroutine<Unit> { cont ->
        save(updateTaskModels, object : LoadDataCallback<Void> {
            override fun onFailure(e: Exception) {
                cont.resumeWithException(e)
            }

            override fun onSuccess(data: Void?) {
                cont.resume(Unit)
            }
        })
    }

    fun update(updateTasksModel: List<UpdateTaskModel>, callback: LoadDataCallback<Void>)

    fun uploadTask(request: TaskUploadRequest, callback: LoadDataCallback<Void>)

    /**
     * There are two deleteByTaskMobileId overloads: this one takes a nullable single id, and the
     * one below takes a list.
     */
    fun deleteByTaskMobileId(mobileTaskId: Int?, callback: LoadDataCallback<Int>)

    fun deleteByTaskMobileId(mobileTaskId: List<Int>, callback: LoadDataCallback<Int>)

    fun deleteLatestByTaskMobileId(mobileTaskId: Int, callback: LoadDataCallback<Void>)

    fun delete(updateTaskModel: List<UpdateTaskModel>, callback: LoadDataCallback<List<UpdateTaskModel>>)
}
