/*
 * Answers contact downloads by forwarding them to the remote source and passing its result to the
 * callback unchanged.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.local.UserContactLocalDataSource
import com.cynovio.holmes.data.source.remote.UserContactRemoteDataSource
import com.cynovio.holmes.model.repo.UserContact

class UserContactRepository(
        private val localDataSource: UserContactDataSource,
        private val remoteDataSource: UserContactDataSource
) : UserContactDataSource {

    override fun downloadContacts(callback: LoadDataCallback<List<UserContact>>) =
            remoteDataSource.downloadContacts(callback)

    companion object {

        // Unlike the constructor, which takes any UserContactDataSource, this factory accepts only
        // the concrete local and remote classes. It builds a new repository on every call.
        fun getInstance(localDataSource: UserContactLocalDataSource,
                        remoteDataSource: UserContactRemoteDataSource): UserContactRepository =
                UserContactRepository(localDataSource, remoteDataSource)
    }
}
