package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Photo
import java.sql.SQLException

/**
 * DAO for photos keyed by Int id.
 */
interface PhotoDao: DaoTemplate<Photo, Int> {

    /** Runs the given task as a single batch. */
    fun callBatchTask(task: () -> Unit)

    /**
     * Takes a nullable id and returns an Int count.
     */
    @Throws(SQLException::class)
    fun delete(id: Int?): Int
}
