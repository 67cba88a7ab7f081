package com.cynovio.holmes.commons.usecase

/**
 * Abstraction for the Scheduler used to run
 * use cases on a background thread and return result
 * on ui thread
 */
interface UseCaseScheduler {
    /**
     * Run the given runnable in a background thread
     * (Ex: AsyncTask for Android)
     */
    fun execute(runnable: Runnable)

    /**
     * Notify result of background thread to
     * the given callback on ui-thread
     */
    fun <P : UseCaseResponse<*>> notifyResponse(response: P?, callback: UseCaseCallback<P>)

    /**
     * Notify the [UseCaseCallback] if an error occurred
     * during async operation.
     */
    fun onError(e: Exception, callback: UseCaseCallback<*>)
}
