/*
 * Loads every stored notification from the notification data source. It passes the list, wrapped
 * in a UseCaseResponse, to the use case callback, and forwards any exception to onFailure.
 */
package com.cynovio.holmes.domain.usecase.notification

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.model.repo.Notification

public class GetAllNotificationUseCase constructor(
  private val notificationDataSource: NotificationDataSource
) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Notification>>>() {

  override fun executeUseCase() {
    notificationDataSource.findAllNotifications(object: LoadDataCallback<List<Notification>>{
      override fun onSuccess(data: List<Notification>?) {
        // Both the callback and the data go through !!, so a missing callback or a null list
        // throws instead of being reported.
        useCaseCallback!!.onSuccess(UseCaseResponse(data!!))
      }

      override fun onFailure(e: Exception) {
        useCaseCallback!!.onFailure(e)
      }

    })
  }
}
