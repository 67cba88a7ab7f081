package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.UserContactDataSource
import com.cynovio.holmes.model.repo.UserContact
import org.apache.commons.lang3.NotImplementedException

/**
 * Local data source for user contacts; downloading is only supported remotely.
 */

class UserContactLocalDataSource : UserContactDataSource {

    override fun downloadContacts(callback: LoadDataCallback<List<UserContact>>) {
        // This always throws before the callback is used. Callers must get contacts from a source
        // that can download them.
        throw NotImplementedException("Download of contacts not available locally.")
    }

}
