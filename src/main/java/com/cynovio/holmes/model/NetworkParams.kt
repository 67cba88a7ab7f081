/*
 * Fixed network limits: request timeouts in seconds, a file name for the speed test sample, and
 * batch sizes for task upload, task download and device events.
 */
package com.cynovio.holmes.model

class NetworkParams {
    //60 s
    val lowLatencyRequestTimeoutInSeconds: Long = 60
    //30 minutes
    val highLatencyRequestTimeoutInSeconds: Long = 1800
    //15 s
    val connectionRequestTimeoutInSeconds: Long = 15
    val speedTestSampleFile = "test-image.jpg"
    val taskUploadBatchSize = 5
    val taskDownloadBatchSize = 10
    val taskEventUploadIntervalInSeconds = 15
    val deviceEventBatchSize = 100
}
