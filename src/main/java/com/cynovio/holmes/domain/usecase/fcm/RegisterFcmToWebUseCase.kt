/*
 * Sends the push registration from the request to the users data source only while the session
 * flag says it has not yet reached the web, and keeps that flag in step with the outcome. The use
 * case passes itself as the load callback, so onSuccess sets the flag and blocks later sends,
 * while onFailure clears it so the next execution tries again.
 */
package com.cynovio.holmes.domain.usecase.fcm

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.model.GoogleRegistration

class RegisterFcmToWebUseCase(
    private val sessionValuesDataSource: SessionValuesDataSource,
    usersDataSource: UsersDataSource
) :
    UseCase<UseCaseRequest<GoogleRegistration>, UseCaseResponse<Void?>>() , LoadDataCallback<Void?>{

    private val usersDataSource: UsersDataSource

    init {
        this.usersDataSource = usersDataSource
    }

    override fun executeUseCase(requestValues: UseCaseRequest<GoogleRegistration>) {
        if (!sessionValuesDataSource.isFcmRegistrationSentToWeb) {
            usersDataSource.updateFcmRegistration(
                requestValues.getRequestValue(),
                this
            )
        }
    }

    override fun onFailure(e: Exception) {
        sessionValuesDataSource.isFcmRegistrationSentToWeb = false
    }

    override fun onSuccess(v: Void?) {
        sessionValuesDataSource.isFcmRegistrationSentToWeb = true
    }
}
