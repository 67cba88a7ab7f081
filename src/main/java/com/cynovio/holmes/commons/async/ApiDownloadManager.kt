package com.cynovio.holmes.commons.async

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cynovio.holmes.commons.logs.Logger
import java.util.Queue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 *
 * A [BlockingQueue] + [ThreadPoolExecutor] + [Handler]
 *
 *
 */
class ApiDownloadManager private constructor() : AsyncTask {

  companion object {
    private val TAG = ApiDownloadManager::class.java.simpleName

    /**
     * Value associated with Save failed
     */
    internal val SAVE_FAILED = -2
    /**
     * Value associated with Download failed
     */
    internal val DOWNLOAD_FAILED = -1
    /**
     * Value associated with Download started
     */
    internal val DOWNLOAD_STARTED = 1
    /**
     * Value associated with Download completed
     */
    internal val DOWNLOAD_COMPLETE = 2
    /**
     * Value associated with Save to database started
     */
    internal val SAVE_DB_STARTED = 3
    /**
     * Value associated with Task completed
     */
    internal val TASK_COMPLETE = 4
    /**
     * Value associated with all tasks completed, meaning batch completed.
     */
    private val ALL_TASK_COMPLETE = 5
    /**
     * Value associated with all tasks completed with at least one failure
     */
    private val ALL_TASK_COMPLETE_WITH_ERRORS = 6
    /**
     * Value associated with a required task failed
     */
    private val REQUIRED_TASK_FAILED = 7
    /**
     * Amount of cores
     */
    private val NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()

    /**
     * Sets the amount of time an idle thread waits before terminating
     */
    private val KEEP_ALIVE_TIME = 1
    /**
     * Sets the Time Unit to seconds
     */
    private val KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS


    /**
     * ApiDownloadManager instance
     */
    val instance = ApiDownloadManager()

    /**
     * parallel tasks.
     */
    fun parallel(): AsyncTask {
      // Drops tasks queued by earlier callers, because every caller shares this single instance
      // and its queue.
      instance.apiDownloadTaskWorkQueue.clear()
      return instance
    }
  }


  /**
   * Queue for the Download tasks to wait in.
   */
  private val downloadWorkQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()

  /**
   * Queue for the Save Data tasks to wait in.
   */
  private val saveDbWorkQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()

  /**
   * Queue of [ApiDownloadTask] objects containing all Download and/or Save Data task to execute.
   */
  private val apiDownloadTaskWorkQueue: Queue<ApiDownloadTask<*>> = LinkedBlockingQueue()

  /**
   * Thread pools with one thread per core.
   */
  private val downloadThreadPoolExecutor: ThreadPoolExecutor
  private val saveDbThreadPoolExecutor: ThreadPoolExecutor

  /**
   * A Handler, allows you to send messages and process Runnable objects associated with a thread's
   * [android.os.MessageQueue]
   */
  private val handler: MessageHandler

  /**
   * private constructor
   */
  init {

    // Core and maximum sizes are equal, so the pool never grows; the keep-alive only matters if
    // core threads are allowed to time out.
    downloadThreadPoolExecutor = ThreadPoolExecutor(
        NUMBER_OF_CORES,
        NUMBER_OF_CORES,
        KEEP_ALIVE_TIME.toLong(),
        KEEP_ALIVE_TIME_UNIT,
        downloadWorkQueue)

    // Saves run on their own pool, so a slow save never holds a download thread.
    saveDbThreadPoolExecutor = ThreadPoolExecutor(
        NUMBER_OF_CORES,
        NUMBER_OF_CORES,
        KEEP_ALIVE_TIME.toLong(),
        KEEP_ALIVE_TIME_UNIT,
        saveDbWorkQueue)

    // Created after the executors; it posts to the main looper, so callbacks always run on the UI
    // thread.
    handler = MessageHandler()
  }

  /**
   * Reset by start() and only ever set to true by a failure, so one failed optional task marks the
   * whole batch.
   */
  private var batchHasError = false

  /**
   * holds download callback result
   */
  class MessageHandler : Handler(Looper.getMainLooper()) {

    /**
     * holds callback instance
     */
    private var callback: ApiDownloadCallback? = null

    /**
     * Runs on the main thread; DOWNLOAD_STARTED, SAVE_DB_STARTED and TASK_COMPLETE fall through to
     * the default handler.
     */
    override fun handleMessage(message: Message) {

      when (message.what) {

        ALL_TASK_COMPLETE ->
          /**
           * Task completed successfully
           */
          if (callback != null) {
            callback!!.onDownloadSuccess()
          }
        // Sent after each download finishes, but nothing here acts on it.
        DOWNLOAD_COMPLETE -> {
        }
      /**
       * Sent before the data is saved this used to set download state and is used internally
       */
        REQUIRED_TASK_FAILED ->
          /***
           * this response failed and it was part of a required set of task, a Batch Task has been terminated.
           */
          if (callback != null) {
            callback!!.onDownloadFailed(BatchTaskFailedException.createRequiredTaskFailedException())
          }
        ALL_TASK_COMPLETE_WITH_ERRORS ->
          /***
           * this batch completed successfully but at least one of the task failed. Check each task state to see if callback tasks FAILED state.
           */
          if (callback != null) {
            callback!!.onDownloadFailed(BatchTaskFailedException.createTaskFailedException())
          }
        else -> super.handleMessage(message)
      }

    }

    /**
     * sets the callback
     *
     * @param callback [ApiDownloadCallback]
     */
    fun setCallback(callback: ApiDownloadCallback?) {
      this.callback = callback
    }
  }


  /**
   * Handles response - downloading and saving as necessary
   *
   * @param task [ApiDownloadTask]
   */
  internal fun handleState(task: ApiDownloadTask<*>, state: Int) {
    // A failed required task empties the queue, so no later completion can report the batch as
    // done.
    if (state == DOWNLOAD_FAILED) {
      if (task.isRequired) {
        this.apiDownloadTaskWorkQueue.clear()
        handler.obtainMessage(REQUIRED_TASK_FAILED, task).sendToTarget()
      } else {
        batchHasError = true
        // A failed optional task with more data to fetch is cleared and run again instead of being
        // dropped.
        if (task.hasMoreDataToDownload()) {
          task.recycle()
          performTask(task)
        } else {

          // The batch ends only when the last task leaves the queue, whatever order the tasks
          // finish in.
          if (this.apiDownloadTaskWorkQueue.remove(task) && this.apiDownloadTaskWorkQueue.isEmpty()) {
            if (batchHasError) {
              handler.obtainMessage(ALL_TASK_COMPLETE_WITH_ERRORS, task).sendToTarget()
            } else {
              handler.obtainMessage(ALL_TASK_COMPLETE, task).sendToTarget()
            }
          }

        }
      }
    }
    /***
     * Saving the downloaded data failed within the ApiDownloadTask.
     */
    else if (state == SAVE_FAILED) {
      if (task.isRequired) {
        this.apiDownloadTaskWorkQueue.clear()
        handler.obtainMessage(REQUIRED_TASK_FAILED, task).sendToTarget()
      } else {
        batchHasError = true
        if (task.hasMoreDataToDownload()) {
          task.recycle()
          performTask(task)
        } else {

          if (this.apiDownloadTaskWorkQueue.remove(task) && this.apiDownloadTaskWorkQueue.isEmpty()) {
            if (batchHasError) {
              handler.obtainMessage(ALL_TASK_COMPLETE_WITH_ERRORS, task).sendToTarget()
            } else {
              handler.obtainMessage(ALL_TASK_COMPLETE, task).sendToTarget()
            }
          }

        }
      }
    }

    else if (state == TASK_COMPLETE) {
      // Paged downloads go around the loop again: clear the result, then download and save once
      // more.
      if (task.hasMoreDataToDownload()) {
        task.recycle()
        performTask(task)
      } else {
        if (this.apiDownloadTaskWorkQueue.remove(task) && this.apiDownloadTaskWorkQueue.isEmpty()) {
          if (batchHasError) {
            handler.obtainMessage(ALL_TASK_COMPLETE_WITH_ERRORS, task).sendToTarget()
          } else {
            Logger.d(TAG, "Api download manager completed.")
            handler.obtainMessage(ALL_TASK_COMPLETE, task).sendToTarget()
          }
        }
      }
    }
    else if (state == DOWNLOAD_COMPLETE) {
      // The save starts only after the download finishes, so the save runnable always sees the
      // newest result.
      saveDbThreadPoolExecutor.execute(task.saveDbRunnable)
      handler.obtainMessage(state, task).sendToTarget()
    }
    else {
      handler.obtainMessage(state, task).sendToTarget()

    }

  }

  /**
   * Start download.
   */
  override fun start() {

    // Cleared before anything starts, so an error from a previous batch is not carried over.
    batchHasError = false

    // An empty batch counts as a success and is reported at once with no task attached.
    if (apiDownloadTaskWorkQueue.isEmpty()) {
      handler.obtainMessage(ALL_TASK_COMPLETE, null).sendToTarget()
      return
    }


    // Every task is put on the download pool at the same time; the pool sets how many run
    // together.
    for (task in apiDownloadTaskWorkQueue) {
      performTask(task)
    }

  }

  /**
   * instantiates the task.
   * @param apiDownloadTask [ApiDownloadTask]
   * @return [ApiDownloadTask]
   */
  private fun performTask(apiDownloadTask: ApiDownloadTask<*>): ApiDownloadTask<*> {
    // Uses the shared instance even when called through another reference, since every task works
    // against the singleton.
    val manager = ApiDownloadManager.instance
    apiDownloadTask.setApiDownloadManager(manager)

    manager.downloadThreadPoolExecutor.execute(apiDownloadTask.downloadRunnable)

    return apiDownloadTask
  }

  /**
   * add to queue
   * @param task [ApiDownloadTask]
   * @return [AsyncTask]
   */
  override fun add(task: ApiDownloadTask<*>): AsyncTask {
    // Tasks are only collected here; nothing runs until start() is called.
    this.apiDownloadTaskWorkQueue.add(task)
    return this
  }

  /**
   * Sets the callback instance
   * @param callback [ApiDownloadCallback]
   * @return [AsyncTask]
   */
  override fun callback(callback: ApiDownloadCallback): AsyncTask {
    handler.setCallback(callback)
    return this
  }
}
