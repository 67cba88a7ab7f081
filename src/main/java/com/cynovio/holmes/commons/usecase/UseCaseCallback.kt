package com.cynovio.holmes.commons.usecase

/**
 * Callback to be executed if the use case succeeds
 * or fails
 */
interface UseCaseCallback<in P> {
    /**
     * The default lets a use case with no payload to return call onSuccess() with no argument.
     */
    fun onSuccess(response: P? = null)
    fun onFailure(e: Exception)
}
