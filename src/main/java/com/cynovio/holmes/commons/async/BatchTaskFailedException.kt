package com.cynovio.holmes.commons.async

/**
 *
 * Exception class to encapsulate exception that occur during or after the batch loading
 *
 */
class BatchTaskFailedException : Exception {

  /**
   * These codes go into BatchTaskFailedException.errorCode so callers can tell the two failure
   * kinds apart.
   */
  companion object {

    /**
     * This is the error code to send back when a required Task has failed in a batch task.
     */
    val REQUIRED_TASK_FAILED = 1

    /**
     * Error code which defines that one of the task failed in a batch.
     */
    val ONE_TASK_FAILED = 2


    /**
     * A static method that creates a [BatchTaskFailedException] with the error code for a
     * failed required [ApiDownloadTask]
     */
    internal fun createRequiredTaskFailedException(): BatchTaskFailedException {
      return BatchTaskFailedException(REQUIRED_TASK_FAILED, "At least one required task failed.")
    }

    /**
     * A static method that creates a [BatchTaskFailedException] with the error code for a
     * failed [ApiDownloadTask]
     */
    internal fun createTaskFailedException(): BatchTaskFailedException {
      // Carries the same message text as the required-task case; use errorCode to tell them apart.
      return BatchTaskFailedException(ONE_TASK_FAILED, "At least one required task failed.")
    }
  }

  val errorCode: Int

  /**
   * Create a new BatchTaskFailedException object with an assigned state:
   * @param errorCode codes definitions.
   * @param s the message to send.
   */
  private constructor(errorCode: Int, s: String) : super(s) {
    this.errorCode = errorCode
  }


}
