/*
 * A save runnable reads the downloaded result through apiDownloadTask. It reports
 * SAVE_STATE_COMPLETED or SAVE_STATE_FAILED through handleSaveDbState.
 */
package com.cynovio.holmes.commons.async

/**
 * Interface implemented by classes that save downloaded data in the background.
 */
interface TaskSaveRunnable<T> : Runnable {

  /**
   * The [ApiDownloadTask] instance that holds the downloaded result.
   */
  var apiDownloadTask: TaskSavedRunnableMethods<T>?

  companion object {
    val SAVE_STATE_FAILED = -1
    val SAVE_STATE_COMPLETED = 1
  }
}
