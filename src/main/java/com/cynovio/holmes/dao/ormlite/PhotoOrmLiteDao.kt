/*
 * Adapts an ORMLite Dao<Photo, Int> to the PhotoDao interface by forwarding lookup by id, save,
 * delete by id and batch execution to the injected ORMLite DAO.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.PhotoDao
import com.cynovio.holmes.model.repo.Photo
import com.j256.ormlite.dao.Dao
import java.util.concurrent.Callable
import org.apache.commons.lang3.NotImplementedException

class PhotoOrmLiteDao(private val photoDao: Dao<Photo, Int>) : PhotoDao {
    override fun find(id: Int): Photo? {
        // ORMLite returns null when no row has this id.
        return photoDao.queryForId(id)
    }

    override fun findAll(): List<Photo> {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun create(src: Photo) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: Photo) {
        // Inserts the photo when no row with its id exists, otherwise updates that row.
        photoDao.createOrUpdate(src)
    }

    override fun save(src: List<Photo>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun delete(id: Int?): Int {
        // Returns the number of rows removed, which is 0 when the id matched nothing.
        return photoDao.deleteById(id)
    }

    override fun delete(src: Photo): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun get(id: Int): Photo {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun callBatchTask(batchTasks: () -> Unit) {
        // Wraps the Kotlin block in a Callable, so ORMLite can run all of its database calls as
        // one batch.
        photoDao.callBatchTasks(Callable { batchTasks() })
    }
}
