/*
 * Fetches contacts by passing the callback straight to WebService.downloadContacts. There is no
 * caching, filtering or error handling here, so results and failures arrive through the callback.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.UserContactDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.repo.UserContact

/**
 * Data source to fetch user contacts from the remote source
 */
class UserContactRemoteDataSource(private val webService: WebService): UserContactDataSource {

  override fun downloadContacts(callback: LoadDataCallback<List<UserContact>>) {
    webService.downloadContacts(callback)
  }
}
