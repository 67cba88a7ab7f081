/*
 * RegistrationPresenterImpl implements this: a grant continues the registration, and a refusal
 * shows the permission rationale.
 */
package app.registration

import com.cynovio.holmes.commons.ui.mvp.BasePresenter

/**
 * A presenter that hears the result of the permission request it made.
 */
interface PermissionPresenter : BasePresenter {
    fun onPermissionResult(granted: Boolean)
}
