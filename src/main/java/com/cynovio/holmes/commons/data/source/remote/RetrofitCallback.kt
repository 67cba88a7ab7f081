/*
 * Turns Retrofit call results into LoadDataCallback notifications. Every finished call, successful
 * or not, is first removed from the request manager. A successful response passes its body to
 * onRequestSuccess, and onSuccess is called only if that returns true. Transport errors, parse
 * errors from the response converter, and non-2xx responses all become a NetworkException routed
 * through onRequestFail, which subclasses may override. For non-2xx responses, the error body is
 * read as text and parsed as ErrorResponseViewModel to fill the message and error code.
 */
package com.cynovio.holmes.commons.data.source.remote

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.commons.util.HttpUtil

import java.io.IOException

import com.google.gson.JsonSyntaxException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback class to listen to network async calls for REST API.
 */
open class RetrofitCallback<T>(private var requestManager: RequestManager<Call<*>>, private var loadDataCallback: LoadDataCallback<T>) : Callback<T> {

  @Suppress("DEPRECATION")
  override fun onFailure(call: Call<T>, t: Throwable) {
    // Only decides whether a non-parsing failure is logged at all.
    val isNetworkAvailable = HttpUtil.isNetworkAvailable()

    if (t is ResponseParsingException) {
      Logger.e(TAG, "Failed parsing response from " + call.request().url(), t)
      val contentType = t.contentType
      // JSON bodies are logged in full. Other bodies are cut to 200 characters.
      if (contentType != null && contentType.contains("json", true)) {
        Logger.i(TAG, "Response Body:  " + t.responseRaw)
      } else {
        Logger.i(TAG, "Response Body: " + t.responseRaw.take(MAX_CHARS_FOR_LOG))
      }
    } else if (isNetworkAvailable) {
      Logger.i(TAG, "Request to " + call.request().url() + " failed: " + t::class.java.name + ": " + t)
    }

    requestManager.removeInflightRequest(call)

    val builder = NetworkException.Builder().cause(t)
    if (t is ResponseParsingException) {
      builder.message("Response Parsing Error")
      // The stored body is limited to 200 characters.
      builder.errorBody(t.responseRaw.take(MAX_CHARS_FOR_LOG))
    } else {
      builder.message(t.messageOrClassname())
    }

    onRequestFail(builder.build())
  }

  override fun onResponse(call: Call<T>, response: Response<T>) {
    requestManager.removeInflightRequest(call)

    // isSuccessful covers status codes 200 to 299. The body can be null, for example with a 204
    // response.
    if (response.isSuccessful) {
      val responseBody = response.body()
      // A subclass can return false to stop onSuccess from being called.
      if (onRequestSuccess(responseBody as T)) {
        loadDataCallback?.onSuccess(responseBody)
      }
    } else {
      val responseBody = getResponseBody(response)
      val exceptionBuilder = NetworkException.Builder().httpResponseCode(response.raw().code()).errorBody(responseBody).contentType(response.errorBody()?.contentType().toString())
      // The server's message becomes errorCode, and messageDetail becomes the exception message.
      // If parsing fails, both stay null.
      val errorResponseViewModel = parseResponseBody(responseBody)
      if (errorResponseViewModel != null) {
        exceptionBuilder.message(errorResponseViewModel.messageDetail).errorCode(errorResponseViewModel.message)
      }

      onRequestFail(exceptionBuilder.build())
    }
  }

  open fun onRequestFail(e: NetworkException) {
    loadDataCallback?.onFailure(e)
  }

  open fun onRequestSuccess(t: T): Boolean = true

  /**
   * Parses the error message from byte stream from server.
   *
   * @param response Response holding the error body from server
   */
  private fun getResponseBody(response: Response<*>): String? {
    try {
      // string() consumes the error body, so it is read only this once.
      return response.errorBody()?.string()
    } catch (e: IOException) {
      Logger.w(TAG, "Error while parsing error body. Reason:  " + e.message, e)
    }
    return null
  }

  private fun parseResponseBody(responseBody: String?): ErrorResponseViewModel? {
    // Null or empty bodies skip parsing. Malformed JSON is logged and also yields null.
    if (responseBody == null || responseBody.isEmpty()) {
      return null
    }
    try {
      return GsonUtil.fromJson<ErrorResponseViewModel>(responseBody, ErrorResponseViewModel::class.java)
    } catch (e: JsonSyntaxException) {
      Logger.i(TAG, "Response Body: '" + responseBody + '\''.toString())
    }

    return null
  }

  companion object {
    private val TAG = RetrofitCallback::class.java.simpleName

    private const val MAX_CHARS_FOR_LOG = 200
  }
}
