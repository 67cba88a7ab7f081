/*
 * Fetches unread messages from the message data source and hands them, wrapped in a
 * UseCaseResponse, to the use case callback. Failures pass straight to its onFailure.
 */
package com.cynovio.holmes.domain.usecase.message

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.model.repo.Message

public class GetAllUnreadMessagesUseCase constructor(
  private val messageDataSource: MessageDataSource
) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Message>>>() {
  override fun executeUseCase() {
    messageDataSource.getAllUnreadMessage(object: LoadDataCallback<List<Message>?>{
      override fun onSuccess(data: List<Message>?) {
        // When the data source reports success with null, no callback fires at all, but an empty
        // list is still delivered as a success.
        if(data != null){
          useCaseCallback?.onSuccess(UseCaseResponse<List<Message>>(data))
        }
      }

      override fun onFailure(e: Exception) {
        useCaseCallback?.onFailure(e)
      }
    })
  }
}
