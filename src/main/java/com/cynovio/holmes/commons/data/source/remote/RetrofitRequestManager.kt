package com.cynovio.holmes.commons.data.source.remote

import retrofit2.Call

/**
 * RequestManager implementation for `Retrofit2`.
 */
class RetrofitRequestManager : RequestManager<Call<*>> {
  companion object {
    /**
     * Shared by every RetrofitRequestManager instance; access is synchronized on the list.
     */
    private val IN_FLIGHT_REQUEST = ArrayList<Call<*>>()
  }

  override fun cancelInflightRequest() {
    val requests = synchronized(IN_FLIGHT_REQUEST) {
      ArrayList<Call<*>>(IN_FLIGHT_REQUEST).also { IN_FLIGHT_REQUEST.clear() }
    }
    val size = requests.size
    if (size > 0) {
      // Cancelling a Retrofit call usually makes its callback fire onFailure, which removes it
      // from the shared list, so the loop iterates over a snapshot instead.
      for (request in requests) {
        request.cancel()
      }
    }
  }

  override fun addInFlightRequest(request: Call<*>) {
    synchronized(IN_FLIGHT_REQUEST) { IN_FLIGHT_REQUEST.add(request) }
  }

  override fun removeInflightRequest(request: Call<*>) {
    synchronized(IN_FLIGHT_REQUEST) { IN_FLIGHT_REQUEST.remove(request) }
  }

}
