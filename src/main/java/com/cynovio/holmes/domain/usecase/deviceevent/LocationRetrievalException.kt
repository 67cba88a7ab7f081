/*
 * Exception type that only wraps another throwable as its cause.
 */
package com.cynovio.holmes.domain.usecase.deviceevent

class LocationRetrievalException(cause: Throwable) : Exception(cause)
