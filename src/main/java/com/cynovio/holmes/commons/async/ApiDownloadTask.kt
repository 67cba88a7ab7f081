package com.cynovio.holmes.commons.async

/**
 * containes all the Runnable necessary to either download or save data from the server.
 * <P>
 * This task can have a [DownloadRunnable] and [SaveDbRunnable]
 *
 */
class ApiDownloadTask<T>(downloadRunnable: TaskDownloadRunnable<T>,
                         saveDbRunnable: TaskSaveRunnable<T>) : TaskDownloadRunnableMethods<T>, TaskSavedRunnableMethods<T> {


  /**
   * The manager reference is kept in the companion object, so all task instances share it.
   */
  companion object {

    private var apiDownloadManager: ApiDownloadManager? = null
  }

  /**
   * Gets the Java thread instance that's currently operating on this object.
   */

  private var threadValue: Thread? = null

  var currentThread: Thread?
    get() {
      // Locks on the shared manager, so before the first task is built this throws instead of
      // locking.
      synchronized(apiDownloadManager!!) {
        return threadValue
      }
    }
    set(currentThread) {
      synchronized(apiDownloadManager!!) {
        this.threadValue = currentThread
      }
    }


  /**
   * Runnable that downloads the data.
   */
  val downloadRunnable: Runnable

  val saveDbRunnable: Runnable
  /**
   * current result.
   */
  override var result: T? = null


  /**
   * flag indicate if the url has more data to download.
   */
  private var hasMoreDataToDownload: Boolean = false
    private set

  /**
   * Each runnable is given a link back to this task, so its state changes come through here.
   */
  init {
    // initialise a managers for the runnables.
    apiDownloadManager = ApiDownloadManager.instance

    this.downloadRunnable = downloadRunnable
    this.saveDbRunnable = saveDbRunnable

    downloadRunnable.apiDownloadTask = this
    saveDbRunnable.apiDownloadTask = this

  }


  /**
   * Indicates that the task is required to be executed to completion successfully.
   * This is not required by default.
   *
   * @see .downloadRunnable
   * @see .saveDbRunnable
   */
  var isRequired: Boolean = false


  /**
   * Handles the state of the [TaskDownloadRunnable]
   *
   * @see .downloadRunnable
   *
   * @param state the state to evaluate
   */
  override fun handleDownloadState(state: Int) {

    // Any state that is neither completed nor failed is reported as download started.
    val outState = when (state) {
      TaskDownloadRunnable.DOWNLOAD_STATE_COMPLETED -> ApiDownloadManager.DOWNLOAD_COMPLETE
      TaskDownloadRunnable.DOWNLOAD_STATE_FAILED -> ApiDownloadManager.DOWNLOAD_FAILED
      else -> ApiDownloadManager.DOWNLOAD_STARTED
    }

    handleState(outState)
  }

  /**
   * Handles the state of the [SaveDbRunnable]
   *
   * @see .saveDbRunnable
   *
   * @param state the state to evaluate
   */
  override fun handleSaveDbState(state: Int) {

    val outState = when (state) {
      TaskSaveRunnable.SAVE_STATE_COMPLETED -> ApiDownloadManager.TASK_COMPLETE
      TaskSaveRunnable.SAVE_STATE_FAILED -> ApiDownloadManager.SAVE_FAILED
      else -> ApiDownloadManager.SAVE_DB_STARTED
    }

    handleState(outState)
  }

  /**
   * Notify the local [ApiDownloadManager] that the state of the Runnable objects has changed.
   *
   * @param state the current local state.
   */
  fun handleState(state: Int) {

    apiDownloadManager!!.handleState(this, state)
  }

  override fun hasMoreDataToDownload(): Boolean {
    return hasMoreDataToDownload
  }

  /**
   * recycle current value.
   */
  fun recycle() {
    // Only the result is cleared; the more-data flag stays as the runnable last set it.
    if (result != null) {
      result = null
    }
  }

  /**
   * setter
   *
   * @param apiDownloadManager [ApiDownloadManager]
   */
  fun setApiDownloadManager(apiDownloadManager: ApiDownloadManager) {
    Companion.apiDownloadManager = apiDownloadManager
  }

  /**
   * Download and save use the same field, so it holds whichever thread ran last.
   */
  override fun setDownloadThread(thread: Thread) {
    this.currentThread = thread
  }

  override fun setHasMoreDataToDownload(hasMoreDataToDownload: Boolean) {
    this.hasMoreDataToDownload = hasMoreDataToDownload
  }

  override fun setSaveDbThread(thread: Thread) {
    this.currentThread = thread

  }

}
