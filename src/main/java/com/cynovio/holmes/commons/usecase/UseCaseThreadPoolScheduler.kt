/*
 * Runs use cases on a fixed-size thread pool and posts their success or failure callbacks to a
 * Handler on the Android main looper, so the callbacks run on the main thread.
 */
package com.cynovio.holmes.commons.usecase

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Implement use case scheduler with
 * thread pool
 */

class UseCaseThreadPoolScheduler : UseCaseScheduler {
    companion object {
        /**
         * One thread more than the core count, so 8 cores give a pool of 9 threads; further tasks
         * wait in the executor's queue.
         */
        private val MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1
    }

    private val handler = Handler(Looper.getMainLooper())
    private val threadPoolExecutor: ExecutorService = Executors.newFixedThreadPool(MAX_POOL_SIZE)

    override fun execute(runnable: Runnable) {
        threadPoolExecutor.execute(runnable)
    }

    override fun <P : UseCaseResponse<*>> notifyResponse(
        response: P?, callback: UseCaseCallback<P>
    ) {
        handler.post { callback.onSuccess(response) }
    }

    override fun onError(e: Exception, callback: UseCaseCallback<*>) {
        handler.post { callback.onFailure(e) }
    }

}
