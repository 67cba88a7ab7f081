package com.cynovio.holmes.commons.data.source

/**
 * Load data request failure and success callback.
 */
interface LoadDataCallback<T> {
  /**
   * Called when request loads the model successfully.
   */
  fun onSuccess(model: T? = null) {
  }
  /**
   * Called when request fails to load the model.
   */
  fun onFailure(e: Exception) {
  }
}
