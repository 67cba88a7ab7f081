package com.cynovio.holmes.commons.deferred

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DeferredTest {

    @Test
    fun aFailureThatCameBeforeTheCallbacksReachesOnFailureSetAfterOnSuccess() {
        val promise = Deferred<String>().execute { rejectWith(IllegalStateException("offline")) }
        Thread.sleep(200) // the task has failed before anyone subscribed
        val failed = CountDownLatch(1)
        var failure: Throwable? = null
        promise.onSuccess { }
        Thread.sleep(200) // a pool thread is free to hand the result on before onFailure is set
        promise.onFailure { failure = it; failed.countDown() }
        failed.await(5, TimeUnit.SECONDS)
        assertEquals("offline", failure?.message)
    }
}
