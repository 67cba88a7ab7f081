package com.cynovio.mpower.presentation.login

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.repo.ServiceGroup

class BackgroundLoginContract {

    /**
     * No members beyond BasePresenter; the fragment only calls start() on it.
     */
    interface Presenter : BasePresenter

    interface View : BaseView<Presenter> {

        fun showProgress(show: Boolean)
        /**
         * Handles when the login is invalid.
         */
        fun handleInvalidLogin()

        /**
         * Shows a message when the mobile version is not compatible to Web site version.

         */
        fun showMobileVersionNotCompatibleMessage()

        fun showErrorMessage(message: String)

        fun showConfigDownloadError(message: String)
    }

    /**
     * Implemented by the hosting activity so the presenter can move to other screens without
     * holding the activity type.
     */
    interface Navigator {
        fun showTaskListScreen()

        fun showDownloadConfigurationScreen()

        fun getServiceGroupList(): List<ServiceGroup>
    }
}
