/*
 * Runs the device location settings use case when asked. It makes the service broadcast logout
 * only when the response says access should be restricted.
 */
package com.cynovio.holmes.location.service

import com.cynovio.holmes.commons.extensions.exception.stackTraceString
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.location.domain.usecase.CheckDeviceLocationSettingsResponse
import com.cynovio.holmes.util.InjectionCore

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class LocationProviderChangeController(
        private val useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler(),
        private val service: LocationProviderChangeContract.Service
        ) : LocationProviderChangeContract.Controller{

    companion object {
        private val TAG = LocationProviderChangeController::class.java.simpleName
    }

    override fun checkLocationSettings() {

        // MainScope runs on the main dispatcher, so broadcastLogout is called on the main thread.
        MainScope().launch {
            try {
                // A null handler result or null responseValue skips logout, while a response of
                // another type fails the cast and lands in the catch below.
                val res:CheckDeviceLocationSettingsResponse? = useCaseHandler.executeSuspending(InjectionCore.provideCheckDeviceLocationSettingsUseCase())?.responseValue as CheckDeviceLocationSettingsResponse?

                if (res != null && res.shouldRestrictAccess) {
                    service.broadcastLogout()
                }

            }catch (throwable:Throwable){
                // Catches every Throwable, including cast failures, so a failed check only logs
                // and never logs the user out.
                Logger.w(TAG, "failed to get location settings: \n ${throwable.stackTraceString}")
            }
        }

    }


}
