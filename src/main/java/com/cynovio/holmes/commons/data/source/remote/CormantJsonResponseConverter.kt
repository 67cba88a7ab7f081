/*
 * Converts a response body to T with a Gson adapter. If parsing fails, it throws
 * ResponseParsingException carrying the raw text and content type.
 */
package com.cynovio.holmes.commons.data.source.remote

import com.google.gson.Gson
import com.google.gson.TypeAdapter

import okhttp3.ResponseBody

import retrofit2.Converter

class CormantJsonResponseConverter<T>(private val adapter: TypeAdapter<T>, private val gson: Gson) : Converter<ResponseBody, T> {

  override fun convert(value: ResponseBody): T? {
    var contentType: String? = null
    // Reads the whole body as text first, so the text is still available for the exception if
    // parsing fails.
    val responseRaw = value.string()

    try {
      return adapter.fromJson(responseRaw)
    } catch (e: Throwable) {
      // Try to extract header only after failed response parsing.
      contentType = value.contentType()?.toString()
      throw ResponseParsingException(responseRaw, contentType, e)
    } finally {
      // Closes the body on success and on failure.
      value.close()
    }
  }
}
