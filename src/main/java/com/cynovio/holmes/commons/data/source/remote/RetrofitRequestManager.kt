package com.cynovio.holmes.commons.data.source.remote

import retrofit2.Call

/**
 * RequestManager implementation for `Retrofit2`.
 */
class RetrofitRequestManager : RequestManager<Call<*>> {
  companion object {
    /**
     * Shared by every RetrofitRequestManager instance, and not synchronized.
     */
    private val IN_FLIGHT_REQUEST = ArrayList<Call<*>>()
  }

  override fun cancelInflightRequest() {
    val size = IN_FLIGHT_REQUEST.size
    if (size > 0) {
      // Cancelling a Retrofit call usually makes its callback fire onFailure, which removes it
      // from this list while the loop is still iterating over it.
      for (request in IN_FLIGHT_REQUEST) {
        request.cancel()
      }
      IN_FLIGHT_REQUEST.clear()
    }
  }

  override fun addInFlightRequest(request: Call<*>) {
    IN_FLIGHT_REQUEST.add(request)
  }

  override fun removeInflightRequest(request: Call<*>) {
    IN_FLIGHT_REQUEST.remove(request)
  }

}
