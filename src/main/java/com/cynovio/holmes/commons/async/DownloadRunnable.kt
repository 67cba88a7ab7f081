package com.cynovio.holmes.commons.async

import com.cynovio.holmes.commons.logs.Logger

/**
 * Represent a Runnable task for downloading.
 * 
 */
abstract class DownloadRunnable<T> : TaskDownloadRunnable<T> {
  /**
   * The task this runnable downloads for.
   */
  override var apiDownloadTask: TaskDownloadRunnableMethods<T>? = null

  override fun run() {
    /*
         * Stores the current Thread in the task instance
         */

    apiDownloadTask!!.setDownloadThread(Thread.currentThread())

    // Lowers the priority of the pool thread, so the priority stays low for later tasks on that
    // thread too.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)

    //callback precondition check
    preRequestSetup()

    var responseData: T? = null
    try {
      // Any exception counts as a download failure; a null result still counts as completed.
      responseData = executeRequest()
      apiDownloadTask!!.result = responseData
    } catch (e: Exception) {
      Logger.w(TAG, "Error encountered during download for " + apiUrl +
          ". With the following error : " + e)
      // Returns once the failure is reported, so a failed download never sends a completed state
      // as well.
      apiDownloadTask!!.handleDownloadState(TaskDownloadRunnable.DOWNLOAD_STATE_FAILED)
      return
    }


    apiDownloadTask!!.handleDownloadState(TaskDownloadRunnable.DOWNLOAD_STATE_COMPLETED)
    Logger.i(TAG, "Finished download for " + apiUrl)
  }

  /**
   * Callback precondition. Will be invoked prior to attempting the API call.
   */
  open fun preRequestSetup(): Unit = Unit

  /**
   * Callback method. Executes the logic to download the data.
   *
   */
  @Throws(Exception::class)
  abstract fun executeRequest(): T?

  /**
   * Callback method.
   *
   */
  abstract val apiUrl: String

  companion object {

    private val TAG = DownloadRunnable::class.java.simpleName
  }

}
