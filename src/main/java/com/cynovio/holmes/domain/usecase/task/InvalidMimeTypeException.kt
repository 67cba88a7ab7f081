/*
 * Exception that carries only a message, for an invalid MIME type.
 */
package com.cynovio.holmes.domain.usecase.task

class InvalidMimeTypeException(message: String) : Exception(message)
