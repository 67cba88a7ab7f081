/*
 * Fetches the password policy and passes it on to the use case callback, with the class itself
 * serving as the data source's LoadDataCallback. executeUseCase hands this to getPasswordPolicy. A
 * non-null AuthSetup is wrapped in a UseCaseResponse, while a null setup or a data source error
 * becomes a failure.
 */
package com.cynovio.holmes.domain.usecase.auth

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.model.view.AuthSetup

class GetPasswordPolicyUseCase(
	private val passwordPolicyDataSource: PasswordPolicyDataSource
) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<AuthSetup?>>(),
	LoadDataCallback<AuthSetup> {

	override fun executeUseCase() {
		passwordPolicyDataSource.getPasswordPolicy(this)
	}

	override fun onFailure(e: Exception) {
		useCaseCallback?.onFailure(e)
	}

	override fun onSuccess(setup: AuthSetup?) {
		if (setup != null) {
			useCaseCallback?.onSuccess(UseCaseResponse(setup))
		} else {
			useCaseCallback?.onFailure(Exception("Error retrieving password policy"))
		}
	}
}
