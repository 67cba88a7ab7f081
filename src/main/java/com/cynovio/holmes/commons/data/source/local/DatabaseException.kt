package com.cynovio.holmes.commons.data.source.local

/**
 * Exception thrown when any error occurs in local save or retrieve operation.
 */
class DatabaseException : Exception {
  /**
   * Constructors mirror those of Exception so callers can wrap a cause, a message, or both.
   */
  constructor(message: String) : super(message)

  constructor(throwable: Throwable) : super(throwable)

  constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)
}
