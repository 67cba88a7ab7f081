package com.cynovio.holmes.commons.usecase

/**
 * Base class for defining use cases.
 * UseCases are the entry points to the domain layer and should be executed using a
 * [UseCaseHandler] to respect the clean architecture rules.
 */
abstract class BaseUseCase<Q : UseCaseRequest<*>, P : UseCaseResponse<*>> {
    /**
     * The values for this use case request
     */
    var requestValues: Q? = null

    /**
     * The callback to be invoked if the use case succeeds or fails
     */
    var useCaseCallback: UseCaseCallback<P>? = null
        get() = field ?: DummyUseCaseCallback()

    /**
     * Returned by the getter while no callback is set, so a use case can report success or failure
     * without a null check and the result is dropped.
     */
    class DummyUseCaseCallback<P> : UseCaseCallback<P> {
        override fun onSuccess(response: P?) {}
        override fun onFailure(e: Exception) {}
    }
}
