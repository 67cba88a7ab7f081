/*
 * Measures download throughput by fetching a sample file whose URL comes from remote config, then
 * posts a coarse speed verdict on the app event bus. startServiceFrom queues the job, and
 * onHandleWork reads the URL and passes it to testNetworkSpeed. That method times an asynchronous
 * OkHttp request. In its callback it reads the whole body, divides kilobytes by seconds and maps
 * the rounded figure onto the bandwidth thresholds. determineNetworkType only feeds the log lines.
 */
package com.cynovio.holmes.service.intent

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v4.app.JobIntentService
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.presentation.SpeedTestCompleteEvent
import com.cynovio.holmes.presentation.SpeedTestCompleteEvent.SpeedTestResult
import com.cynovio.holmes.util.InjectionCore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * InternetSpeedAnalyzerService downloads a sample file from a url to determine internet speed
 *
 */
class InternetSpeedAnalyzerService: JobIntentService() {

    /**
     * These are kB/s cut-offs as computed in testNetworkSpeed: below POOR_BANDWIDTH is slow, below
     * GOOD_BANDWIDTH is good, and anything at or above GOOD_BANDWIDTH is excellent.
     */
    private val POOR_BANDWIDTH = 150 // In kB/s
    private val GOOD_BANDWIDTH = 550 // In kB/s
    private val EXCELLENT_BANDWIDTH = 2000 // In kB/s

    companion object {

        private val TAG = InternetSpeedAnalyzerService::class.java.simpleName

        // Unique job ID for this service.
        private val JOB_ID = 1000

        // Enqueues an intent to push the work to the service.
        fun startServiceFrom(context: Context) {
            val intent = Intent(context, InternetSpeedAnalyzerService::class.java)

            // JobIntentService expects the same job ID for every enqueue of this class, and each
            // call queues one more intent and so one more speed test.
            enqueueWork(context, InternetSpeedAnalyzerService::class.java, JOB_ID, intent)
        }
    }

    private val client: OkHttpClient

    private val remoteConfigDataSource: RemoteConfigDataSource

    init {
        // Redirects are off, so a 3xx answer is not isSuccessful and ends in the download-failed
        // branch. The 15-second read timeout applies to each read, not to the whole download.
        client = OkHttpClient.Builder()
                .followRedirects(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(1, TimeUnit.MINUTES)
                .build()

        remoteConfigDataSource =
                InjectionCore.provideRemoteConfigDataSource()
    }

    // broadcast speed test result
    private fun broadcastSpeedTestResult(result: SpeedTestResult) {
        val speedTestResult = SpeedTestCompleteEvent(result)

        EventBusFactory.getInstance().getEventBus().post(speedTestResult)
    }

    private fun determineNetworkType(): String {
        // determine network connection
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // The result stays "Unknown" when there is no active network or it is neither Wi-Fi nor
        // mobile. For mobile, the system's subtype name is returned instead.
        var networkType = "Unknown"

        val networkInfo = connectivityManager.activeNetworkInfo

        if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {

            networkType = "WIFI"
        }
        if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_MOBILE) {

            networkType = networkInfo.subtypeName
        }

        return networkType
    }

    private fun testNetworkSpeed(url: String) {

        Logger.d(TAG, "Testing networking speed")

        val request = Request.Builder().url(url).build()

        // This is taken before enqueue, so the measured time covers queueing, connection setup and
        // reading the full body.
        val startTime = System.currentTimeMillis()

        // enqueue returns at once and the callbacks run later on OkHttp's threads, so onHandleWork
        // returns before any result is posted.
        client.newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        Logger.i(TAG, "No internet connection. Network type: " + determineNetworkType())
                        broadcastSpeedTestResult(SpeedTestResult.NO_INTERNET)
                    }

                    override fun onResponse(call: Call?, response: Response?) {

                        // A non-2xx response is only logged, and no event is posted for it.
                        if (response != null && response.isSuccessful) {

                            var fileSize = 0

                            try {
                                // The body is buffered fully in memory only to count its bytes,
                                // and a missing body gives 0; use closes the stream.
                                fileSize = response.body()?.byteStream()?.use {
                                    val buffer = ByteArrayOutputStream(maxOf(8192, it.available()))
                                    it.copyTo(buffer)
                                    buffer.toByteArray()
                                }?.size ?: 0

                            } catch (e: SocketException) {
                                // A socket dropped mid-download counts as no internet, and
                                // returning here skips the speed calculation.
                                Logger.i(TAG, "No internet connection. Network type: " + determineNetworkType())
                                broadcastSpeedTestResult(SpeedTestResult.NO_INTERNET)
                                return
                            } catch (e: OutOfMemoryError) {
                                // After an out-of-memory error fileSize stays 0, so the speed
                                // works out to 0 kB/s and the slow verdict.
                                Logger.e(TAG, "Out Of Memory Error encountered. ", e)
                            }


                            val endTime = System.currentTimeMillis()

                            // calculate the time took to download
                            val diffTime = endTime - startTime

                            // calculate internet speed from time diff and file size
                            val kbytesPerSecond = fileSize / 1000

                            // Integer division truncates to whole kilobytes before dividing by
                            // elapsed seconds. For example, 600,000 bytes in 3,000 ms gives 600 /
                            // 3.0 = 200 kB/s, which is good; 1,500,000 bytes in 2,000 ms gives
                            // 750, which is excellent.
                            val speed = kbytesPerSecond / (Math.floor(diffTime.toDouble()) / 1000)

                            val roundSpeed = speed.roundToInt()

                            // update Broadcast receivers here
                            when {
                                (roundSpeed < POOR_BANDWIDTH) -> {
                                    // send slow speed
                                    Logger.i(TAG, "Slow internet connection. Actual speed " + roundSpeed + " kB/s. Network type: " + determineNetworkType())
                                    broadcastSpeedTestResult(SpeedTestResult.SLOW_CONNECTION)
                                }
                                (roundSpeed < GOOD_BANDWIDTH) -> {
                                    Logger.i(TAG, "Good internet connection. Actual speed " + roundSpeed + " kB/s. Network type: " + determineNetworkType())
                                    broadcastSpeedTestResult(SpeedTestResult.GOOD_CONNECTION)
                                }
                                (roundSpeed >= GOOD_BANDWIDTH) -> {
                                    // This branch takes every remaining value, so exactly one
                                    // event is posted per successful download.
                                    Logger.i(TAG, "Excellent internet connection. Actual speed " + roundSpeed + " kB/s. Network type: " + determineNetworkType())
                                    broadcastSpeedTestResult(SpeedTestResult.EXCELLENT_CONNECTION)
                                }
                            }
                        } else {
                            Logger.i(TAG, "Download of sample file failed. Network type: " + determineNetworkType())
                        }
                    }

                })
    }

    override fun onHandleWork(intent: Intent) {

        try {
            // Reading the URL and starting the request both sit in this try. Any exception here is
            // dropped and no event is posted.
            val sampleFileUrl = remoteConfigDataSource.sampleFile

            testNetworkSpeed(sampleFileUrl)
        } catch (e: Exception) {
        }

    }
}
