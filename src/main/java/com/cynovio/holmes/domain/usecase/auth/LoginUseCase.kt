/*
 * Logs a user in through the remote users data source. executeUseCase rejects a null or blank user
 * name or password. Otherwise it sets the request's isEncrypted from the session's compat flags
 * and, when that flag is set, replaces the user name and password with their AESCryptor
 * encryptions. It clears the session's current location before calling loginUser. On success it
 * records the base URL as urlSuccess, then passes on the AuthenticateModel, or fails when the
 * model is null.
 */
package com.cynovio.holmes.domain.usecase.auth

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.remote.UsersRemoteDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags

class LoginUseCase(
    private val usersDataSource: UsersRemoteDataSource,
    private val sessionPreferences: SessionValuesDataSource,
    private val aesCryptor: AESCryptor
) : UseCase<UseCaseRequest<LoginModel>, UseCaseResponse<AuthenticateModel>>() {

	companion object {
		internal val TAG = LoginUseCase::class.java.simpleName
	}

	override fun executeUseCase(requestValues: UseCaseRequest<LoginModel>) {
        val requestValue = requestValues.getRequestValue()
		if (!requestValue.userName.isNullOrBlank() && !requestValue.password.isNullOrBlank()) {
            var isEncrypted = false
            if (sessionPreferences.appCompatFlags and AppCompatFlags.EncryptAuthentication.flag != 0) {
                isEncrypted = true
            }

            requestValue.isEncrypted = isEncrypted

            if (isEncrypted) {
                requestValue.userName = aesCryptor.encryptSimple(requestValue.userName)
                requestValue.password = aesCryptor.encryptSimple(requestValue.password)
            }

            sessionPreferences.setCurrentLocation(null)
            usersDataSource.loginUser(requestValues.getRequestValue(),
				object : LoadDataCallback<AuthenticateModel> {
					override fun onFailure(e: Exception) {
						useCaseCallback?.onFailure(e)
					}

					override fun onSuccess(model: AuthenticateModel?) {
                        // baseUrl is force-unwrapped, so a missing base URL throws inside this
                        // callback; urlSuccess is also set when the model is null and the login is
                        // then reported as failed.
                        sessionPreferences.urlSuccess = sessionPreferences.baseUrl!!
						if (model != null) {
							useCaseCallback?.onSuccess(UseCaseResponse(model))
						} else {
							useCaseCallback?.onFailure(Exception("Login failed."))
						}
					}
				})
		} else {
			useCaseCallback?.onFailure(Exception("Username or password is null."))
		}
	}
}
