/*
 * Checks that an issue whose upload failed is kept with its session and then sent by
 * OldSessionsSendTask on the next run. A first store and engine record the issue, and the server
 * refuses the first issue upload. A second store and engine over the same context then send the
 * old sessions.
 */
package app.logs.tasks

import app.RemoteLogServer
import app.model.Issue
import app.model.Settings2
import app.sdk.core.runtime.RemoteLogEngine
import app.sdk.core.runtime.device.DeviceIdProvider
import app.sdk.core.runtime.internal.remote.RemoteClient
import app.sdk.core.runtime.internal.remote.http.HttpClient
import app.sdk.core.runtime.internal.service.tasks.Result
import app.sdk.core.runtime.persistence.SessionStoreAdapter
import app.session.tasks.IssueEventTask
import app.session.tasks.IssueUploadTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OldSessionsSendTaskTest {

    @Test
    fun failedIssueUploadIsKeptAndSentWithTheOldSessionsOnTheNextRun() {
        val server = RemoteLogServer(failIssues = 1)
        val context = RuntimeEnvironment.getApplication()
        val client = RemoteClient(HttpClient(server.url, "1", "key"))
        // Both runs share the same device ids.
        val ids = DeviceIdProvider(context.getSharedPreferences("ids", 0))
        val firstRun = SessionStoreAdapter(context)
        RemoteLogEngine(context, "key", firstRun, client, ids)
        val issue = Issue.builder().apply { title = "Sync"; description = "boom" }.build()
        IssueEventTask(firstRun, issue).call()

        val failed = IssueUploadTask(firstRun, client, "key").call() as Result<*>
        // The refused upload reports false, and the server records nothing.
        assertEquals(false, failed.value)
        assertTrue(server.bodies("issue").isEmpty())

        val nextRun = SessionStoreAdapter(context)
        RemoteLogEngine(context, "key", nextRun, client, ids)
        val sent = OldSessionsSendTask(Settings2.DEFAULT, client, nextRun, "key", ids).call() as Result<*>

        assertEquals(true, sent.value)
        val upload = server.bodies("issue").single()
        // 7 is the id the server answers to its first recorded session request.
        assertEquals("7", upload.session)
        assertTrue(upload.body.contains("\"title\":\"Sync\""))
        // Old sessions that were sent are gone from the store.
        assertTrue(nextRun.getOldSessions().isEmpty())
        server.stop()
    }
}
