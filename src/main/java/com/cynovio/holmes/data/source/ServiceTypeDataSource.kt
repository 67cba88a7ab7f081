/*
 * Callback-based contract for looking up service types, with one default method that turns the
 * callback lookup into a suspending call.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceType
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

interface ServiceTypeDataSource {

    fun findAllServiceTypes(callback: LoadDataCallback<List<ServiceType>>)

    /**
     * Suspends until findAllServiceTypes calls back; a null result becomes an empty list and a
     * failure is thrown from this call. Implementations must call exactly one callback method
     * once, because resuming twice throws IllegalStateException.
     */
    suspend fun findAllServiceTypesSuspending(): List<ServiceType> {
        return suspendCoroutine { continuation ->
            findAllServiceTypes(object : LoadDataCallback<List<ServiceType>> {
                override fun onFailure(e: Exception) {
                    continuation.resumeWithException(e)
                }

                override fun onSuccess(data: List<ServiceType>?) {
                    continuation.resume(data ?: listOf())
                }
            })
        }
    }

    /**
     * The filter takes the blacklist as a plain list of platform names; how it is applied is left
     * to the implementation.
     */
    fun findServiceTypesByServiceGroup(
        serviceGroupId: String,
        platformBlackList: List<String>,
        callback: LoadDataCallback<List<ServiceType>>
    )

    fun replaceAll(serviceTypes: List<ServiceType>, callback: LoadDataCallback<Void>)

    fun findByIds(ids: Set<String>, callback: LoadDataCallback<List<ServiceType>>)

    fun findById(id: String, callback: LoadDataCallback<ServiceType>)
}
