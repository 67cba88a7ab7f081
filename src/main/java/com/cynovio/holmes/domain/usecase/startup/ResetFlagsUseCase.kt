/*
 * Runs a single reset call on the session values data source.
 */
package com.cynovio.holmes.domain.usecase.startup

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource

/**
 * Resets the dismissed internet connection message flag.
 */
class ResetFlagsUseCase(private val sessionValuesDataSource: SessionValuesDataSource)
    : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>() {

    /**
     * No callback is invoked here, so callers receive neither success nor failure from this use
     * case.
     */
    override fun executeUseCase() {
        sessionValuesDataSource.resetDismissedInternetConnectionMessage()
    }
}
