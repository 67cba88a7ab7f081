package com.cynovio.holmes.commons.data.source.remote

/**
 * View model for error messages received from server.
 */
class ErrorResponseViewModel {
  /**
   * Simple error message.
   */
  var message: String? = null
  /**
   * More detailed error message.
   */
  var messageDetail: String? = null
}
