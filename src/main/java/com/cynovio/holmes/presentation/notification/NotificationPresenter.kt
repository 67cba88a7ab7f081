/*
 * Loads all notifications through the use-case handler, sorts them with NotificationComparator and
 * hands them to the fragment for display. Construction registers this presenter on the fragment,
 * and start triggers the load; results reach the view only through the success callback. Item
 * clicks from the adapter lead to the task detail screen only for clickable TaskError
 * notifications, after the screen id is stored in the session preferences. Settings-link clicks
 * and stale-UI refresh requests are forwarded to the navigator and the fragment.
 */
package com.cynovio.holmes.presentation.notification

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.notification.GetAllNotificationUseCase
import com.cynovio.holmes.model.NotificationType
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.presentation.NotificationComparator

import java.util.Collections

public class NotificationPresenter (internal var fragmentView : NotificationFragment, internal var useCaseHandler: UseCaseHandler,
                                    internal var getAllNotificationUseCase : GetAllNotificationUseCase, internal var navigator : NotificationContract.Navigator) : NotificationContract.Presenter {

    companion object {
        private val TAG = NotificationPresenter::class.java.simpleName
    }

    /**
     * Runs at construction so the fragment can call back into this presenter before start is
     * called.
     */
    init {
        fragmentView.presenter = this
    }

    private val sessionPreferences : SessionValuesDataSource = SessionLocalDataSource.getInstance()

    /**
     * A notification navigates only if it is clickable, has a TaskError type (compared by
     * intValue) and has a non-blank screenId; anything else is ignored.
     */
    override fun addOnClickAction(notification: Notification) {
        if (!notification.isClickable!!) {
            return
        }

        if (NotificationType.TaskError.intValue == notification.type?.intValue) {
            if (!notification.screenId.isNullOrBlank()) {
                // The screen id is written to the session before navigator.showTaskDetailScreen is
                // called.
                sessionPreferences.taskScreenId = notification.screenId!!
                navigator.showTaskDetailScreen(notification)
            }
        }
    }

    override fun loadNotifications() {
        useCaseHandler.execute(getAllNotificationUseCase, object : UseCaseCallback<UseCaseResponse<List<Notification>>> {
            // A failure is only logged; updateView is not called, so the view keeps whatever list
            // it had.
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered on getting all notification.", e)
            }

            override fun onSuccess(response: UseCaseResponse<List<Notification>>?) {
                // Copied into a mutable list so it can be sorted in place; an empty result skips
                // the sort but is still passed on.
                val notificationData : MutableList<Notification> = response!!.responseValue.toMutableList()
                if (!notificationData.isEmpty()) {
                    Collections.sort(notificationData, NotificationComparator())
                }
                // toMutableList hands the fragment a separate copy of the sorted list.
                fragmentView.updateView(notificationData.toMutableList())
            }
        } )
    }

    override fun showSettingsScreen() {
        navigator.showSettingsScreen()
    }

    override fun start() {
        loadNotifications()
    }

    override fun stop() {

    }

    override fun updateStaleUI() {
        fragmentView.updateStaleUI()
    }
}
