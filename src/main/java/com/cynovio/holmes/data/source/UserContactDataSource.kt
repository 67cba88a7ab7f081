/*
 * Declares one callback-based operation that fetches a list of user contacts.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.UserContact

interface UserContactDataSource {
    fun downloadContacts(callback: LoadDataCallback<List<UserContact>>)
}
