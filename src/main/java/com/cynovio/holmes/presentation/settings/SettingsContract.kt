/*
 * Declares the MVP contract for the settings screen. The Presenter checks for and applies
 * configuration updates. The View toggles buttons, labels and progress and shows the last-modified
 * date. The Navigator opens config download, and SettingsActivity implements Navigator and the
 * empty Permission interface.
 */
package com.cynovio.holmes.presentation.settings

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView

interface SettingsContract {

    interface Permission {}

    interface Navigator {

        fun showConfigDownload()
    }

    interface Presenter : BasePresenter {

        override fun start()

        override fun stop()

        fun checkForUpdates()

        fun updateConfig()
    }

    interface View : BaseView<Presenter> {

        /**
         * The date arrives as an already formatted string.
         */
        fun setConfigBundleLastModifiedDate(s: String)

        fun showNoAccessMessage()

        fun showCheckForUpdatesButton(show: Boolean)

        fun showUpdateNowButton(show: Boolean)

        fun showUpToDateLabel(show: Boolean)

        fun showProgress(show: Boolean)

        fun setButtonCheckingInProgressLabel()
    }
}
