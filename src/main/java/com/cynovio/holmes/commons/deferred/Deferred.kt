package com.cynovio.holmes.commons.deferred

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Helper class for running a task on a specific task queue and
 * getting back a future object for listening for when it finishes, an error occures, or progress updates.
 */
class Deferred<Resp> {
    /**
     * Each slot holds a single callback, so a later subscription of the same kind replaces the
     * earlier one.
     */
    class Promise<T> {

        var onProgressCallback: ((Double, T?) -> Unit)? = null
            private set
        var onProgressQueue: TaskQueue? = null
            private set

        var onSuccessCallback: ((T?) -> Unit)? = null
            private set
        var onSuccessQueue: TaskQueue? = null
            private set

        var onFailureCallback: ((Throwable) -> Unit)? = null
            private set
        var onFailureQueue: TaskQueue? = null
            private set

        var alwaysCallback: (() -> Unit)? = null
            private set
        var alwaysQueue: TaskQueue? = null
            private set

        fun always(queue: TaskQueue? = null, callback:(() -> Unit)): Promise<T> = this.onComplete(queue, callback)

        fun onComplete(queue: TaskQueue? = null, callback:(() -> Unit)): Promise<T> {
            this.alwaysQueue = queue
            this.alwaysCallback = callback
            return subscribed()
        }

        fun onFailure(queue: TaskQueue? = null, callback:((Throwable) -> Unit)): Promise<T> {
            this.onFailureQueue = queue
            this.onFailureCallback = callback
            return subscribed()
        }

        fun onProgress(queue: TaskQueue? = null, callback:((Double) -> Unit)): Promise<T> {
            this.onProgressQueue = queue
            // Wraps the one-argument form so both overloads share one slot; setting either
            // replaces the other.
            this.onProgressCallback = { progress, _ -> callback(progress) }
            return this
        }

        fun onSuccess(queue: TaskQueue? = null, callback:((T?) -> Unit)): Promise<T> {
            this.onSuccessQueue = queue
            this.onSuccessCallback = callback
            return subscribed()
        }

        // A result that comes before its callback (success or failure) is subscribed is handed on
        // when that callback is set, so a chain of onSuccess then onFailure sees either result.
        private var settledFailure = false
        private var settled: (() -> Unit)? = null

        private fun hasCallbackFor(failure: Boolean) = (if (failure) onFailureCallback else onSuccessCallback) != null

        @Synchronized internal fun settle(failure: Boolean, deliver: () -> Unit) { if (hasCallbackFor(failure)) deliver() else { settled = deliver; settledFailure = failure } }

        @Synchronized private fun subscribed(): Promise<T> { if (hasCallbackFor(settledFailure)) { settled?.invoke(); settled = null }; return this }

        fun onProgress(queue: TaskQueue? = null, callback:((Double, T?) -> Unit)): Promise<T> {
            this.onProgressQueue = queue
            this.onProgressCallback = callback
            return this
        }

    }

    private val promise = Promise<Resp>()

    /**
     * The task block for running the deffered task. This is the body of a task  for the passed in queue.
     * Accepts a deffered that updates the progress while the task is running, and the completion status.
     * @param queue The task queue to run the task on.
     * @param task the task to write in a block of code. You must call deferred.resolve() on success, deferred.rejectWith() on failure.
     * @return The deferred future used for listening for status updates (error, progress, completion) when this task runs on the task queue.
     *
     */
    fun execute(queue: TaskQueue? = null, task: Deferred<Resp>.() -> Unit): Promise<Resp> {
        // A null queue falls back to the global pool, so the task never runs on the calling thread
        // and execute returns before the task starts.
        TaskQueue.invokeOnQueue(queue ?: TaskQueue.globalQueue) {
            try {
                task(this)
            }
            catch (ex: Exception) {
                // Only Exception is caught; an Error thrown by the task escapes and no failure or
                // always callback fires for it.
                rejectWith(ex)
            }
        }
        // Callbacks are read only when resolve, rejectWith or updateProgress runs on a queue; a
        // result that comes before the first subscription waits for it.
        return promise
    }

    /**
     * Call this from within a task block or asynochronously if you know the process fails.
     * This method informs any subscribers of the provided deferred of an error and then
     * fires the always callback.
     * @param error The error that occured while running the task block.
     */
    fun rejectWith(error: Throwable) {
        // The failure callback is read inside the queued block, not when rejectWith is called, so
        // a callback set in between is still used.
        promise.settle(true) { TaskQueue.invokeOnQueue(promise.onFailureQueue ?: TaskQueue.globalQueue) {
            promise.onFailureCallback?.invoke(error)
            // The always callback is queued only after the failure callback returns, so with
            // single-threaded queues it runs after it.
            TaskQueue.invokeOnQueue(promise.alwaysQueue ?: TaskQueue.globalQueue, task = promise.alwaysCallback)
        } }
    }

    /**
     * Calling this within a `Deffered.execute()` task block will inform the onSuccess subscriber
     * of the result and then fire the always callback.
     *
     */
    fun resolve(data: Resp? = null) {
        // Each resolve call queues a fresh success and always pass; resolving twice, or resolving
        // after rejecting, fires the callbacks again.
        promise.settle(false) { TaskQueue.invokeOnQueue(promise.onSuccessQueue ?: TaskQueue.globalQueue) {
            promise.onSuccessCallback?.invoke(data)
            TaskQueue.invokeOnQueue(promise.alwaysQueue ?: TaskQueue.globalQueue, task = promise.alwaysCallback)
        } }
    }

    /**
     * Calling this withing a `Deffered.execute()` task block will inform
     * the task queue that an update to the progress is occurring.  All subscribed onProgressCallbacks
     * will be triggered with a Double from 0 to 1 representing 0% to 100% progress and the data object passed from the task block.
     *
     * @param progress A propgress from 0 to 1 representing the percentage of progress (0% to 100%)
     * @param data An object that you want to send to any subscribers to the progress. Useful for updating UI.
     */
    fun updateProgress(progress: Double, data: Resp? = null) {
        // Progress values are passed through unchecked, so nothing here keeps them within 0 to 1.
        TaskQueue.invokeOnQueue(promise.onProgressQueue ?: TaskQueue.globalQueue) {
            promise.onProgressCallback?.invoke(progress, data)
        }
    }

}

/**
 * Alternative to callbacks, just await the result of the Future.
 */
suspend fun <T> Deferred.Promise<T>.await(): T? {
    // If the promise already has success or failure callbacks, awaiting replaces them; no resume
    // happens if neither resolve nor rejectWith is ever called, so the coroutine stays suspended.
    return suspendCoroutine { continuation: Continuation<T?> ->
        this
            .onSuccess { result: T? -> continuation.resume(result) }
            .onFailure { throwable: Throwable -> continuation.resumeWithException(throwable) }
    }
}
