/*
 * Fails each device event monitoring request that carries a UserLocationModel; the location is
 * never read and no response is produced.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.model.UserLocationModel

class InjectionCoreProvideDeviceEventMonitoringUseCase : UseCase<UseCaseRequest<UserLocationModel>, UseCaseResponse<Void>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<UserLocationModel>) {
        val mUseCaseCallback = useCaseCallback
        // A null callback leaves the failure unreported, since the safe call skips onFailure.
        mUseCaseCallback?.onFailure(Exception("DeviceEventsMonitoringUseCase creation failed, one of the dependencies is null."))
    }
}
