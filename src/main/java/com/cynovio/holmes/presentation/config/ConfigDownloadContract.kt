/*
 * Defines the three roles of the configuration download screen. The Presenter is driven by
 * lifecycle and location toggles, the View shows progress, errors and results, and the Navigator
 * changes screens, starts background services and logs out.
 */
package com.cynovio.holmes.presentation.config

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView

interface ConfigDownloadContract {

    interface Presenter : BasePresenter {
        fun downloadConfig()

        fun locationToggled(enabled: Boolean)

        override fun start()

        override fun stop()
    }

    interface View : BaseView<Presenter> {

        /**
         * Gets all detected device setting problems in one list, and the view picks which message
         * to show.
         */
        fun setErrorMessage(deviceSettingErrors: List<DeviceSettingError>)

        fun showDownloadFailedMessage()

        fun showDownloadSuccessMessage()

        fun showErrorView(show: Boolean)

        fun showProgress(show: Boolean)
    }

    interface Navigator {
        fun restartLocationService()

        fun showNoAccessScreen()

        fun showTaskListScreen()

        fun startApplicationTerminateService()

        fun startArchivedTaskPurgeService()

        fun startTaskDisplayTextUpdateService()

        fun startHeartbeatService()

        fun startMessagePollService()

        fun logout()
    }
}
