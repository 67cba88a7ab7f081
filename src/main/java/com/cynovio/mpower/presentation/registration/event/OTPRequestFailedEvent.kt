package com.cynovio.mpower.presentation.registration.event

/**
 * Event to indicate that the OTP request failed for whatever reason.  If the status code is 0,
 * then the error was thrown from the app and not received from the server.  If the status code
 * is not 0, then it is a response from the server
 */
class OTPRequestFailedEvent {
    /**
     * The status code. If the status code is 0, then the error was thrown from the app and not received from
     * the server.  If the status code is not 0, then it is a response from the server
     */
    var statusCode: Int = 0

    /** The error code.  */
    var errorCode: String? = null

    /** The message explaining the error.  */
    val msg: String

    /**
     * @param msg The message explaining the error.
     */
    constructor(msg: String) {
        // Only the message is known here, so statusCode stays 0 and errorCode stays null, marking
        // an error raised in the app rather than a server response.
        this.msg = msg
    }

    /**
     * @param statusCode The HTTP status code.
     * @param errorCode The error code.
     * @param msg The message explaining the error.
     */
    constructor(statusCode: Int, errorCode: String, msg: String) {
        // A server response is expected to carry a non-zero status code; passing 0 here would make
        // it read as an app-side error.
        this.statusCode = statusCode
        this.errorCode = errorCode
        this.msg = msg
    }
}
