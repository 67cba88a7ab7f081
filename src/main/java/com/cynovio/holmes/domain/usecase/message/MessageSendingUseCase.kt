/*
 * Sends the Message carried in the request through the message data source. It returns the message
 * the source gives back, wrapped in a UseCaseResponse, or forwards the source's exception.
 */
package com.cynovio.holmes.domain.usecase.message

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.model.repo.Message

public class MessageSendingUseCase constructor(
  private val messageDataSource: MessageDataSource
) : UseCase<UseCaseRequest<Message>, UseCaseResponse<Message>>() {
  override fun executeUseCase(requestValues: UseCaseRequest<Message>) {
    val requestValue= requestValues.requestValue

    // A request without a message fails at once with a new Exception, and the data source is never
    // called.
    if (requestValue != null) {
      messageDataSource.sendMessage(requestValue, object : LoadDataCallback<Message?> {
        override fun onSuccess(data: Message?) {
          // A null result from the source produces no callback.
          if (data != null) {
            useCaseCallback?.onSuccess(UseCaseResponse(data))
          }
        }

        override fun onFailure(e: Exception) {
          useCaseCallback?.onFailure(e)
        }
      })
    } else {
      useCaseCallback?.onFailure(Exception("No message was returned when trying to send a message."))
    }
  }
}
