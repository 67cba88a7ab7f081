/*
 * Reads and deletes photos in local storage through PhotoDao, by single id or, for deletion, by a
 * list of ids inside one callBatchTask call.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.PhotoDao
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.model.repo.Photo
import java.sql.SQLException

class PhotoLocalDataSource(private val photoDao: PhotoDao) : PhotoDataSource {
    override fun deletePhoto(id: Int, callback: LoadDataCallback<Void>) {
        try {
            photoDao.delete(id)
            callback.onSuccess(null)
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun getPhoto(id: Int, callback: LoadDataCallback<Photo>) {
        try {
            callback.onSuccess(photoDao.find(id))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    /**
     * Every id is attempted even after a failure, and only the last exception is reported.
     * Example: with ids [1, 2, 3] where 2 fails, 1 and 3 are still deleted, and onFailure then
     * gets the error from 2.
     */
    override fun deletePhoto(ids: List<Int>, callback: LoadDataCallback<Void>) {
        photoDao.callBatchTask {
            var e: Exception? = null

            for (photoId in ids) {
                try {
                    photoDao.delete(photoId)
                } catch (ex: Exception) {
                    e = ex
                }

            }

            if (e == null)
                callback.onSuccess(null)
            else
                callback.onFailure(e)
        }
    }

    /**
     * Synchronous variant: a SQLException becomes a null return, so null covers a database error
     * as well as whatever find gives for a missing id.
     */
    override fun getPhoto(id: Int): Photo? {
        return try {
            photoDao.find(id)
        } catch (e: SQLException) {
            null
        }
    }
}
