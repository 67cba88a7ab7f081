package com.cynovio.holmes.commons.data.source.remote

/**
 * Manages the current Retrofit2 requests in the app.
 *
 */
interface RequestManager<R> {
  /**
   * Cancels all the current request sent to server.
   */
  fun cancelInflightRequest()

  /**
   * Adds the current request in given caller instance in memory.
   *
   * @param request Current request sent to network
   */
  fun addInFlightRequest(request: R)

  /**
   * Removes the request form the requests list.
   */
  fun removeInflightRequest(request: R)
}
