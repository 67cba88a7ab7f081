/*
 * RegistrationPresenterImpl sets presenter on its view in its own init.
 */
package com.cynovio.holmes.commons.ui.mvp

/**
 * A view of the MVP screens, holding the presenter that drives it.
 */
interface BaseView<T> {
    var presenter: T?
}
