package com.cynovio.holmes.commons.async

import com.cynovio.holmes.commons.logs.Logger

/**
 * Base class to derive and use as a part of the [ApiDownloadTask] Runnable assembly.
 * Basically this runnable deals with downloaded content and save it into the database
 * if necessary.
 *
 */
abstract class SaveDbRunnable<T> : TaskSaveRunnable<T> {

  /**
   * references to the task for which this runnable performs work.
   *
   * @see TaskSaveRunnable.apiDownloadTask
   */
  override var apiDownloadTask: TaskSavedRunnableMethods<T>? = null
  /**
   * TAG of this class.
   */
  private val TAG = SaveDbRunnable::class.java.simpleName

  /**
   * Runs the task to perform.
   */
  override fun run() {
    /*
     * Stores the current Thread in the the TaskRunnableSaveMethods
     */
    apiDownloadTask?.setSaveDbThread(Thread.currentThread())

    /*
     * Sets the priority of the thread to background.
     */
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)

    // Only an exception from doSave counts as a failure; a missing result skips the save and still
    // reports completed.
    try {

      /*
       * Saves the downloaded result, if any.
       */
      val data = apiDownloadTask?.result

      // doSave never gets a null, so subclasses need not check for one.
      if (data != null) {
        doSave(data)

        Logger.d(TAG, "doSave() completed.")
      }


    } catch (e: Exception) {
      Logger.e(TAG, "Save encountered error " + e, e)
      // Returns after reporting the failure, so the task never gets both a failed and a completed
      // state.
      apiDownloadTask?.handleSaveDbState(TaskSaveRunnable.SAVE_STATE_FAILED)
      return
    }
    /*
     * Notifies the task (also a Runnable) that the save is complete
     */
    apiDownloadTask?.handleSaveDbState(TaskSaveRunnable.SAVE_STATE_COMPLETED)
  }

  /**
   * Callback to perform save task related to the download.
   * @param data the data to use.
   */
  @Throws(Exception::class)
  abstract fun doSave(data: T?)
}
