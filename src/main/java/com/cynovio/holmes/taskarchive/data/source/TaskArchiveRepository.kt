/*
 * Keeps a cache of task archives in step with the local data source, writing locally before
 * touching the cache.
 */
package com.cynovio.holmes.taskarchive.data.source

import com.cynovio.holmes.data.source.CachedDataSource
import com.cynovio.holmes.taskarchive.domain.model.TaskArchive
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

internal class TaskArchiveRepository(val localDataSource: TaskArchiveLocalDataSource)
    : CachedDataSource<TaskArchive, Int>(), TaskArchiveDataSource {

    /**
     * Cache entries are keyed by mobileTaskId.
     */
    override val getIdOf: (TaskArchive) -> Int = { it.mobileTaskId }

    override fun createTaskArchiveAsync(taskArchive: TaskArchive) = GlobalScope.async {
        val created = localDataSource.createTaskArchiveAsync(taskArchive).await()
        // Runs only after the local create succeeds, so a failed insert leaves the cache
        // unchanged.
        saveToCache(created)

        return@async created
    }

    override fun deleteAllAsync(archivedTasks: List<TaskArchive>) = GlobalScope.async {
        val deleted = localDataSource.deleteAllAsync(archivedTasks).await()
        // Evicts only the archives the local source reports as deleted, not every one requested.
        deleted.forEach { deleteFromCache(it) }

        return@async deleted
    }

    override fun findAllAsync() = GlobalScope.async {
        // Reads the cache alone and copies it into a new list.
        getAllFromCache().toList()
    }

    /**
     * Blocks the calling thread until the local query finishes.
     */
    override fun getAllFromDataSource(): Collection<TaskArchive> = runBlocking { localDataSource.findAllAsync().await() }
}
