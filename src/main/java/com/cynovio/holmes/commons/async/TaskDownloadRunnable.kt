package com.cynovio.holmes.commons.async

/**
 * Interface implemented by classes that download data in the background.
 *
 */
interface TaskDownloadRunnable<T> : Runnable {

  /**
   * The [ApiDownloadTask] instance that manages the download task.
   */
  var apiDownloadTask: TaskDownloadRunnableMethods<T>?

  companion object {

    /**
     * failed state.
     */
    val DOWNLOAD_STATE_FAILED = -1
    /**
     * completed state.
     */
    val DOWNLOAD_STATE_COMPLETED = 1
  }

}
