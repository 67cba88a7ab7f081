/*
 * Exception describing a failed network request: URL, HTTP status, server error code, error body
 * and content type. It can only be created through Builder. Each setter stores one field and
 * returns the builder, so calls can be chained in any order before build.
 */
package com.cynovio.holmes.commons.data.source.remote

class NetworkException private constructor(val url: String?, val httpResponseCode: Int, val errorCode: String?, message: String?, cause: Throwable?, val errorBody: String?, val contentType: String?) : Exception(message, cause) {

  class Builder {
    private var url: String? = null
    /**
     * Stays 0 unless set. RetrofitCallback.onFailure never sets it, so transport and parse
     * failures report 0.
     */
    private var httpResponseCode: Int = 0
    private var errorCode: String? = null
    private var errorBody: String? = null
    private var contentType: String? = null
    private var message: String? = null
    private var cause: Throwable? = null

    fun url(url: String?): Builder {
      this.url = url
      return this
    }

    fun httpResponseCode(httpResponseCode: Int): Builder {
      this.httpResponseCode = httpResponseCode
      return this
    }

    fun errorCode(errorCode: String?): Builder {
      this.errorCode = errorCode
      return this
    }

    fun errorBody(errorBody: String?): Builder {
      this.errorBody = errorBody
      return this
    }

    fun contentType(contentType: String?): Builder {
      this.contentType = contentType
      return this
    }

    fun message(message: String?): Builder {
      this.message = message
      return this
    }

    fun cause(cause: Throwable?): Builder {
      this.cause = cause
      return this
    }

    /**
     * Fields that were never set are passed as null, and the HTTP code as 0.
     */
    fun build(): NetworkException {
      return NetworkException(url, httpResponseCode, errorCode, message, cause, errorBody, contentType)
    }
  }

  /**
   * Leaves out the cause. Null fields are printed as the text null.
   */
  override fun toString(): String {
    return "NetworkException{" +
        "httpResponseCode=" + httpResponseCode +
        ", errorCode=" + errorCode +
        ", errorBody='" + errorBody + '\''.toString() +
        ", contentType='" + contentType + '\''.toString() +
        ", message='" + message + '\''.toString() +
        ", url='" + url + '\''.toString() +
        '}'.toString()
  }
}
