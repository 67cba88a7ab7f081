/*
 * Checks that UseCaseHandler runs a use case and delivers both success and failure to the caller
 * on the main thread. ParseUseCase reports through its useCaseCallback. run() starts it through
 * the singleton handler, then pumps the main looper until a result arrives, so a callback posted
 * to the main thread can run.
 */
package com.cynovio.holmes.commons.usecase

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UseCaseHandlerTest {

    private class ParseUseCase : UseCase<UseCaseRequest<String>, UseCaseResponse<Int>>() {
        override fun executeUseCase(requestValues: UseCaseRequest<String>) {
            val number = requestValues.requestValue.toIntOrNull()
            // A parse failure goes to onFailure with a fixed message, and a number goes to
            // onSuccess wrapped in a UseCaseResponse.
            if (number == null) useCaseCallback?.onFailure(IllegalArgumentException("not a number"))
            else useCaseCallback?.onSuccess(UseCaseResponse(number))
        }
    }

    /** A presenter-like caller: records what reaches it on the main thread. */
    private fun run(input: String): Any? {
        var result: Any? = null
        UseCaseHandler.getInstance().execute(ParseUseCase(), UseCaseRequest(input), object : UseCaseCallback<UseCaseResponse<Int>> {
            override fun onSuccess(response: UseCaseResponse<Int>?) {
                // Records "off main" instead of the value when called from another thread, so the
                // assertion fails with a visible reason.
                result = if (Looper.myLooper() == Looper.getMainLooper()) response?.responseValue else "off main"
            }

            override fun onFailure(e: Exception) {
                result = if (Looper.myLooper() == Looper.getMainLooper()) e.message else "off main"
            }
        })
        // Waits up to 5 s. Each round sleeps 10 ms for the worker and then idles the main looper
        // so posted callbacks run. If nothing arrives, null is returned and the assertEquals
        // fails.
        val deadline = System.currentTimeMillis() + 5000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result
    }

    @Test
    fun deliversSuccessAndFailureOnTheMainThread() {
        assertEquals(42, run("42"))
        assertEquals("not a number", run("x"))
    }
}
