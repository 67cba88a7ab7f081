/*
 * run() only calls executeUseCase, so an executor can run the use case as a Runnable without
 * handing it request values.
 */
package com.cynovio.holmes.commons.usecase

/**
 * A use case that runs without request values; it reports through [useCaseCallback] like [UseCase].
 */
abstract class UseCaseNoPayload<Q : UseCaseRequest<*>, P : UseCaseResponse<*>> :
    BaseUseCase<Q, P>(), Runnable {

    override fun run() {
        executeUseCase()
    }

    abstract fun executeUseCase()
}
