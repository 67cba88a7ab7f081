/*
 * Decides whether stored credentials exist: success with a null response when both the last user
 * name and password are stored, otherwise failure with LicenseInvalidException.
 */
package com.cynovio.holmes.domain.usecase.startup

import android.text.TextUtils
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.domain.usecase.startup.exception.LicenseInvalidException

class CheckRegistrationUseCase(private val sessionValues: SessionValuesDataSource) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>() {

    override fun executeUseCase() {
        val firstLogin = isFirstLogin()
        if (firstLogin) {
            val licenseInvalidException = LicenseInvalidException("Username or password not found")
            useCaseCallback?.onFailure(licenseInvalidException)
        } else {
            useCaseCallback?.onSuccess(null)
        }
    }

    /**
     * TextUtils.isEmpty is true for null as well as empty strings, so a missing value in either
     * field counts as a first login.
     */
    private fun isFirstLogin(): Boolean {
        return (TextUtils.isEmpty(sessionValues.lastUserName) ||
                TextUtils.isEmpty(sessionValues.lastPassword))
    }
}
