/*
 * Runs one poll for unread messages, but only while a session is logged in and messaging is
 * enabled. Results never reach the use case callback: a non-empty download is posted on the shared
 * event bus as a MessageDownloadSuccessEvent, and errors are only logged. Listeners must therefore
 * subscribe to the bus to see results. The login check reads the SessionLocalDataSource singleton,
 * while the messaging flag comes from the injected session values source.
 */
package com.cynovio.holmes.domain.usecase.message

import com.cynovio.holmes.broadcast.event.MessageDownloadSuccessEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.Message

public class MessagePollUseCase constructor(
  private val messsageDataSource: MessageDataSource,
  private val sessionPreferences: SessionValuesDataSource
) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Message>>>() {

  override fun executeUseCase() {
    // Only poll while a user is logged in and messaging is turned on
    if(SessionLocalDataSource.getInstance().isLoggedIn && sessionPreferences.isMessagingEnabled) {
      messsageDataSource.downloadUnreadMessages(MessagePollCallback())
    }
  }

  inner class MessagePollCallback : LoadDataCallback<List<Message>> {

    override fun onSuccess(data: List<Message>?) {
      // A null or empty result posts nothing, so subscribers get an event only when at least one
      // message arrived.
      if(data != null && !data.isEmpty()){
        EventBusFactory.instance.eventBus.post(object: MessageDownloadSuccessEvent{
          override val messages: List<Message> = data
        })
      }
    }

    override fun onFailure(e: Exception) {
      Logger.e(TAG, "Error downloading messages: ", e)
    }
  }

  companion object {
    private val TAG = MessagePollUseCase::class.java.simpleName
  }
}
