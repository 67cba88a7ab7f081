/*
 * The download runnable stores result here, registers its thread, reports state codes and says
 * whether more data remains to download.
 */
package com.cynovio.holmes.commons.async

/**
 * What a [TaskDownloadRunnable] reports back to its task.
 */
interface TaskDownloadRunnableMethods<T> {

  var result: T?

  fun setDownloadThread(thread: Thread)

  fun handleDownloadState(state: Int)

  fun hasMoreDataToDownload(): Boolean

  fun setHasMoreDataToDownload(hasMoreDataToDownload: Boolean)
}
