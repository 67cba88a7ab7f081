/*
 * Defines the three roles of the About screen: a view that shows the app version and debug state,
 * a presenter that receives user clicks and the start and stop lifecycle calls, and a navigator
 * that opens the target screens and websites.
 */
package com.cynovio.holmes.presentation.about

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView

interface AboutContract {
    interface View : BaseView<Presenter> {
        override var presenter: Presenter?

        fun showApplicationVersion()

        fun showDebugMode()
    }

    interface Presenter : BasePresenter {

        fun appVersionClicked()

        fun showTermsAndConditions()

        fun showPowerformWebsite()

        fun showCormantWebsite()

        fun showPrivacyPolicy()

        override fun start()

        override fun stop()
    }

    interface Navigator {
        fun showLicenses()

        fun showPrivacyPolicyScreen()

        fun showCormantWebsite()

        fun showPowerformWebsite()

        fun showTermsAndConditions()
    }
}
