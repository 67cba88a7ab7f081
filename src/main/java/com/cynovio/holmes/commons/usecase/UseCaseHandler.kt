/*
 * Runs use cases through a UseCaseScheduler, which takes each use case as a Runnable and later
 * delivers its outcome. Every entry point that takes a callback stores it on the use case inside a
 * UiCallbackWrapper, so onSuccess or onFailure pass through the scheduler's notifyResponse or
 * onError rather than calling the caller directly. The suspending and lambda variants only build
 * such a callback and delegate. A shared instance lives in the companion object, while
 * getNewInstance returns independent handlers.
 */
package com.cynovio.holmes.commons.usecase

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Executes a use case within a given use case scheduler
 */
class UseCaseHandler private constructor(private val useCaseScheduler: UseCaseScheduler) {
    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        uc: UseCase<Q, P>,
        request: Q,
        callback: UseCaseCallback<P>
    ) {
        // Must be set before scheduling, because UseCase.run reads requestValues on the worker
        // thread and does nothing if it is null.
        uc.requestValues = request

        // Results reach the caller only through the scheduler; with UseCaseThreadPoolScheduler,
        // for example, the callback runs on the main thread.
        uc.useCaseCallback = UiCallbackWrapper(callback)

        useCaseScheduler.execute(uc)
    }

    /**
     * Alternative suspending execution returning result (or throwing exception on failure).
     */
    suspend fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> executeSuspending(
        uc: UseCase<Q, P>,
        request: Q
    ): P? {
        return suspendCancellableCoroutine { cont ->
            val cb = object : UseCaseCallback<P> {
                override fun onSuccess(response: P?) {
                    // isActive is false once the coroutine is cancelled or already resumed, so a
                    // late result is dropped while the use case itself keeps running on the
                    // scheduler.
                    if (cont.isActive) cont.resume(response)
                }

                override fun onFailure(e: Exception) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            }
            execute(uc, request, cb)
        }
    }

    /**
     * Lambda-style helper to avoid boilerplate when callers prefer not to implement an object.
     */
    inline fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        uc: UseCase<Q, P>,
        request: Q,
        noinline onSuccess: ((P?) -> Unit)? = null,
        noinline onFailure: ((Exception) -> Unit)? = null
    ) {
        execute(uc, request, object : UseCaseCallback<P> {
            override fun onSuccess(response: P?) {
                onSuccess?.invoke(response)
            }

            override fun onFailure(e: Exception) {
                onFailure?.invoke(e)
            }
        })
    }

    /**
     * Suspend version for no-payload style use cases.
     */
    suspend fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> executeSuspending(
        payload: UseCaseNoPayload<Q, P>
    ): P? {
        return suspendCancellableCoroutine { cont ->
            val cb = object : UseCaseCallback<P> {
                override fun onSuccess(response: P?) {
                    if (cont.isActive) cont.resume(response)
                }

                override fun onFailure(e: Exception) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            }
            execute(payload, cb)
        }
    }

    /**
     * Leaves useCaseCallback untouched, so the use case reports to whatever callback an earlier
     * call stored, or to the no-op DummyUseCaseCallback if none was ever set.
     */
    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        uc: UseCase<Q, P>,
        request: Q
    ) {
        uc.requestValues = request
        useCaseScheduler.execute(uc)
    }

    /**
     * Runs with the requestValues left by a previous call; if none was ever set, run returns
     * without calling executeUseCase.
     */
    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        uc: UseCase<Q, P>
    ) {
        useCaseScheduler.execute(uc)
    }

    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        payload: UseCaseNoPayload<Q, P>,
        callback: UseCaseCallback<P>
    ) {
        payload.useCaseCallback = UiCallbackWrapper(callback)
        useCaseScheduler.execute(payload)
    }

    /** Lambda helper for no-payload use case. */
    inline fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        payload: UseCaseNoPayload<Q, P>,
        noinline onSuccess: ((P?) -> Unit)? = null,
        noinline onFailure: ((Exception) -> Unit)? = null
    ) {
        execute(payload, object : UseCaseCallback<P> {
            override fun onSuccess(response: P?) {
                onSuccess?.invoke(response)
            }

            override fun onFailure(e: Exception) {
                onFailure?.invoke(e)
            }
        })
    }

    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        payload: UseCaseNoPayload<Q, P>
    ) {
        useCaseScheduler.execute(payload)
    }

    /**
     * Wrapper for [UseCaseCallback]
     */
    inner class UiCallbackWrapper<P : UseCaseResponse<*>>(
        internal val callback: UseCaseCallback<P>
    ) : UseCaseCallback<P> {
        /**
         * Delegates to the outer handler's scheduler, which decides which thread the wrapped
         * callback runs on.
         */
        override fun onSuccess(response: P?) {
            useCaseScheduler.notifyResponse(response, callback)
        }

        override fun onFailure(e: Exception) {
            useCaseScheduler.onError(e, callback)
        }
    }

    companion object {
        private var INSTANCE: UseCaseHandler? = null

        /**
         * Return singleton instance of [UseCaseHandler] with
         * [UseCaseThreadPoolScheduler] scheduler
         */
        fun getInstance(): UseCaseHandler {
            return getSingletonInstance(UseCaseThreadPoolScheduler())
        }

        /**
         * Return a new instance of [UseCaseHandler]
         * with the given [UseCaseScheduler] scheduler
         */
        fun getNewInstance(scheduler: UseCaseScheduler): UseCaseHandler {
            return UseCaseHandler(scheduler)
        }

        /**
         * Only the first call's scheduler is kept; later calls return the same handler and discard
         * their argument, so getInstance yields a thread-pool handler only if no other scheduler
         * was installed first.
         */
        fun getSingletonInstance(useCaseScheduler: UseCaseScheduler): UseCaseHandler {
            if (INSTANCE == null) {
                INSTANCE = UseCaseHandler(useCaseScheduler)
            }
            return INSTANCE!!
        }
    }


}
