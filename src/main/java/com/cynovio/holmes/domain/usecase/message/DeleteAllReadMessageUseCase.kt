/*
 * Deletes every read message through the message data source and reports only that it finished. A
 * success from the data source becomes a null-payload success on the use case callback, and an
 * exception is passed through unchanged.
 */
package com.cynovio.holmes.domain.usecase.message

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.MessageDataSource

public class DeleteAllReadMessageUseCase constructor(
  private val messageDataSource: MessageDataSource) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>() {

  override fun executeUseCase() {

    messageDataSource.deleteAllReadMessage(object : LoadDataCallback<Void?> {
      override fun onSuccess(data: Void?) {
        // Whatever the data source returns is ignored, so callers only learn that the deletion
        // completed.
        useCaseCallback?.onSuccess(null)
      }

      override fun onFailure(e: Exception) {
        useCaseCallback?.onFailure(e)
      }
    })
  }

  companion object{
    internal val TAG = DeleteAllReadMessageUseCase::class.java.simpleName
  }
}
