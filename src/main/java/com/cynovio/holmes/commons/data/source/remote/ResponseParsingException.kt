/*
 * Parse failure that keeps the raw response text and its content type.
 */
package com.cynovio.holmes.commons.data.source.remote

class ResponseParsingException(var responseRaw: String, var contentType: String?, cause: Throwable) : Exception(cause.message, cause)
