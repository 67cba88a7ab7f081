package com.cynovio.holmes.commons.async

/**
 * Concurrent API request/response retriever.
 *
 */
interface AsyncTask {

  /**
   * adds an [ApiDownloadTask] to queue
   * @param task the task to add
   *
   * @see [ApiDownloadTask]
   */
  fun add(task: ApiDownloadTask<*>): AsyncTask

  /**
   * Sets the callback instance
   * @param callback [ApiDownloadCallback]
   */
  fun callback(callback: ApiDownloadCallback): AsyncTask

  /**
   * Start to download.
   */
  fun start()
}
