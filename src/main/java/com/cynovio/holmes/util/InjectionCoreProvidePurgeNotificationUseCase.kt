/*
 * No-payload notification purge use case that always fails, and its message reports the two
 * constructor flags.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse

class InjectionCoreProvidePurgeNotificationUseCase constructor(
        val notificationDataSourceNotNull: Boolean,
        val remoteConfigDataSourceNotNull: Boolean
) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<*>>() {
    override fun executeUseCase() {
        val mUseCaseCallback = useCaseCallback
        // The flags are interpolated as they stand, so false and true produce
        // "NotificationDataSource Found = false , RemoteConfigDataSource Found = true".
        mUseCaseCallback?.onFailure(Exception("PurgeNotificationUseCase creation failed, one of the dependencies is null. NotificationDataSource Found = $notificationDataSourceNotNull , RemoteConfigDataSource Found = $remoteConfigDataSourceNotNull "))
    }
}
