/*
 * RegistrationPresenterImpl's start shows the number entry, and its stop does nothing.
 */
package com.cynovio.holmes.commons.ui.mvp

/**
 * A presenter of the MVP screens: started and stopped with its view.
 */
interface BasePresenter {
    fun start()

    fun stop()
}
