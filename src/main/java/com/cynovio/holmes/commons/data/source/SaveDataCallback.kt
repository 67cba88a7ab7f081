/*
 * Callback interface reporting whether saving data succeeded or failed.
 */
package com.cynovio.holmes.commons.data.source

interface SaveDataCallback<T> {

  fun onDataSaved(data: T)

  fun onDataSaveFailed()
}
