/*
 * Stores update task models as UpdateTaskModelEntity rows through UpdateTaskModelDao. It converts
 * in both directions with UpdateTaskModel.Mapper and drops any model or entity that the mapper
 * turns into null. Most methods wrap the DAO call in a try block and report through a
 * LoadDataCallback, sending exceptions to onFailure. Models are matched by event id for deletion
 * and by mobile task id for lookups and deletes. Upload is left to the remote data source.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.UpdateTaskModelDao
import com.cynovio.holmes.data.source.UpdateTaskModelDataSource
import com.cynovio.holmes.data.source.local.entity.UpdateTaskModelEntity
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import org.apache.commons.lang3.NotImplementedException

/**
 * Concrete implementation of a data source as a db.
 */

class UpdateTaskModelLocalDataSource(
        private val updateTaskModelDao: UpdateTaskModelDao
) : UpdateTaskModelDataSource {

    override fun delete(updateTaskModels: List<UpdateTaskModel>, callback: LoadDataCallback<List<UpdateTaskModel>>) {
        try {
            // Deletion is keyed by event id, and the matching entities are loaded and deleted
            // inside batchExecute. The callback receives the input list as given, including models
            // that had no stored entity.
            val ids: List<String> = updateTaskModels.map { it.eventId }
            updateTaskModelDao.batchExecute {
                val updateTaskModelEntities = updateTaskModelDao.getByEventIdIn(ids)
                updateTaskModelDao.delete(updateTaskModelEntities)
            }
            callback.onSuccess(updateTaskModels)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun deleteByTaskMobileId(id: Int?, callback: LoadDataCallback<Int>) {
        try {
            // The Int the DAO returns is passed on unchanged, and the list overload sums these per
            // id.
            val result = updateTaskModelDao.delete(id)
            callback.onSuccess(result)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun deleteByTaskMobileId(mobileTaskId: List<Int>, callback: LoadDataCallback<Int>) {
        // Each id is deleted separately and its result is added to the total. A failing id calls
        // onFailure and the loop moves on, and onSuccess is still called at the end with the sum
        // for the other ids. Example: ids [1, 2, 3] returning 2, 0 and 1 give 3.
        var result = 0
        mobileTaskId.forEach {
            try {
                result += updateTaskModelDao.delete(it)
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
        callback.onSuccess(result)
    }

    override fun deleteLatestByTaskMobileId(mobileTaskId: Int, callback: LoadDataCallback<Void>) {
        try {
            val updateTaskModel = updateTaskModelDao.findLatestByTaskMobileId(mobileTaskId)
            // Having no stored model for the task is not an error, and the callback still gets
            // onSuccess.
            if (updateTaskModel != null) {
                updateTaskModelDao.delete(updateTaskModel)
            }

            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun find(id: Int, callback: LoadDataCallback<UpdateTaskModel>) {
        try {
            val updateTaskModel: UpdateTaskModelEntity? = updateTaskModelDao.find(id)
            if (updateTaskModel != null) {
                callback.onSuccess(UpdateTaskModel.Mapper.toModel(updateTaskModel))
            }
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findAll(callback: LoadDataCallback<List<UpdateTaskModel>>) {
        try {
            val list = updateTaskModelDao.findAll()
            val notesList = mutableListOf<UpdateTaskModel>()
            // Entities the mapper cannot convert are left out, so the list may be shorter than the
            // stored rows.
            list.forEach { entity ->
                UpdateTaskModel.Mapper.toModel(entity)?.let {
                    notesList.add(it)
                }
            }
            callback.onSuccess(notesList)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findByMobileTaskId(mobileTaskId: Int, callback: LoadDataCallback<List<UpdateTaskModel>>) {
        try {
            val list: List<UpdateTaskModelEntity> = updateTaskModelDao.getUpdateTaskModelByMobileId(mobileTaskId)
            val notesList = mutableListOf<UpdateTaskModel>()
            list.forEach { entity ->
                UpdateTaskModel.Mapper.toModel(entity)?.let {
                    notesList.add(it)
                }
            }
            callback.onSuccess(notesList)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findMobileTaskIds(callback: LoadDataCallback<List<Int>>) {
        try {
            val mobileTasksIds: List<Int> = updateTaskModelDao.find()
            callback.onSuccess(mobileTasksIds)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun findOutgoingTaskIds(callback: LoadDataCallback<List<Int>>) {
        try {
            val taskIds: List<Int> = updateTaskModelDao.findOutgoingTaskIds()
            callback.onSuccess(taskIds)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun save(updateTasksModel: List<UpdateTaskModel>, callback: LoadDataCallback<Void>) {
        try {
            // New rows go through the DAO's create method. A failure midway leaves the earlier
            // models written and reports the exception.
            updateTasksModel.forEach {
                UpdateTaskModel.Mapper.toEntity(it)?.let {
                    updateTaskModelDao.create(it)
                }
            }
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun update(updateTasksModel: List<UpdateTaskModel>, callback: LoadDataCallback<Void>) {
        try {
            // Works the same as save but goes through the DAO's save method.
            updateTasksModel.forEach {
                UpdateTaskModel.Mapper.toEntity(it)?.let {
                    updateTaskModelDao.save(it)
                }
            }
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun uploadTask(updateTasksModel: TaskUploadRequest, callback: LoadDataCallback<Void>) {
        // Throws instead of calling the callback, so callers get the exception directly.
        throw NotImplementedException("Only used in remote")
    }
}
