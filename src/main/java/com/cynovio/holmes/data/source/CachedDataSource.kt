package com.cynovio.holmes.data.source

/**
 * Data Source definition for storing and retrieving data on a cache
 *
 * Defines the interface for all Data Source classes that happen to be
 * PERSISTENT TO MEMORY (and the cache by extension).
 *
 * Cache requires an 'uniqueness value' to identify the cached object.
 */

abstract class CachedDataSource<ObjType, IdType> {

    // Abstract Methods
    abstract fun getAllFromDataSource(): Collection<ObjType>
    /**
     * Key extractor for the cache; objects yielding the same id overwrite each other, so ids must
     * be unique.
     */
    abstract val getIdOf: (obj: ObjType) -> IdType

    // Class level properties
    private var cache: MutableMap<IdType, ObjType> = LinkedHashMap<IdType, ObjType>()

    // Rebuilds the cache map from the data source
    fun updateCache() {
        // Reads the entire data source on every rebuild, so misses cost a full load.
        val objects = this.getAllFromDataSource()
        val newCache = mutableMapOf<IdType, ObjType>()

        for (obj in objects) {
            newCache[getIdOf(obj)] = obj
        }

        // Swaps the whole map at once; objects saved to cache but absent from the source are
        // dropped here.
        this.cache = newCache.toMutableMap()
    }

    fun getFromCache(id: IdType): ObjType? {
        // A miss triggers a full reload; an id absent from the source reloads on every call and
        // still returns null.
        var obj: ObjType? = cache[id]

        if (obj == null) {
            updateCache()
            obj = cache[id]
        }

        return obj
    }

    fun saveToCache(obj: ObjType) {
        // Loads first when empty so a lone saved object does not make the cache look populated and
        // skip the initial load.
        if (cache.isEmpty()) {
            updateCache()
        }

        this.cache[getIdOf(obj)] = obj
    }

    fun getAllFromCache(filter: ((obj: ObjType) -> Boolean)? = null): Collection<ObjType> {
        var objects: Collection<ObjType> = cache.values

        if (filter != null) {
            objects = objects.filter(filter)
        }

        // An empty result, including one caused only by the filter, forces a reload and a second
        // filtering pass.
        if (objects.isEmpty()) {
            updateCache()

            objects = cache.values
            if (filter != null) {
                objects = objects.filter(filter)
            }
        }

        return objects
    }

    /**
     * Only removes from memory; the next reload brings the object back if the source still has it.
     */
    fun deleteFromCache(obj: ObjType) {
        cache.remove(getIdOf(obj))
    }

}
