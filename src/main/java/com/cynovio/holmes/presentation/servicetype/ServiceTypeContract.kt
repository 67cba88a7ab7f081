/*
 * Declares the three roles of the service-type screen. The view shows or hides loading and renders
 * grouped service types. The presenter reacts to the home button and to a chosen service type, and
 * is started and stopped. The navigator leaves the screen.
 */
package com.cynovio.holmes.presentation.servicetype

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.presentation.servicetype.model.ServiceGroupViewModel
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel

interface ServiceTypeContract {
    interface View : BaseView<Presenter> {
        fun showLoadingScreen()
        fun closeLoadingScreen()
        fun updateView(serviceGroups: List<ServiceGroupViewModel>)
    }

    interface Presenter : BasePresenter {
        fun onHomeClicked()
        fun onSelectServiceType(serviceType: ServiceTypeViewModel)
        override fun start()

        override fun stop()
    }

    interface Navigator {
        fun showPreviousScreen()
        /**
         * requestCode is passed through to the activity that is started for a result.
         */
        fun showTaskDetailScreen(requestCode: Int, serviceType: ServiceTypeViewModel)
    }
}
