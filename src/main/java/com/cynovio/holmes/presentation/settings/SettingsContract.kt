package com.cynovio.holmes.presentation.settings

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView

interface SettingsContract {

    /**
     * No permission callbacks are declared yet; the activity implements it as a marker.
     */
    interface Permission {}

    interface Navigator {

        fun showConfigDownload()
    }

    interface Presenter : BasePresenter {

        /**
         * Start and stop are redeclared from the base presenter, so every presenter must provide
         * both.
         */
        override fun start()

        override fun stop()

        fun checkForUpdates()

        fun updateConfig()
    }

    /**
     * Presenter is typed as Any, so callers must cast it to the presenter they expect.
     */
    interface View : BaseView<Any> {

        override fun setPresenter(presenter: Any)

        /**
         * The date arrives as an already formatted string and may be null.
         */
        fun setConfigBundleLastModifiedDate(s: String?)

        fun showNoAccessMessage()

        fun showCheckForUpdatesButton(show: Boolean)

        fun showUpdateNowButton(show: Boolean)

        fun showUpToDateLabel(show: Boolean)

        fun showProgress(show: Boolean)

        fun setButtonCheckingInProgressLabel()

        override fun getPresenter(): Any
    }
}
