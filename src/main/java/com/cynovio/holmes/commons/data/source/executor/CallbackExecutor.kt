/*
 * Runs submitted tasks on one shared thread pool that is created on first access to instance.
 * Every later call to instance returns the same executor, and execute just hands the runnable to
 * that pool. Threads come from JobThreadFactory, which gives each new thread a numbered name.
 */
package com.cynovio.holmes.commons.data.source.executor

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class CallbackExecutor private constructor() : Executor {

  companion object {
    private var INITIAL_POOL_SIZE = 3
    private var MAX_POOL_SIZE = 5
    private var KEEP_ALIVE_TIME = 10
    private val KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS
    private var executorInstance: Executor? = null

    val instance: Executor
      get() {
        if (executorInstance == null) {
          executorInstance = CallbackExecutor()
        }
        return executorInstance!!
      }
  }

  /**
   * The LinkedBlockingQueue has no capacity bound, so it never refuses a task. ThreadPoolExecutor
   * adds threads beyond the three core threads only when the queue refuses one, so extra tasks
   * wait in the queue. The 10-second keep-alive applies only to threads above the core size.
   */
  private val threadPoolExecutor = ThreadPoolExecutor(INITIAL_POOL_SIZE,
      MAX_POOL_SIZE,
      KEEP_ALIVE_TIME.toLong(),
      KEEP_ALIVE_TIME_UNIT,
      LinkedBlockingQueue<Runnable>(),
      JobThreadFactory())

  override fun execute(runnable: Runnable) {
    threadPoolExecutor.execute(runnable)
  }

  class JobThreadFactory : ThreadFactory {
    private var counter: Int = 0

    override fun newThread(runnable: Runnable): Thread {
      // Names run from a prefix plus a per-factory counter: the first thread is retrofit_cb_0, the
      // next retrofit_cb_1.
      return Thread(runnable, THREAD_NAME + counter++)
    }

    companion object {
      private var THREAD_NAME = "retrofit_cb_"
    }
  }
}
