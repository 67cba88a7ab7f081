/*
 * Declares callback-based access to task screens: fetch all, by URL or by id, a permission flag,
 * bulk replacement, and a reset for any cache an implementation keeps.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.TaskScreen

interface TaskScreenDataSource {

    fun findAssignedTaskScreenPermission(callback: LoadDataCallback<Boolean>)

    fun findAll(callback: LoadDataCallback<List<TaskScreen>>)

    fun findByUrl(url: String,
                  callback: LoadDataCallback<TaskScreen>)

    fun findById(taskScreenId: String,
                 callback: LoadDataCallback<TaskScreen>)

    fun replaceAll(taskScreens: List<TaskScreen>?,
                   callback: LoadDataCallback<Void>)

    fun clearCache()
}
