/*
 * Starts background services directly under Robolectric and checks what they send to
 * TenantApiServer, publish, or leave in the local store. Each test begins signed in with messaging
 * enabled and polls with until for the first effect; for repeating services it then sleeps briefly
 * to show that no second request follows at once. The last test chains several services over the
 * same task DAO: a download fills it, archive dates are rewritten, then the purge and display-text
 * services run in turn.
 */
package com.cynovio.holmes.service.intent

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.cynovio.holmes.broadcast.event.MessageDownloadSuccessEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.google.common.eventbus.Subscribe
import com.cynovio.holmes.domain.run
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.util.InjectionCore
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.location.service.DeviceEventMonitoringService
import com.cynovio.holmes.location.service.GeofenceTransitionIntentService
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.service.TaskDeleteService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MonitoringServicesTest {
    private val server = TenantApiServer()
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server.start(0); signIn(server).isMessagingEnabled = true } // as the login screen leaves it
    /**
     * runCatching keeps teardown from failing if stopping the server throws.
     */
    @After fun tearDown() { runCatching { server.stop() } }

    @Test
    fun heartbeatSendsForegroundThenBackgroundPings() {
        val first = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        until { server.pings.size == 1 }
        Thread.sleep(500) // the next one only after ping_interval (milliseconds)
        assertEquals(1, server.pings.size)
        // The first service is destroyed before the second starts, so the second ping comes from
        // the new service alone.
        first.destroy()
        // Clearing the focus flag before the second start is what makes its ping a background one.
        SessionLocalDataSource.getInstance().isAppOnFocus = false
        val second = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        until { server.pings.size == 2 }
        second.destroy()
        assertEquals(listOf("foreground", "background"), server.pings.map { it.kind })
    }

    @Test
    fun messagePollFetchesUnreadMessagesForTheChat() {
        var polled: List<Message>? = null // the chat screen stores them (MessagingTest)
        // An anonymous subscriber on the shared event bus captures the messages of the first
        // successful poll.
        EventBusFactory.getInstance().eventBus.register(object { @Subscribe fun on(e: MessageDownloadSuccessEvent) { polled = e.messages } })
        Robolectric.buildService(MessagePollService::class.java).create().startCommand(0, 1)
        until { polled?.any { it.id == "msg-1" } == true }
        // The poll count is taken once the first poll has been seen, so an equal count after the
        // sleep means no poll ran early.
        val polls = server.requests.count { it.path.endsWith("/unread") }
        Thread.sleep(500) // the next poll only after message_poll_interval (milliseconds)
        assertEquals(polls, server.requests.count { it.path.endsWith("/unread") })
    }

    @Test
    fun deviceEventsAreSyncedAndGeofenceExitIsBroadcast() {
        // Device event collection is switched on through the compatibility flag, and
        // installPlayServices gives the device the Play services package whose version the events
        // carry.
        SessionLocalDataSource.getInstance().appCompatFlags = AppCompatFlags.DeviceInformation.flag
        installPlayServices()
        Robolectric.buildService(DeviceEventMonitoringService::class.java).create().startCommand(0, 1)
        // Idling the main looper for the configured pull interval, read as minutes, lets the
        // scheduled collection run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(SettingsLocalDataSource.instance.mobilePullAgentLocationTime.toLong()))
        // Each poll runs the sync use case again, until the server has recorded at least one
        // event.
        until { run(InjectionCore.provideDeviceEventSyncUseCase()); server.deviceEvents.isNotEmpty() }

        Robolectric.buildIntentService(GeofenceTransitionIntentService::class.java,
                Intent().putExtra("com.google.android.location.intent.extra.transition", 2)).create().handleIntent()
        assertTrue(shadowOf(app as android.app.Application).broadcastIntents.any { it.action == GeofenceTransitionIntentService.USER_EXIT })
    }

    @Test
    fun startUpCleansReadMessagesPurgeRemovesTasksPastRetentionAndDisplayTextsAreRecomputed() {
        MessageService().save(Message().apply { id = "read-1"; fromId = "agent-1002"; userId = "agent-1002"; content = "seen"; timestamp = Date(); read = true })
        // The start-up service drops messages already read, so the check polls until read-1 is
        // gone for that contact.
        Robolectric.buildIntentService(StartUpIntentService::class.java, Intent()).create().handleIntent()
        until { MessageService().getMessages("agent-1002")?.none { it.id == "read-1" } == true }

        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // The download fills the local store with tasks of both service types.
        Robolectric.buildIntentService(TaskDownloadService::class.java, Intent(app, TaskDownloadService::class.java)).create().startCommand(0, 1)
        // The DAO is fetched anew on each call through a fresh TaskDeleteService.
        val dao = { TaskDeleteService().daoFactory!!.taskDao }
        until { dao().findByServiceTypeIds(listOf("st-install", "st-repair")).size >= 2 }
        // Destructuring takes the first two tasks; one is archived 40 days back and the other now.
        val (old, recent) = dao().findByServiceTypeIds(listOf("st-install", "st-repair"))
        old.archiveDate = Date(System.currentTimeMillis() - Duration.ofDays(40).toMillis())
        recent.archiveDate = Date()
        dao().save(listOf(old, recent))
        // The retention is set after saving and before the purge reads it. 40 days exceeds 30, so
        // only old goes, and recent stays.
        SettingsLocalDataSource.instance.mobileHistoryRetentionDaysBeforePurge = 30

        Robolectric.buildIntentService(TaskPurgeIntentService::class.java, Intent()).create().handleIntent()
        until { dao().findByServiceTypeIds(listOf("st-install", "st-repair")).none { it.id == old.id } }
        assertTrue(dao().findByServiceTypeIds(listOf("st-install", "st-repair")).any { it.id == recent.id })

        // A stale display text is planted so the update service has something to recompute.
        dao().save(recent.apply { displayText = "stale" })
        Robolectric.buildIntentService(TaskDisplayTextUpdateService::class.java, Intent()).create().handleIntent()
        until { dao().findByServiceTypeIds(listOf("st-install", "st-repair")).first { it.id == recent.id }.displayText != "stale" }
        // The update is also announced by a broadcast whose action comes from the service's own
        // intent filter.
        until { shadowOf(app as android.app.Application).broadcastIntents.any { it.action == TaskDisplayTextUpdateService.createTaskDisplayTextIntentFilter().getAction(0) } }
    }
}
