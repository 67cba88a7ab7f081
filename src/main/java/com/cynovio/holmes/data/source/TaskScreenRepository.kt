/*
 * Serves task screens from an in-memory list shared by every instance and held through a weak
 * reference. When that list is empty or no longer available, it falls back to the local source.
 * findAll fills the list from a successful local read. The other reads and writes pass straight to
 * the local source without touching the list.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.TaskScreen

import java.lang.ref.WeakReference

class TaskScreenRepository(private val localDataSource: TaskScreenDataSource) :
        TaskScreenDataSource {

    override fun clearCache() = taskScreens.clear()

    override fun findAll(callback: LoadDataCallback<List<TaskScreen>>) {
        // A non-empty cached list answers immediately without touching the local source. An empty
        // list, or a reference that returns null, falls through to the local read.
        taskScreens.get()?.let {
            if (!it.isEmpty()) {
                callback.onSuccess(taskScreens.get())
                return
            }
        }

        localDataSource.findAll(object : LoadDataCallback<List<TaskScreen>> {
            override fun onFailure(e: java.lang.Exception) {
                callback.onFailure(e)
            }

            override fun onSuccess(taskScreens: List<TaskScreen>?) {
                // Appends the loaded screens to the shared list if it is still reachable. The
                // caller receives the loaded list itself, not the cached one.
                taskScreens?.let { taskScreens -> TaskScreenRepository.taskScreens.get()?.addAll(taskScreens) }
                callback.onSuccess(taskScreens)
            }
        })
    }

    override fun findByUrl(url: String,
                           callback: LoadDataCallback<TaskScreen>) =
            localDataSource.findByUrl(url, callback)

    override fun findById(taskScreenId: String,
                          callback: LoadDataCallback<TaskScreen>) =
            localDataSource.findById(taskScreenId, callback)

    override fun replaceAll(taskScreens: List<TaskScreen>?, callback: LoadDataCallback<Void>) =
            localDataSource.replaceAll(taskScreens, callback)

    override fun findAssignedTaskScreenPermission(callback: LoadDataCallback<Boolean>) =
            localDataSource.findAssignedTaskScreenPermission(callback)

    companion object {

        // Shared by every repository instance. It is held weakly, so the list can be reclaimed,
        // after which get() yields null.
        private val taskScreens: WeakReference<MutableList<TaskScreen>> = WeakReference(mutableListOf())

        fun getInstance(localDataSource: TaskScreenDataSource): TaskScreenRepository =
                TaskScreenRepository(localDataSource)
    }
}
