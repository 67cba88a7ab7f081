package com.cynovio.holmes.commons.util

/**
 * If an error occurs whilst attempting to clone an object, signal that with this exception.
 */
class CloningException : Exception {
    /**
     * Mirrors the four standard Exception constructors, so a message, a cause or both can be
     * passed.
     */
    constructor()
    constructor(detailMessage: String) : super(detailMessage)
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)
    constructor(throwable: Throwable) : super(throwable)
}
