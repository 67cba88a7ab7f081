/*
 * Runs the internet speed check service under Robolectric and catches the result it posts on the
 * shared event bus. setUp starts the tenant server on a free port and signs in. It then rewrites
 * the remote config default for network parameters so the sample download goes to that server.
 * speedTest registers a throwaway subscriber, calls onHandleWork directly by reflection, waits for
 * the completion event and unregisters. The test runs it twice, before and after stopping the
 * server, so a failed download must be reported as NO_INTERNET.
 */
package com.cynovio.holmes.service.intent

import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.presentation.SpeedTestCompleteEvent
import com.cynovio.holmes.presentation.SpeedTestCompleteEvent.SpeedTestResult
import com.google.common.eventbus.Subscribe
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedTestServiceTest {
    private val server = TenantApiServer()
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // Port 0 lets the server take any free port, which is why the config URL is rebuilt from
        // baseUrl rather than written out.
        server.start(0); signIn(server)
        // the sample file's URL comes from remote config: here it names the stand-in's port
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Only the localhost:8090 prefix is replaced; the rest of the network parameters string
        // stays as remote config already returned it.
        remoteConfig.setDefaults(mapOf<String, Any>("network_params" to remoteConfig.getString("network_params").replace("http://localhost:8090", server.baseUrl)))
    }
    @After fun tearDown() { runCatching { server.stop() } }

    private fun speedTest(): SpeedTestResult {
        var result: SpeedTestResult? = null
        // The anonymous subscriber captures the local result variable; Guava's EventBus finds the
        // handler through @Subscribe and calls it for each SpeedTestCompleteEvent.
        val subscriber = object { @Subscribe fun on(e: SpeedTestCompleteEvent) { result = e.result } }
        EventBusFactory.getInstance().eventBus.register(subscriber)
        val service = Robolectric.buildService(InternetSpeedAnalyzerService::class.java).create().get()
        // JobScheduler hands the enqueued work to onHandleWork.
        InternetSpeedAnalyzerService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, Intent(app, InternetSpeedAnalyzerService::class.java))
        until { result != null }
        // The bus is shared between calls and tests, and speedTest runs twice, so each subscriber
        // is removed once its event has been seen.
        EventBusFactory.getInstance().eventBus.unregister(subscriber)
        return result!!
    }

    @Test
    fun speedTestDownloadsTheSampleAndPostsItsResult() {
        assertNotEquals(SpeedTestResult.NO_INTERNET, speedTest())
        server.stop()
        // With the server stopped, the sample cannot be fetched, and the same call must end in
        // NO_INTERNET.
        assertEquals(SpeedTestResult.NO_INTERNET, speedTest())
    }

}
