/*
 * Marks each notification in the request as read in memory, then saves the whole list through the
 * notification data source. It then signals a success with no payload or forwards the failure.
 */
package com.cynovio.holmes.domain.usecase.notification

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.NotificationDataSource

public class MarkAllDownloadErrorAsReadUseCase constructor(
  private val notificationDataSource: NotificationDataSource
) : UseCase<UseCaseRequest<MarkAllDownloadErrorAsReadUseCaseRequest>, UseCaseResponse<*>>() {

  override fun executeUseCase(requestValues: UseCaseRequest<MarkAllDownloadErrorAsReadUseCaseRequest>) {
    val notifications = requestValues.requestValue.notifications

    // The read flags are set on the caller's own objects before saving, so they stay true even if
    // the save fails.
    for(notification in notifications){
      notification.hasRead = true
    }

    notificationDataSource.save(notifications, object: LoadDataCallback<Void>{
      override fun onSuccess(data: Void?) {
        useCaseCallback?.onSuccess()
      }

      override fun onFailure(e: Exception) {
        useCaseCallback?.onFailure(e)
      }
    })
  }
}
