/*
 * Checks that the reference data download asks for another round only when the page it handled was
 * full. A contract that stores nothing and reports version 0 is wired into RefDataDownloadRunnable
 * with a batch size of 2. ApiDownloadTask then judges the runnable's last batch through
 * hasMoreDataToDownload.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.async.ApiDownloadTask
import com.cynovio.holmes.service.refdata.model.RefDataTableSyncLogs
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefDataDownloadRunnableTest {

    private fun response(json: String) = Response.Builder()
        .request(Request.Builder().url("http://localhost/").build())
        .protocol(Protocol.HTTP_1_1).code(200).message("OK")
        .body(ResponseBody.create(MediaType.parse("application/json"), json))
        .build()

    @Test
    fun onlyAFullBatchAsksForAnotherRound() {
        val service = object : RefDataServiceContract<RefDataTableSyncLogs> {
            override fun getMaxVersion() = 0
            override fun createOrUpdate(items: List<RefDataTableSyncLogs>) {}
        }
        val runnable = RefDataDownloadRunnable(service, Array<RefDataTableSyncLogs>::class.java,
                RefDataApi.API_REFDATA_TABLE, 2L)
        val task = ApiDownloadTask(runnable, RefDataSaveDbRunnable(service))

        // "[{},{}]" parses into two empty RefDataTableSyncLogs, equal to the batch size, so the
        // task reports more to fetch.
        assertEquals(2, runnable.handleResponse(response("[{},{}]")).size)
        assertTrue(task.hasMoreDataToDownload())

        // One item is short of the batch size of 2, so the task takes this as the last page.
        runnable.handleResponse(response("[{}]"))
        assertFalse(task.hasMoreDataToDownload())
    }
}
