/*
 * Exception pairing a failed connection attempt with the HttpURLConnection it concerns.
 */
package com.cynovio.holmes.util

import java.net.ConnectException
import java.net.HttpURLConnection

class HttpHostConnectException(val host: HttpURLConnection, cause: ConnectException) : ConnectException() {

}
