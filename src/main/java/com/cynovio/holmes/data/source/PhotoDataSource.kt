/*
 * Declares how a photo is fetched by id, either directly as a nullable Photo or through a
 * callback, and how photos are deleted one at a time or by a list of ids.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Photo

interface PhotoDataSource {
        fun getPhoto(id: Int): Photo?

        fun getPhoto(id: Int, callback: LoadDataCallback<Photo>)

        fun deletePhoto(id: Int, callback: LoadDataCallback<Void>)

        fun deletePhoto(ids: List<Int>, callback: LoadDataCallback<Void>)
    }
