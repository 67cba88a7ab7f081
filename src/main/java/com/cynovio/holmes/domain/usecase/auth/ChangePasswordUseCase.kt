/*
 * Changes the password on the users data source and then refreshes the stored login info used for
 * later logins. executeUseCase builds a PasswordModel and AES-encrypts the new password when the
 * session's compat flags ask for encrypted authentication, then calls changePassword. On success
 * it saves the new value as the session's lastPassword and derives a value for the login-info
 * store. saveUserInfo writes that value with the last user name and the device identifier. The use
 * case callback fires only once that second write finishes or one of the steps fails.
 */
package com.cynovio.holmes.domain.usecase.auth

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.security.HolmesCryptor
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags

class ChangePasswordUseCase(
    private val usersDataSource: UsersDataSource,
    private val sessionValuesDataSource: SessionValuesDataSource,
    private val cryptor: HolmesCryptor,
    private val aesCryptor: AESCryptor
) : UseCase<UseCaseRequest<ChangePasswordUseCase.Request>, UseCaseResponse<Void>>() {

	companion object {
		internal val TAG = ChangePasswordUseCase::class.java.simpleName
	}

	override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
		val requestValue: Request = requestValues.getRequestValue()

		val passwordModel = PasswordModel(requestValue.newPassword, requestValue.oldPassword)
		// Infix and binds tighter than !=, so the flag is masked first; e.g. flags 6 with a flag
		// of 4 gives 4, which is non-zero, so encryption is on.
		val isEncrypted = sessionValuesDataSource.appCompatFlags and AppCompatFlags.EncryptAuthentication.flag != 0
		passwordModel.isEncrypted = isEncrypted
		if (isEncrypted) {
            val newEncryptedPassword = aesCryptor.encryptSimple(passwordModel.newPassword)
            // With a null result the model keeps the plain new password while isEncrypted stays
            // true.
            if (newEncryptedPassword != null) {
                passwordModel.newPassword = newEncryptedPassword
            }
		}

		usersDataSource.changePassword(passwordModel,
				object : LoadDataCallback<Void> {
					override fun onFailure(e: Exception) {
						Logger.w(TAG, "Error changing password: $e")
						useCaseCallback?.onFailure(e)
					}

					override fun onSuccess(response: Void?) {
						// Update the password value in session
						sessionValuesDataSource.lastPassword = passwordModel.newPassword

                        // With encryption on, the value stored is the same AES string sent to the
                        // server. Otherwise it is cryptor.encrypt keyed by the base URL, and it is
                        // null when no base URL is set, which makes saveUserInfo report failure.
                        val dbpwd: String?
                        if (isEncrypted) {
                            dbpwd = passwordModel.newPassword
                        } else {
                            dbpwd = sessionValuesDataSource.baseUrl?.let { baseUrl ->
                                cryptor.encrypt(baseUrl, passwordModel.newPassword)
                            }
						}

						// Update the password in app info DB
						saveUserInfo(dbpwd, requestValue.userId)
					}
				})
	}

	private fun saveUserInfo(dbpwd: String?, userId: String) {
		// Both values must be present for the save; lastUserName is force-unwrapped, so a null
		// user name throws here instead of reaching the callback.
		if (dbpwd != null && sessionValuesDataSource.deviceUniqueIdentifier != null) {
            val model = LoginInfoModel(
                sessionValuesDataSource.lastUserName!!,
                dbpwd,
                userId,
                sessionValuesDataSource.deviceUniqueIdentifier!!
            )
            usersDataSource.saveSuccessfulLoginInfo(model,
                    object : LoadDataCallback<Void> {
						override fun onFailure(e: Exception) {
							Logger.e(TAG, "Error while saving new login info", e)
							useCaseCallback?.onFailure(e)
						}

						override fun onSuccess(response: Void?) {
							useCaseCallback?.onSuccess(null)
						}
					})
		} else {
			useCaseCallback?.onFailure(Exception("DB password was not generated or device unique identifier was not identified"))
		}
	}

	data class Request(
		val oldPassword: String,
		val newPassword: String,
		val userId: String
	)
}
