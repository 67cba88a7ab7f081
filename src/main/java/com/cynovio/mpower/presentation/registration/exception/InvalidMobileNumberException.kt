package com.cynovio.mpower.presentation.registration.exception

/** Exception used when the mobile number entered by the user is invalid.  */
class InvalidMobileNumberException
/**
 * Constructs a new exception with the specified detail message. The cause is not initialized, and
 * may subsequently be initialized by a call to [.initCause].
 *
 * @param message The detail message. The detail message is saved for later retrieval by the
 * [.getMessage] method.
 */
(message: String) : Exception(message)
