package com.cynovio.holmes.commons.usecase

/**
 * Base class for defining use cases.
 * UseCases are the entry points to the domain layer and should be executed using a
 * [UseCaseHandler] to respect the clean architecture rules.
 */
abstract class UseCase<Q : UseCaseRequest<*>, P : UseCaseResponse<*>> :
    BaseUseCase<Q, P>(), Runnable {
    /**
     * Does nothing when requestValues is null, so a use case started without a request never calls
     * its callback.
     */
    override fun run() {
        requestValues?.let { executeUseCase(it) }
    }

    abstract fun executeUseCase(requestValues: Q)
}
