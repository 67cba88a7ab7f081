/*
 * Checks that TaskListDisplayConfigLocalDataSource wraps its DAO's findByName in a promise. A
 * returned config resolves the promise, and a thrown SQLException rejects it with that same
 * exception. Each test waits up to 5 s on its own done latch for the callback.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.dao.TaskListDisplayConfigDao
import com.cynovio.holmes.model.repo.TaskListDisplayConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.sql.SQLException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class TaskListDisplayConfigLocalDataSourceTest {

    // The DAO waits until the test has subscribed, so the promise cannot settle before that.
    private val subscribed = CountDownLatch(1)
    private val dao = object : TaskListDisplayConfigDao {
        override fun findByName(name: String): TaskListDisplayConfig? {
            // Gives up after 5 s rather than hanging if a test never counts the latch down.
            subscribed.await(5, TimeUnit.SECONDS)
            if (name == "broken") throw SQLException("disk error")
            return TaskListDisplayConfig(name = name)
        }
    }

    @Test
    fun findByNameResolvesWithTheDaoResult() {
        val done = CountDownLatch(1)
        var found: TaskListDisplayConfig? = null
        TaskListDisplayConfigLocalDataSource(dao).findByName("open").onSuccess { found = it; done.countDown() }
        subscribed.countDown()
        // Fails the test if the callback has not run within 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals("open", found?.name)
    }

    @Test
    fun daoExceptionBecomesARejection() {
        val done = CountDownLatch(1)
        var error: Throwable? = null
        TaskListDisplayConfigLocalDataSource(dao).findByName("broken").onFailure { error = it; done.countDown() }
        subscribed.countDown()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // The rejection carries the DAO's own exception type, not a wrapper.
        assertTrue(error is SQLException)
    }
}
