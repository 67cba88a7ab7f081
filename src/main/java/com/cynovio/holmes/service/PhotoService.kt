/*
 * Loads a Photo by task mobile id and saves photos through the photo DAO.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Photo

import java.sql.SQLException

class PhotoService : HolmesService() {

    fun find(taskMobileId: Int): Photo? {
        var photo: Photo? = null
        try {
            val daoFactory = daoFactory
            val photoDao = daoFactory?.getPhotoDao()
            // A SQLException is logged and null is returned, the same result as when no photo is
            // found or no DAO is available.
            photo = photoDao?.find(taskMobileId)
        } catch (exception: SQLException) {
            Logger.e(TAG, "Error querying task.", exception)
        }

        return photo
    }

    @Throws(SQLException::class)
    fun save(photo: Photo) {
        // Errors are passed on to the caller; the debug line is logged even when daoFactory yields
        // no DAO.
        daoFactory?.getPhotoDao()?.save(photo)
        Logger.d(TAG, "Photo Save")
    }

    companion object {

        private val TAG = PhotoService::class.java.simpleName
    }


}
