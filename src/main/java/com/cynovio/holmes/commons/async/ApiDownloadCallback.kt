package com.cynovio.holmes.commons.async

/**
 * Download with [ApiDownloadTask]: callback
 *
 */
interface ApiDownloadCallback {
  /**
   * Delivered on the main looper by the manager's handler, once per batch when it succeeds.
   */
  fun onDownloadSuccess()
  fun onDownloadFailed(exception: Exception)
}
