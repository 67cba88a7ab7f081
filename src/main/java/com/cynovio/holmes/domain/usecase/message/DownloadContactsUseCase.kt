/*
 * Downloads the user's contacts through the contact data source and hands the list, wrapped in a
 * UseCaseResponse, to the use case callback. Exceptions are forwarded unchanged.
 */
package com.cynovio.holmes.domain.usecase.message

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.UserContactDataSource
import com.cynovio.holmes.model.repo.UserContact

public class DownloadContactsUseCase constructor(
  private val userContactDataSource: UserContactDataSource
) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<UserContact>>>() {
  override fun executeUseCase() {
    userContactDataSource.downloadContacts(object: LoadDataCallback<List<UserContact>>{
      override fun onSuccess(data: List<UserContact>?) {
        // If the data source reports success with a null list, neither onSuccess nor onFailure is
        // called, so a waiting caller hears nothing.
        if(data != null) {
          useCaseCallback?.onSuccess(UseCaseResponse(data))
        }
      }

      override fun onFailure(e: Exception) {
        useCaseCallback?.onFailure(e)
      }
    })
  }
}
