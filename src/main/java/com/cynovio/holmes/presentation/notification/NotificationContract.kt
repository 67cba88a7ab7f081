/*
 * Declares the roles of the notification screen: the Navigator starts other screens, the Presenter
 * loads notifications and handles item clicks, and the View renders the list it is given. Both the
 * presenter and the view declare updateStaleUI.
 */
package com.cynovio.holmes.presentation.notification

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.repo.Notification

interface NotificationContract {
    interface Navigator {
        fun showSettingsScreen()
        fun showTaskDetailScreen(notification: Notification)
    }

    interface Presenter : BasePresenter {
        fun showSettingsScreen()

        /**
         * Called when a notification is clicked.
         */
        fun addOnClickAction(notification: Notification)

        fun loadNotifications()

        fun updateStaleUI()

        override fun start()

        override fun stop()
    }

    interface View : BaseView<Presenter> {
        fun updateView(notifications: List<Notification>)

        fun updateStaleUI()
    }
}
