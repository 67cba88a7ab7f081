/*
 * Declares the MVP contract for logout. The view only toggles progress, and the presenter adds
 * nothing beyond BasePresenter. The navigator routes to the next screen after logout and stops
 * background services.
 */
package com.cynovio.mpower.presentation.logout

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.presentation.LogoutEvent

interface LogoutContract {

    interface View : BaseView<Presenter> {

        fun showProgress(show: Boolean)

    }

    interface Presenter : BasePresenter

    interface Permission

    interface Navigator {

        fun showLoginScreen(withoutMessage: Boolean)

        fun showNumberRegistrationScreen()

        fun stopBackgroundServices(trigger: LogoutEvent.Trigger)

    }
}
