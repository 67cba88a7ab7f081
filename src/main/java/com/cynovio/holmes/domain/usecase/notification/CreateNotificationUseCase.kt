/*
 * Saves a notification after linking it to the task screen found by a caller-supplied URL. The
 * screen is looked up asynchronously, and on success its id is copied into the notification's
 * screenId before createNotification is called. Request is a mutable holder, and both of its
 * fields must be set before the use case runs.
 */
package com.cynovio.holmes.domain.usecase.notification

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.model.repo.TaskScreen

public class CreateNotificationUseCase constructor(
  private val notificationDataSource: NotificationDataSource,
  private val taskScreenDataSource: TaskScreenDataSource
) : UseCase<UseCaseRequest<CreateNotificationUseCase.Request>, UseCaseResponse<Notification>>() {

  override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
    val requestValue = requestValues.requestValue
    // A request with no notification returns without calling any callback.
    if (requestValue.getNotification() != null) {

      try{

        // If no screen URL was set, the !! throws before the lookup starts, and the catch below
        // reports that through onFailure.
        taskScreenDataSource.findByUrl(requestValue.getScreenUrl()!!, object: LoadDataCallback<TaskScreen>{
          override fun onSuccess(data: TaskScreen?) {
            // When no screen matches the URL (null data), no notification is created and no
            // callback fires.
            if(data != null){
              requestValue.getNotification()?.screenId = data.id

              notificationDataSource.createNotification(requestValue.getNotification()!!)

              // Success is reported with a null payload right after createNotification is called,
              // which takes no callback here.
              useCaseCallback!!.onSuccess(null)
            }
          }

          // A failed lookup is logged and reported to the caller's callback.
          override fun onFailure(e: Exception) {
            Logger.e(TAG, "Failed to retrieve TaskScreen by URL.", e)
            useCaseCallback!!.onFailure(e)
          }
        })
      } catch (e: Exception) {
        useCaseCallback!!.onFailure(e)
      }
    }
  }

  public class Request {
    private var notification: Notification? = null
    private var screenUrl: String? = null

    public fun getNotification(): Notification? = notification

    public fun getScreenUrl(): String? = screenUrl

    public fun setNotification(notification: Notification) {
      this.notification = notification
    }

    public fun setScreenUrl(screenUrl: String) {
      this.screenUrl = screenUrl
    }
  }

  companion object {
    internal val TAG = CreateNotificationUseCase::class.java.simpleName
  }
}
