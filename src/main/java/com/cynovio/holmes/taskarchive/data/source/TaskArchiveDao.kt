/*
 * Declares the data-access contract for archive entities keyed by Int, on top of the shared
 * template.
 */
package com.cynovio.holmes.taskarchive.data.source

import com.cynovio.holmes.dao.DaoTemplate
import com.cynovio.holmes.taskarchive.data.model.TaskArchiveEntity

interface TaskArchiveDao : DaoTemplate<TaskArchiveEntity, Int> {

    /**
     * Unless an implementation overrides this, every call throws NotImplementedError.
     */
    fun deleteAll(entities: List<TaskArchiveEntity>) {
        throw NotImplementedError("deleteAll() is not implemented in ${javaClass.simpleName}")
    }
}
