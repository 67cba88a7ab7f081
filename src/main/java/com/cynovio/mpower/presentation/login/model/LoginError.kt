/*
 * Carries an optional error message that only this class assigns.
 */
package com.cynovio.mpower.presentation.login.model

class LoginError {
    var message: String? = null
        private set
}
