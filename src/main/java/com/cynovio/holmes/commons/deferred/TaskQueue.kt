package com.cynovio.holmes.commons.deferred

import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A simple representation of a thread with an interface for scheduling tasks.
 */
abstract class TaskQueue {

    /**
     * Adds a task to the task queue.
     * @param delay The time amount of time (in milliseconds) to add before processing this execution in the queue.
     * @param task A block of code to be invoked on the task queue.
     */
    abstract fun execute(delay: Long = 0, task: () -> Unit)

    /**
     * Global helper methods and singline main and global queue implemenations.
     */
    companion object {

        /**
         * The Main UI queue.
         */
        private val mainQueueInstance = object : TaskQueue() {
            override fun execute(delay: Long, task: () -> Unit) {
                // Any nonzero delay goes through postDelayed, including a negative one.
                if (delay != 0L) {
                    val handler = android.os.Handler(Looper.getMainLooper())
                    handler.postDelayed({ task() }, delay)
                }
                else {
                    // Even with no delay the task is posted, so it runs on a later loop pass and
                    // never inline on the caller, even on the main thread.
                    val handler = android.os.Handler(Looper.getMainLooper())
                    handler.post { task() }
                }
            }
        }

        /**
         * The main UI queue
         */
        val mainQueue get() = mainQueueInstance


        /**
         * The global multi-threaded queue.
         * Runs tasks on multiple threads returning immediately when possible.
         */
        private val globalQueueInstance = object : TaskQueue() {
            // Four threads are shared by every caller of the global queue, so four long tasks
            // delay all later ones, including callbacks routed here by default.
            private val threads = Executors.newScheduledThreadPool(4)

            override fun execute(delay: Long, task: () -> Unit) {
                // schedule treats a zero or negative delay as run as soon as a thread is free; an
                // exception from the task is kept in the discarded future, so nothing reports it.
                threads.schedule(task, delay, TimeUnit.MILLISECONDS)
            }
        }

        /**
         * The global multi-threaded queue.
         * Runs tasks on multiple threads returning immediately when possible.
         */
        val globalQueue get() = globalQueueInstance

        /**
         * Invokes the `task` block on a specific queue.
         * This method can be used to coerce a block of code that accepts
         * and non nullable task block to run on a specified queue.
         */
        fun invokeOnQueue(queue: TaskQueue, delay: Long = 0L, task: (() -> Unit)?) {
            // Wrapping in a non-null block lets a null task be queued; it then runs as a no-op on
            // that queue.
            queue.execute(delay) {
                task?.invoke()
            }
        }

        /**
         * Runs any callback on the global multithreaded queue
         */
        fun global(delay: Long = 0L, task: () -> Unit) = globalQueue.execute(delay, task)

        /**
         * Runs any callback on the main thread!
         */
        fun  main(delay: Long = 0L, task: () -> Unit) = mainQueue.execute(delay, task)

    }
}
