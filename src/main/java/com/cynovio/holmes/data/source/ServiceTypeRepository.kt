/*
 * Answers service-type lookups from an in-memory cache managed by the CachedDataSource base class,
 * and gives that base the full list read from the local source in getAllFromDataSource. Lookups by
 * all, id or id set read the cache inside runBlocking and hand either the result or any thrown
 * exception to the callback on the calling thread. Group queries go straight to the local source.
 * replaceAll writes through the local source and then asks the base to refresh.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceType
import kotlinx.coroutines.runBlocking

class ServiceTypeRepository private constructor(
    private val localDataSource: ServiceTypeDataSource
) : CachedDataSource<ServiceType, String>(), ServiceTypeDataSource {
    /**
     * Tells the base class which key identifies each cached item.
     */
    override val getIdOf: (item: ServiceType) -> String = { it.id }

    companion object {
        /**
         * Builds a new repository on every call, so each caller gets its own instance and cache.
         */
        fun getInstance(localDataSource: ServiceTypeDataSource): ServiceTypeRepository {
            return ServiceTypeRepository(localDataSource)
        }
    }

    override fun findAllServiceTypes(callback: LoadDataCallback<List<ServiceType>>) {
        runBlocking {
            try {
                callback.onSuccess(getAllFromCache().toList())
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
    }

    override fun findById(id: String, callback: LoadDataCallback<ServiceType>) {
        runBlocking {
            try {
                callback.onSuccess(getFromCache(id))
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
    }

    override fun findByIds(ids: Set<String>, callback: LoadDataCallback<List<ServiceType>>) {
        runBlocking {
            try {
                // Ids missing from the cache are left out of the result, and an empty set gives an
                // empty list.
                callback.onSuccess(getAllFromCache { ids.contains(it.id) }.toList())
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
    }

    override fun findServiceTypesByServiceGroup(serviceGroup: String, filters: List<String>, callback: LoadDataCallback<List<ServiceType>>) {
        localDataSource.findServiceTypesByServiceGroup(serviceGroup, filters, callback)
    }

    override fun getAllFromDataSource(): Collection<ServiceType> {
        // Blocks the calling thread until the suspending load has finished.
        return runBlocking {
            localDataSource.findAllServiceTypesSuspending()
        }
    }

    override fun replaceAll(serviceTypes: List<ServiceType>, callback: LoadDataCallback<Void>) {
        localDataSource.replaceAll(serviceTypes, callback)
        // Runs after replaceAll returns, whatever the callback has reported.
        updateCache()
    }
}
