/*
 * Retrofit converter factory that uses one Gson instance in both directions. Request bodies are
 * serialized by Retrofit's standard Gson converter. Responses go through
 * CormantJsonResponseConverter, which wraps parse failures together with the raw body text.
 */
package com.cynovio.holmes.commons.data.source.remote

import java.lang.reflect.Type

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CormantJsonConverterFactory @JvmOverloads constructor(private val gson: Gson = Gson()) : Converter.Factory() {

  override fun requestBodyConverter(
      type: Type,
      parameterAnnotations: Array<out Annotation>,
      methodAnnotations: Array<out Annotation>,
      retrofit: Retrofit): Converter<*, RequestBody>? {
    // Builds a new GsonConverterFactory on each call, always with the same Gson instance.
    return GsonConverterFactory.create(gson).requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
  }

  override fun responseBodyConverter(
      type: Type,
      annotations: Array<out Annotation>,
      retrofit: Retrofit): Converter<ResponseBody, *>? {
    // Looks up the adapter for the call's declared return type, such as a list type.
    val adapter = gson.getAdapter(TypeToken.get(type))
    return CormantJsonResponseConverter(adapter, gson)
  }
}
