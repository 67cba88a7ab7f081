/*
 * Event contract exposing the authentication result, which may be null.
 */
package com.cynovio.mpower.presentation.login.event

import com.cynovio.holmes.api.model.AuthenticateModel

interface LoginSuccessEvent {
    fun getAuthenticateModel(): AuthenticateModel?
}
